/*
 * Holds the id of one job run together with the job definition it runs. It is a plain bean with a
 * no-argument constructor and setters, so it can be built empty and filled field by field.
 */
package com.tellario.spark.model.exec;

/**
 * A run of a job definition.
 */
public class JobVO {

    /**
     * Zero until set when the object is built with the no-argument constructor.
     */
    private long jobId;
    private JobDefinition jobDefinition;

    public JobVO() {
    }

    public JobVO(long jobId, JobDefinition jobDefinition) {
        this.jobId = jobId;
        this.jobDefinition = jobDefinition;
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public JobDefinition getJobDefinition() {
        return jobDefinition;
    }

    public void setJobDefinition(JobDefinition jobDefinition) {
        this.jobDefinition = jobDefinition;
    }
}
