/*
 * Carries one partition of an app-object write. It copies the write's data source settings, query
 * id, partition count and write state id, then adds the partition number, the task id and the id
 * of the partition's own state.
 */
package com.tellario.spark.model.datatype.sparkwrite;

/**
 * One partition of a write, with the task that writes it and its partition state on the platform.
 */
public class AppObjectWritePartitionVO extends AppObjectWriteVO {

    private int partitionId;
    private long taskId;
    /**
     * Not set by the copying constructor; it stays 0 until its setter is called.
     */
    private long appObjectWritePartitionStateId;

    public AppObjectWritePartitionVO() {
    }

    public AppObjectWritePartitionVO(AppObjectWriteVO appObjectWriteVO, int partitionId, long taskId) {
        // The parent constructor copies only the data source settings and the query id, so the
        // partition count and the write state id must be copied separately afterwards.
        super(appObjectWriteVO, appObjectWriteVO.getQueryId());
        setNumPartitions(appObjectWriteVO.getNumPartitions());
        setAppObjectWriteStateId(appObjectWriteVO.getAppObjectWriteStateId());
        this.partitionId = partitionId;
        this.taskId = taskId;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(int partitionId) {
        this.partitionId = partitionId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getAppObjectWritePartitionStateId() {
        return appObjectWritePartitionStateId;
    }

    public void setAppObjectWritePartitionStateId(long appObjectWritePartitionStateId) {
        this.appObjectWritePartitionStateId = appObjectWritePartitionStateId;
    }
}
