/*
 * Web client for the context app API that fetches the current version.
 */
package com.tellario.spark.web.client;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.context.versioning.BaseVersion;

public class ContextApplicationUserResourceClient extends WebClient {

    public ContextApplicationUserResourceClient(WebBaseUrl webBaseUrl) {
        // Uses the given base URL with its base path set to the context app path, so relative URLs
        // resolve under that path.
        super(webBaseUrl.createNewWithUpdatedBasePath(WebBaseUrl.CONTEXT_APP_BASE_PATH));
    }

    /**
     * The version the base URL's versioned headers name.
     */
    public BaseVersion getCurrentVersion() {
        // Resolved against the base path. A failing status throws from getUrl rather than
        // returning null output.
        String url = "/version/current";
        return getUrl(url, BaseVersion.class).getOutput();
    }
}
