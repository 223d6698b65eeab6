/*
 * Client for the app-object write endpoints on the data-type base path. Each method posts a value
 * object or a state id to one fixed path and unwraps the typed output of the response. Start calls
 * return a long, and partition commits return an int. Validate and both commit variants take the
 * state id as a path value.
 */
package com.tellario.spark.web.client;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWritePartitionVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWriteVO;
import com.typesafe.config.ConfigFactory;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.MultivaluedMap;

public class AppObjectWriteResourceClient extends WebClient {
    public AppObjectWriteResourceClient() {
        super(WebBaseUrl.DATA_TYPE_BASE_PATH);
    }
    public AppObjectWriteResourceClient(WebBaseUrl webBaseUrl) {
        // Reuses the given host settings but replaces their base path with the data-type one.
        super(webBaseUrl.createNewWithUpdatedBasePath(WebBaseUrl.DATA_TYPE_BASE_PATH));
    }

    public long appObjectWriteStart(AppObjectWriteVO appObjectWriteVO) {
        String url = "/app-api/app-object/write/start";
        return postUrl(url, appObjectWriteVO, Long.class).getOutput();
    }

    public long appObjectWritePartitionStart(AppObjectWritePartitionVO appObjectWritePartitionVO) {
        String url = "/app-api/app-object/write/part/start";
        return postUrl(url, appObjectWritePartitionVO, Long.class).getOutput();
    }

    public int appObjectWritePartitionCommit(AppObjectWritePartitionVO appObjectWritePartitionVO) {
        String url = "/app-api/app-object/write/part/commit";
        return postUrl(url, appObjectWritePartitionVO, Integer.class).getOutput();
    }

    /**
     * Convenience overload that always requests sequential validation by passing false.
     */
    public Long appObjectWriteValidate(@PathParam("appObjectWriteStateId") long appObjectWriteStateId, AppObjectWriteVO appObjectWriteVO) {
        return appObjectWriteValidate(appObjectWriteStateId, appObjectWriteVO, false);
    }

    public Long appObjectWriteValidate(@PathParam("appObjectWriteStateId") long appObjectWriteStateId, AppObjectWriteVO appObjectWriteVO, boolean isExecuteValidationInParallel) {
        String url = "/app-api/app-object/write/validate/{appObjectWriteStateId}";
        // The parallel flag travels as a query parameter; the state id fills the path template.
        MultivaluedMap<String, String> queryParams = QueryParamBuilder.newBuilder().withParam("isExecuteValidationInParallel", isExecuteValidationInParallel).getQueryParams();
        String errorCountString = postUrl(url, appObjectWriteVO, String.class, getSinglePathParam("appObjectWriteStateId", appObjectWriteStateId), queryParams).getOutput();
        // The body comes back as text and is parsed with Typesafe Config, which reads JSON. Only
        // errorCount is used, so a reply of {"errorCount": 3} returns 3, and a reply without that
        // key throws ConfigException.Missing.
        return ConfigFactory.parseString(errorCountString).getLong("errorCount");
    }

    public int appObjectWriteCommit(long appObjectWriteStateId, AppObjectWriteVO appObjectWriteVO) {
        String url = "/app-api/app-object/write/commit/{appObjectWriteStateId}";
        return postUrl(url, appObjectWriteVO, Integer.class, getSinglePathParam("appObjectWriteStateId", appObjectWriteStateId)).getOutput();
    }

    /**
     * Same body and path value as the plain commit, but sent to the versioned endpoint.
     */
    public int appObjectWriteCommitVersioned(long appObjectWriteStateId, AppObjectWriteVO appObjectWriteVO) {
        String url = "/app-api/app-object/write/commit/versioned/{appObjectWriteStateId}";
        return postUrl(url, appObjectWriteVO, Integer.class, getSinglePathParam("appObjectWriteStateId", appObjectWriteStateId)).getOutput();
    }

    public String getInsertToStagingTableFromAgentPushDownSql(long structTypeId) {
        String url = "/app-api/app-object-write-sql/{structTypeId}";
        // Fetches SQL text for one struct type. The id is the only path value, and the trailing
        // null sends no query parameters.
        return getUrl(url, String.class, getSinglePathParam("structTypeId", structTypeId), null).getOutput();
    }
}
