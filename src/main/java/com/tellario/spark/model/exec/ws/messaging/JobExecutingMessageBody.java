package com.tellario.spark.model.exec.ws.messaging;

import com.tellario.spark.model.exec.JobVO;

/**
 * Asks the agent to run a job of an application group version.
 */
public class JobExecutingMessageBody extends VersionedWebSocketMessageBody {

    private JobVO jobVO;

    public JobExecutingMessageBody() {
    }

    public JobExecutingMessageBody(Long rootDAGContextId, Long versionTagId, Long versionId, JobVO jobVO) {
        super(rootDAGContextId, versionTagId, versionId);
        this.jobVO = jobVO;
    }

    public JobVO getJobVO() {
        return jobVO;
    }

    public void setJobVO(JobVO jobVO) {
        this.jobVO = jobVO;
    }
}
