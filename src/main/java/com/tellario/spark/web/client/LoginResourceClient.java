package com.tellario.spark.web.client;

import com.tellario.core.model.ImmutableWebBaseUrl;
import com.tellario.core.model.WebBaseUrl;

public class LoginResourceClient extends WebClient {

    public LoginResourceClient(WebBaseUrl webBaseUrl) {
        super(webBaseUrl.createNewWithUpdatedBasePath(WebBaseUrl.ORGS_APP_BASE_PATH));
    }

    /**
     * Trades the refresh cookie of the given URL for an auth token, and returns the URL with it.
     */
    public static ImmutableWebBaseUrl refreshAuthToken(ImmutableWebBaseUrl webBaseUrl) {
        try (LoginResourceClient loginResourceClient = new LoginResourceClient(webBaseUrl)) {
            String jwtToken = loginResourceClient.getUrl("/refresh/user/auth-token", String.class).getOutput();
            return new ImmutableWebBaseUrl(WebBaseUrl.getAuthToken(jwtToken), webBaseUrl.getBaseUrl(), webBaseUrl.getWsBaseUrl(),
                    webBaseUrl.getHeaders(), webBaseUrl.getCookies());
        }
    }
}
