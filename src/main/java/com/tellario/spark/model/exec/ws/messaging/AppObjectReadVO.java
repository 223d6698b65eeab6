package com.tellario.spark.model.exec.ws.messaging;

import com.tellario.core.model.ws.messaging.Models;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectDataSourceVO;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the platform for the records of an app object in an app instance; the query params carry
 * the optional temporal and job settings of the read.
 */
public class AppObjectReadVO extends Models.WebSocketMessageBody {

    private AppObjectDataSourceVO appObjectDataSourceVO;
    private long appInstanceId;
    private Map<String, String> queryParams = new HashMap<>();

    public AppObjectReadVO() {
    }

    public AppObjectReadVO(AppObjectDataSourceVO appObjectDataSourceVO, long appInstanceId) {
        this.appObjectDataSourceVO = appObjectDataSourceVO;
        this.appInstanceId = appInstanceId;
    }

    public AppObjectDataSourceVO getAppObjectDataSourceVO() {
        return appObjectDataSourceVO;
    }

    public void setAppObjectDataSourceVO(AppObjectDataSourceVO appObjectDataSourceVO) {
        this.appObjectDataSourceVO = appObjectDataSourceVO;
    }

    public long getAppInstanceId() {
        return appInstanceId;
    }

    public void setAppInstanceId(long appInstanceId) {
        this.appInstanceId = appInstanceId;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }
}
