/*
 * Carries a root DAG context id, a draft version id and a commit message for a commit or discard;
 * it has only fields, getters and setters.
 */
package com.tellario.core.model.context.versioning;

/**
 * What a commit or discard of a draft version carries.
 */
public class CommitPacketVO {

    private long rootDAGContextId;
    /**
     * Boxed, so it can be null, unlike the primitive root context id, which defaults to 0.
     */
    private Long draftVersionId;
    private String commitMessage;

    public CommitPacketVO() {
    }

    public CommitPacketVO(long rootDAGContextId, Long draftVersionId, String commitMessage) {
        this.rootDAGContextId = rootDAGContextId;
        this.draftVersionId = draftVersionId;
        this.commitMessage = commitMessage;
    }

    public long getRootDAGContextId() {
        return rootDAGContextId;
    }

    public void setRootDAGContextId(long rootDAGContextId) {
        this.rootDAGContextId = rootDAGContextId;
    }

    public Long getDraftVersionId() {
        return draftVersionId;
    }

    public void setDraftVersionId(Long draftVersionId) {
        this.draftVersionId = draftVersionId;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }
}
