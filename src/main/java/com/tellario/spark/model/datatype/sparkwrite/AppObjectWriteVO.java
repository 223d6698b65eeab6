package com.tellario.spark.model.datatype.sparkwrite;

/**
 * One write into an app object: the data source's settings, the query that writes, its partition
 * count and the write state the platform keeps for it.
 */
public class AppObjectWriteVO extends AppObjectDataSourceVO {

    private String queryId;
    private int numPartitions;
    private long appObjectWriteStateId;

    public AppObjectWriteVO() {
    }

    public AppObjectWriteVO(AppObjectDataSourceVO appObjectDataSourceVO, String queryId) {
        super(appObjectDataSourceVO.getStructTypeId(), appObjectDataSourceVO.getAppObjectReadWriteMode(), appObjectDataSourceVO.getRuleLabels(),
                appObjectDataSourceVO.getMetric(), appObjectDataSourceVO.getFilterTagName());
        this.queryId = queryId;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public int getNumPartitions() {
        return numPartitions;
    }

    public void setNumPartitions(int numPartitions) {
        this.numPartitions = numPartitions;
    }

    public long getAppObjectWriteStateId() {
        return appObjectWriteStateId;
    }

    public void setAppObjectWriteStateId(long appObjectWriteStateId) {
        this.appObjectWriteStateId = appObjectWriteStateId;
    }
}
