/*
 * Holds one batch record: its id, published flag, struct id, operation id, job id, creation time
 * and whether it came from the UI or a job. The fields are public and are also exposed through
 * getters and setters, so both paths read and write the same state.
 */
package com.tellario.spark.model.datatype.persisted;

import com.tellario.core.model.Entity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.OffsetDateTime;

public class Batch extends Entity {

    public boolean isPublished;

    public Long structId;

    public String operationId;

    public Long jobId;

    public OffsetDateTime batchCreatedOn;

    public BatchType batchType;

    /**
     * `batchId` is passed to `Entity` as the entity id; note that `batchType` is assigned before
     * `batchCreatedOn`, which has no effect on the result.
     */
    public Batch(Long batchId, boolean isPublished, Long structId, String operationId, Long jobId, OffsetDateTime batchCreatedOn, BatchType batchType) {
        super(batchId);
        this.isPublished = isPublished;
        this.structId = structId;
        this.operationId = operationId;
        this.jobId = jobId;
        this.batchType = batchType;
        this.batchCreatedOn = batchCreatedOn;
    }

    /**
     * Leaves every field unset, including `batchType`, which `getBatchTypeString` needs.
     */
    public Batch() {
    }

    public boolean isPublished() {
        return isPublished;
    }

    public void setPublished(boolean published) {
        isPublished = published;
    }

    public Long getStructId() {
        return structId;
    }

    public void setStructId(Long structId) {
        this.structId = structId;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public OffsetDateTime getBatchCreatedOn() {
        return batchCreatedOn;
    }

    public void setBatchCreatedOn(OffsetDateTime batchCreatedOn) {
        this.batchCreatedOn = batchCreatedOn;
    }

    public BatchType getBatchType() {
        return batchType;
    }

    public void setBatchType(BatchType batchType) {
        this.batchType = batchType;
    }

    /**
     * Returns the enum constant name, "UI" or "JOB". It throws `NullPointerException` when
     * `batchType` is unset, as after the no-arg constructor. The `JsonIgnore` annotation keeps the
     * type from being emitted twice.
     */
    @JsonIgnore
    public String getBatchTypeString() {
        return batchType.toString();
    }

    public enum BatchType { UI, JOB }
}
