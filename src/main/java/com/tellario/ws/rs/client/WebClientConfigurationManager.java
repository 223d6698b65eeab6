package com.tellario.ws.rs.client;

import com.tellario.aws.configuration.ConfigurationManager;

import java.util.List;

/**
 * Retry settings of the web clients.
 */
public class WebClientConfigurationManager {

    public static int getNumberOfRetries() {
        return ConfigurationManager.getAppConfig().getInt("webClient.numberOfRetries");
    }

    /**
     * The statuses retried; the same list serves every URL and method.
     */
    public static List<Integer> getStatusCodesToRetry(String url, String httpMethod) {
        return ConfigurationManager.getAppConfig().getIntList("webClient.statusCodesToRetry");
    }
}
