/*
 * Talks to the Bitbucket Cloud REST API through the shared WebClient helpers and implements
 * GitClient. It reads the newest commit hash on a branch, tags that commit, and downloads a branch
 * as a zip archive. Tagging depends on the hash lookup, so each createTagForHash makes two
 * requests. The zip download does not use WebClient; it opens a raw HttpURLConnection with Basic
 * authentication built from the user name and app token.
 */
package com.tellario.spark.web.client;

import com.tellario.core.model.SerDeHelper;
import com.tellario.core.model.WebBaseUrl;
import com.tellario.spark.model.exec.SageMakerResourceModel;
import com.typesafe.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

public class BitBucketClient extends WebClient implements GitClient {

    public BitBucketClient(WebBaseUrl webBaseUrl) {
        super(webBaseUrl);
    }

    @Override
    public String getLatestCommitHashForBranch(String workspace, String repoName, String branchName, String owner) {
        String url = "/2.0/repositories/{workspace}/{repoName}/commits";
        // Map.of rejects null values, so a null workspace or repoName throws NullPointerException
        // before any request.
        Map<String, Object> templateValues = Map.of("workspace", workspace, "repoName", repoName);
        QueryParamBuilder queryParamBuilder = QueryParamBuilder.newBuilder();
        // include restricts the commit listing to the given branch, and fields trims each entry
        // down to its hash.
        queryParamBuilder
                .withParam("include", branchName)
                .withParam("fields", "values.hash");
        MultivaluedMap<String, String> queryParams = queryParamBuilder.getQueryParams();
        String response = getUrl(url, String.class, templateValues, queryParams).getOutput();
        Config config = SerDeHelper.convertJsonToConfig(response);
        // Takes values[0].hash from the JSON reply as the latest commit. An empty values list
        // throws IndexOutOfBoundsException.
        return (String) ((Map<?, ?>) config.getList("values").get(0).unwrapped()).get("hash");
    }

    @Override
    public void createTagForHash(String workspace, String repoName, String branchName, String tagName, String owner) {
        // commit tag url
        String url = "/2.0/repositories/{workspace}/{repoName}/refs/tags";
        Map<String, Object> templateValues = Map.of("workspace", workspace, "repoName", repoName);
        // The tag always targets the branch's latest hash at call time, which costs an extra
        // request first.
        String hash = getLatestCommitHashForBranch(workspace, repoName, branchName, owner);
        // Builds the JSON body by string formatting. For example, tag v1.2 gives {"name": "v1.2",
        // "target": {"hash": "<hash>"}}.
        String data = String.format("{\"name\": \"%s\", \"target\": {\"hash\": \"%s\"}}", tagName, hash);
        // The response text is read only to complete the call and is then dropped.
        postUrl(url, data, new GenericType<String>() {
        }, MediaType.APPLICATION_JSON, templateValues, null).getOutput();
    }

    @Override
    public byte[] downloadRepoAsZip(SageMakerResourceModel.GitClientInfo gitClientInfo) {
        // Fills the workspace, repo name and branch into a fixed bitbucket.org archive URL instead
        // of using this client's base URL; the branch name serves as the ref.
        String urlStr = String.format("https://bitbucket.org/%s/%s/get/%s.zip",
                gitClientInfo.getBitbucketWorkSpace(), gitClientInfo.getGitRepoName(),
                gitClientInfo.getBranchName());
        // Joins user name and app token with a colon, the form Basic authentication expects before
        // encoding.
        String basicAuthCredentials = String.format("%s:%s", gitClientInfo.getGitUserName(), gitClientInfo.getGitAppToken());

        byte[] zipContentAsByteArray = getZipContentAsByteArray(urlStr, basicAuthCredentials);

        // A non-200 status returns an empty array instead of null; an IOException is thrown.
        if (zipContentAsByteArray != null) {
            return zipContentAsByteArray;
        }else{
            return new byte[0];
        }
    }

    /**
     * Returns null on any non-200 status and throws an IOException as UncheckedIOException.
     * Otherwise the whole body is read into memory in 4096-byte chunks.
     */
    private static byte[] getZipContentAsByteArray(String urlStr, String authCreds) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // The joined credentials are encoded as UTF-8 bytes, then Base64, to form the Basic
            // Authorization header.
            String encodedCredentials = Base64.getEncoder().encodeToString(authCreds.getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("Authorization", "Basic " + encodedCredentials);

            // Connect to the URL
            int responseCode = connection.getResponseCode();
            // getResponseCode sends the request. Only 200 is read; any other code disconnects and
            // falls through to the null at the end.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();

                // Create a ByteArrayOutputStream to store the downloaded
                // content
                ByteArrayOutputStream byteArrayOutputStream
                        = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;

                // Read the data from the input stream and write it to the
                // output stream
                try {
                    // read returns -1 at end of stream. Each pass writes only bytesRead bytes, so
                    // a short final chunk is not padded out to 4096.
                    while ((bytesRead = in.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                } catch (IOException e) {
                    // Disconnecting also closes the input stream
                    connection.disconnect();
                    // Rethrown to the outer catch, which wraps it as UncheckedIOException.
                    throw e;
                }
                // Close the streams
                byteArrayOutputStream.close();
                in.close();

                return byteArrayOutputStream.toByteArray();
            }

            // Disconnect from the URL
            connection.disconnect();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return null;
    }

    public static void main(String[] args) {
        downloadZipFile();

    }

    private static void downloadZipFile() {

        String urlStr = "https://bitbucket.org/example-workspace/example-repo/get/v2.0.0.zip";

        // Replace 'your-username' and 'your-password' with your actual Bitbucket
        // username and password
        String basicAuthCredentials = "example-user:<APP_PASSWORD>";

        byte[] zipContentAsByteArray = getZipContentAsByteArray(urlStr, basicAuthCredentials);

        assert zipContentAsByteArray != null;
        System.out.println(new String(zipContentAsByteArray));

    }

}
