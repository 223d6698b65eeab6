/*
 * Holds one Git repository record on top of a versioned entity. It stores two token-variable
 * strings, the hosting type, a Bitbucket workspace, and a commit hash and tag. The hosting type is
 * kept as a GitRepoType enum, but the constructor and JSON handle it as an integer code, converted
 * through GitRepoType.valueOf(int). The enum getter and setter are hidden from Jackson, so only
 * the integer form, gitRepoTypeValue, is serialized.
 */
package com.tellario.spark.model.git;

import com.tellario.core.model.VersionedEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class GitRepo extends VersionedEntity {

    private String personalAccessTokenVariable;
    private String appTokenVariable;
    private GitRepoType gitRepoType;
    private String bitBucketWorkspace;
    private String commitHash;
    private String commitTag;

    public GitRepo() {
        super();
    }
    /**
     * Takes the type as its integer code. A code with no entry in the enum's lookup map leaves the
     * type null. id and entityCode go to VersionedEntity.
     */
    public GitRepo(Long id, String entityCode, String personalAccessTokenVariable, String appTokenVariable, int gitRepoType, String bitBucketWorkspace, String commitHash, String commitTag) {
        super(id, entityCode);
        this.personalAccessTokenVariable = personalAccessTokenVariable;
        this.appTokenVariable = appTokenVariable;
        setGitRepoTypeValue(gitRepoType);
        this.bitBucketWorkspace = bitBucketWorkspace;
        this.commitHash = commitHash;
        this.commitTag = commitTag;
    }

    public String getPersonalAccessTokenVariable() {
        return personalAccessTokenVariable;
    }

    public void setPersonalAccessTokenVariable(String personalAccessTokenVariable) {
        this.personalAccessTokenVariable = personalAccessTokenVariable;
    }

    public String getAppTokenVariable() {
        return appTokenVariable;
    }

    public void setAppTokenVariable(String appTokenVariable) {
        this.appTokenVariable = appTokenVariable;
    }

    /**
     * Hidden from Jackson so the enum is not written next to its integer code.
     */
    @JsonIgnore
    public GitRepoType getGitRepoType() {
        return gitRepoType;
    }
    @JsonIgnore
    public void setGitRepoType(GitRepoType gitRepoType) {
        this.gitRepoType = gitRepoType;
    }
    /**
     * Supplies the integer code for JSON; for example, GITHUB gives 2. Throws NullPointerException
     * while the type is unset, as after the no-arg constructor or an unknown code.
     */
    public int getGitRepoTypeValue() {
        return gitRepoType.getValue();
    }
    /**
     * Used by the constructor and by Jackson to set the type from its code: 1 maps to BITBUCKET,
     * and 3 maps to null.
     */
    public void setGitRepoTypeValue(int gitRepoType) {
        setGitRepoType(GitRepoType.valueOf(gitRepoType));
    }

    public String getBitBucketWorkspace() {
        return bitBucketWorkspace;
    }

    public void setBitBucketWorkspace(String bitBucketWorkspace) {
        this.bitBucketWorkspace = bitBucketWorkspace;
    }

    public String getCommitHash() {
        return commitHash;
    }

    public void setCommitHash(String commitHash) {
        this.commitHash = commitHash;
    }

    public String getCommitTag() {
        return commitTag;
    }

    public void setCommitTag(String commitTag) {
        this.commitTag = commitTag;
    }
}
