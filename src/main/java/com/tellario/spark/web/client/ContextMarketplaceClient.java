/*
 * Client on the context app base path, with proxying on by default. It posts an asset-tenant
 * subscription to the internal subscribe endpoint of the given instance and returns the long from
 * the response.
 */
package com.tellario.spark.web.client;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.spark.model.marketplace.AssetTenantSubscription;

public class ContextMarketplaceClient extends WebClient {
    public ContextMarketplaceClient() {
        this(true);
    }

    public ContextMarketplaceClient(boolean useProxy) {
        super(WebBaseUrl.CONTEXT_APP_BASE_PATH, useProxy);
    }

    public long subscribeInternal(AssetTenantSubscription assetTenantSubscription, long subscribeToInstanceId) {
        String url = "/market-place/{instanceId}/subscribe-internal";
        return postUrl(url, assetTenantSubscription, Long.class, getSinglePathParam("instanceId", subscribeToInstanceId)).getOutput();
    }

}
