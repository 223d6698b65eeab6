/*
 * A WebBaseUrl built only through its constructors.
 */
package com.tellario.core.model;

import java.util.Map;

public class ImmutableWebBaseUrl extends WebBaseUrl {

    public ImmutableWebBaseUrl(String authToken, String baseUrl, String wsBaseUrl, Map<String, String> headers, Map<String, String> cookies) {
        // The shorter constructor passes an empty base path, so the URLs start at baseUrl itself.
        this(authToken, baseUrl, "", wsBaseUrl, headers, cookies);
    }

    public ImmutableWebBaseUrl(String authToken, String baseUrl, String basePath, String wsBaseUrl, Map<String, String> headers, Map<String, String> cookies) {
        super(authToken, baseUrl, basePath, wsBaseUrl, headers, cookies);
    }
}
