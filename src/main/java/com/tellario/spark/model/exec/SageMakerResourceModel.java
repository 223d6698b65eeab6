/*
 * Groups string keys for lifecycle configuration entries, an enum with two git client kinds, and
 * an immutable holder of one git repository's settings; the holder stores its client as a String,
 * not as the enum.
 */
package com.tellario.spark.model.exec;

public class SageMakerResourceModel {
    /**
     * Holds only constants, and a constant's name and its string can differ: WEB_BASE_URL holds
     * "wBaseUrl". Match keys on the string value, not the name.
     */
    public static class LifecycleConfigurationKeys {
        public static final String INSTALL_JAVA = "installJava";
        public static final String RELEASE_NUMBER = "releaseNumber";
        public static final String WEB_BASE_URL = "wBaseUrl";
        public static final String ENCODED_JWT_TOKEN = "encodedJwtToken";
        public static final String DOMAIN_ID = "domainId";
        public static final String USER_PROFILE_NAME = "userProfileName";
        public static final String GIT_USER_NAME = "gitUserName";
        public static final String GIT_PERSONAL_ACCESS_TOKEN = "gitPersonalAccessToken";
        public static final String GIT_APP_TOKEN = "gitAppToken";
        public static final String GIT_REPO_NAME = "gitRepoName";
        public static final String BITBUCKET_WORKSPACE = "bitbucketWorkSpace";
        public static final String GIT_CLIENT = "gitClient";
        public static final String REPO_MAP_FOR_SHELL = "repoMapForShell";
        public static final String TOKEN = "token";
        public static final String SESSION_STRING = "sessionString";
        public static final String BRANCH_NAME = "branchName";
    }

    /**
     * GitClientInfo keeps its client as a plain String, so nothing here checks that the String
     * matches one of these constants.
     */
    public enum GitClient {
        GITHUB,
        BITBUCKET;
    }

    /**
     * Every field is final and set once by the constructor with no null checks, so any getter may
     * return null.
     */
    public static class GitClientInfo{
        private final String gitClient;
        private final String gitRepoName;
        private final String gitUserName;
        private final String gitPersonalAccessToken;
        private final String gitAppToken;
        private final String bitbucketWorkSpace;
        private final String branchName;

        /**
         * Takes seven Strings in the order client, repo name, user name, personal access token,
         * app token, workspace, branch; swapping two still compiles.
         */
        public GitClientInfo(String gitClient, String gitRepoName, String gitUserName, String gitPersonalAccessToken, String gitAppToken, String bitbucketWorkSpace, String branchName) {
            this.gitClient = gitClient;
            this.gitRepoName = gitRepoName;
            this.gitUserName = gitUserName;
            this.gitPersonalAccessToken = gitPersonalAccessToken;
            this.gitAppToken = gitAppToken;
            this.bitbucketWorkSpace = bitbucketWorkSpace;
            this.branchName = branchName;
        }

        public String getGitClient() {
            return gitClient;
        }

        public String getGitRepoName() {
            return gitRepoName;
        }

        public String getGitUserName() {
            return gitUserName;
        }

        public String getGitPersonalAccessToken() {
            return gitPersonalAccessToken;
        }

        public String getBitbucketWorkSpace() {
            return bitbucketWorkSpace;
        }

        public String getBranchName() {
            return branchName;
        }

        public String getGitAppToken() {
            return gitAppToken;
        }
    }
}
