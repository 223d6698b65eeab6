/*
 * Extends a base version with a commit message, a draft flag and an optional version tag, which
 * stays null on an untagged version. The full constructor passes the id and the root DAG context
 * id up to the base version.
 */
package com.tellario.spark.model.context.versioning;

import com.tellario.core.model.context.versioning.BaseVersion;

/**
 * A version of an application group; a tagged one is a release or a branch.
 */
public class Version extends BaseVersion {

    private String commitMessage;
    /**
     * A primitive, so it reads false unless it is set.
     */
    private boolean isDraft;
    private VersionTag versionTag;

    public Version() {
    }

    public Version(Long id, long rootDAGContextId, String commitMessage, boolean isDraft, VersionTag versionTag) {
        super(id, rootDAGContextId);
        this.commitMessage = commitMessage;
        this.isDraft = isDraft;
        this.versionTag = versionTag;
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
