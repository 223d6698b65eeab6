package com.tellario.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A base URL scoped to a version of an application group: the root DAG context, version tag and
 * version ids travel as headers, and the platform answers for that version. Null ids are left out.
 */
public class SparkWebVersionedBaseUrl extends ImmutableWebBaseUrl {

    public SparkWebVersionedBaseUrl(WebBaseUrl webBaseUrl, Long rootDAGContextId, Long versionTagId) {
        this(webBaseUrl, rootDAGContextId, versionTagId, null);
    }

    public SparkWebVersionedBaseUrl(WebBaseUrl webBaseUrl, Long rootDAGContextId, Long versionTagId, Long versionId) {
        super(webBaseUrl.getAuthToken(), webBaseUrl.getBaseUrl(), webBaseUrl.getBasePath(), webBaseUrl.getWsBaseUrl(),
                withVersionHeaders(webBaseUrl.getHeaders(), rootDAGContextId, versionTagId, versionId), webBaseUrl.getCookies());
    }

    public SparkWebVersionedBaseUrl(String authToken, String baseUrl, String wsBaseUrl, Map<String, String> headers, Map<String, String> cookies,
                                    Long rootDAGContextId, Long versionTagId, Long versionId) {
        super(authToken, baseUrl, wsBaseUrl, withVersionHeaders(headers, rootDAGContextId, versionTagId, versionId), cookies);
    }

    private static Map<String, String> withVersionHeaders(Map<String, String> headers, Long rootDAGContextId, Long versionTagId, Long versionId) {
        Map<String, String> versionedHeaders = new HashMap<>(headers);
        if (rootDAGContextId != null) {
            versionedHeaders.put("rootDAGContextId", String.valueOf(rootDAGContextId));
        }
        if (versionTagId != null) {
            versionedHeaders.put("versionTagId", String.valueOf(versionTagId));
        }
        if (versionId != null) {
            versionedHeaders.put("versionId", String.valueOf(versionId));
        }
        return versionedHeaders;
    }
}
