package com.tellario.spark.model;

/**
 * What a command-line TOKEN holds: the platform's host, its websocket host and a refresh token.
 */
public class TsCliToken {

    private String hostName;
    private String wsHostName;
    private String refreshToken;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getWsHostName() {
        return wsHostName;
    }

    public void setWsHostName(String wsHostName) {
        this.wsHostName = wsHostName;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
