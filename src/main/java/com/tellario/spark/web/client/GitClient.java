/*
 * Contract for a git hosting client: read a branch's latest commit hash, tag a commit, and
 * download a repository as zip bytes.
 */
package com.tellario.spark.web.client;

import com.tellario.spark.model.exec.SageMakerResourceModel;

/**
 * A git hosting service's API.
 */
public interface GitClient {

    String getLatestCommitHashForBranch(String workspace, String repoName, String branchName, String owner);

    void createTagForHash(String workspace, String repoName, String branchName, String tagName, String owner);

    byte[] downloadRepoAsZip(SageMakerResourceModel.GitClientInfo gitClientInfo);
}
