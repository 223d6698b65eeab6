package com.tellario.spark.web.client;

import com.tellario.core.model.WebBaseUrl;

public class AppObjectReadResourceClient extends WebClient {

    public AppObjectReadResourceClient(WebBaseUrl webBaseUrl) {
        super(webBaseUrl.createNewWithUpdatedBasePath(WebBaseUrl.DATA_TYPE_BASE_PATH));
    }

    /**
     * The SQL that reads the app object in the app instance named by the appInstanceId header.
     */
    public String getStructTypeReadSql(long structTypeId) {
        String url = "/app-api/app-object-read-sql/{structTypeId}";
        return getUrl(url, String.class, getSinglePathParam("structTypeId", structTypeId), null).getOutput();
    }
}
