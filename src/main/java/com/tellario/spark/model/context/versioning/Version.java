package com.tellario.spark.model.context.versioning;

import com.tellario.core.model.Entity;

/**
 * A version of an application group; a tagged one is a release or a branch.
 */
public class Version extends Entity {

    private long rootDAGContextId;
    private String commitMessage;
    private boolean isDraft;
    private VersionTag versionTag;

    public Version() {
    }

    public Version(Long id, long rootDAGContextId, String commitMessage, boolean isDraft, VersionTag versionTag) {
        super(id);
        this.rootDAGContextId = rootDAGContextId;
        this.commitMessage = commitMessage;
        this.isDraft = isDraft;
        this.versionTag = versionTag;
    }

    public long getRootDAGContextId() {
        return rootDAGContextId;
    }

    public void setRootDAGContextId(long rootDAGContextId) {
        this.rootDAGContextId = rootDAGContextId;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public void setDraft(boolean draft) {
        isDraft = draft;
    }

    public VersionTag getVersionTag() {
        return versionTag;
    }

    public void setVersionTag(VersionTag versionTag) {
        this.versionTag = versionTag;
    }
}
