package com.tellario.core.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Where and as whom the platform's web API is called: base URL, base path, websocket URL, auth
 * token, headers and cookies. The session string is the last part of the base URL, after
 * SESSION_PATH. Instances are immutable: the createNewWith... methods return changed copies.
 */
public abstract class WebBaseUrl implements Serializable {

    public static final String DATA_TYPE_BASE_PATH = "/datatype";
    public static final String ORGS_APP_BASE_PATH = "/orgs";
    public static final String CONTEXT_APP_BASE_PATH = "/context";
    public static final String SESSION_PATH = "/s/";
    private static final String BEARER_PREFIX = "Bearer ";

    private final String authToken;
    private final String baseUrl;
    private final String basePath;
    private final String wsBaseUrl;
    private final Map<String, String> headers;
    private final Map<String, String> cookies;

    protected WebBaseUrl(String authToken, String baseUrl, String basePath, String wsBaseUrl, Map<String, String> headers, Map<String, String> cookies) {
        this.authToken = authToken;
        this.baseUrl = baseUrl;
        this.basePath = basePath;
        this.wsBaseUrl = wsBaseUrl;
        this.headers = Map.copyOf(headers);
        this.cookies = Map.copyOf(cookies);
    }

    /**
     * The base URL of a session of the platform on the given host, for example
     * https://host/s/abc for session abc.
     */
    public static String getOrgsBaseUri(String hostName, String sessionString) {
        return hostName + SESSION_PATH + sessionString;
    }

    /**
     * The Authorization header value for a JWT access token.
     */
    public static String getAuthToken(String accessToken) {
        return BEARER_PREFIX + accessToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * The access token without its scheme.
     */
    public String getJWTToken() {
        return authToken == null ? null : authToken.replaceFirst("^" + BEARER_PREFIX, "");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getWsBaseUrl() {
        return wsBaseUrl;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public String getSessionString() {
        int sessionStart = baseUrl.lastIndexOf(SESSION_PATH);
        return sessionStart < 0 ? null : baseUrl.substring(sessionStart + SESSION_PATH.length());
    }

    /**
     * The headers with the Authorization header and the cookies added.
     */
    public Map<String, String> getHeadersToSend() {
        Map<String, String> headersToSend = new HashMap<>(headers);
        if (authToken != null) {
            headersToSend.put("Authorization", authToken);
        }
        if (!cookies.isEmpty()) {
            headersToSend.put("Cookie", cookies.entrySet().stream()
                    .map(cookie -> cookie.getKey() + "=" + cookie.getValue())
                    .collect(Collectors.joining("; ")));
        }
        return headersToSend;
    }

    public WebBaseUrl createNewWithUpdatedBasePath(String newBasePath) {
        return new ImmutableWebBaseUrl(authToken, baseUrl, newBasePath, wsBaseUrl, headers, cookies);
    }

    public WebBaseUrl createNewWithAddedHeader(Map<String, String> addedHeaders) {
        Map<String, String> newHeaders = new HashMap<>(headers);
        newHeaders.putAll(addedHeaders);
        return new ImmutableWebBaseUrl(authToken, baseUrl, basePath, wsBaseUrl, newHeaders, cookies);
    }

    /**
     * A copy with the new auth token, in the given session.
     */
    public WebBaseUrl createNewWithRefreshedToken(String newAuthToken, String sessionString) {
        int sessionStart = baseUrl.lastIndexOf(SESSION_PATH);
        String hostName = sessionStart < 0 ? baseUrl : baseUrl.substring(0, sessionStart);
        return new ImmutableWebBaseUrl(newAuthToken, getOrgsBaseUri(hostName, sessionString), basePath, wsBaseUrl, headers, cookies);
    }
}
