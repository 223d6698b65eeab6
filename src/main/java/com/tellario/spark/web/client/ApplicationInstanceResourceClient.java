package com.tellario.spark.web.client;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.spark.model.datatype.persisted.ApplicationTypePersistedInstanceSchema;

import java.util.Map;

public class ApplicationInstanceResourceClient extends WebClient {

    public ApplicationInstanceResourceClient() {
        super(WebBaseUrl.DATA_TYPE_BASE_PATH);
    }

    /**
     * The app instance of the application named by the option applicationDataTypeId, in the current
     * instance of the application group named by rootDAGContextId.
     */
    public ApplicationTypePersistedInstanceSchema getCurrentAppInstance(Map<String, String> options) {
        String url = "/application-instance/current";
        return getUrl(url, ApplicationTypePersistedInstanceSchema.class, QueryParamBuilder.newBuilder()
                .withParam("rootDAGContextId", options.get("rootDAGContextId"))
                .withParam("applicationDataTypeId", options.get("applicationDataTypeId"))
                .getQueryParams()).getOutput();
    }
}
