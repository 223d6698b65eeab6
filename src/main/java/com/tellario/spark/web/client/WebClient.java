package com.tellario.spark.web.client;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.identity.BasePrincipal;

/**
 * A client of the platform's web API: base URL, base path, headers and cookies come from a
 * WebBaseUrl, by default the current principal's.
 */
public class WebClient extends com.tellario.ws.rs.client.WebClient {

    public WebClient(String basePath) {
        this(BasePrincipal.getCurrent().getWebBaseUrl().createNewWithUpdatedBasePath(basePath));
    }

    /**
     * Calls go straight to the platform URL, so both values of useProxy connect the same way.
     */
    public WebClient(String basePath, boolean useProxy) {
        this(basePath);
    }

    public WebClient(WebBaseUrl webBaseUrl) {
        super(webBaseUrl.getBaseUrl() + webBaseUrl.getBasePath(), webBaseUrl.getHeadersToSend());
    }
}
