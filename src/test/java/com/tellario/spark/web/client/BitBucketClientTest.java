/*
 * Runs BitBucketClient against the standIn server: it reads a branch's head commit, tags a branch,
 * and fails when asked for a branch the repository lacks.
 */
package com.tellario.spark.web.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tellario.core.model.ImmutableWebBaseUrl;

import java.util.Map;

import org.junit.jupiter.api.Test;
import standin.StandInTest;

class BitBucketClientTest extends StandInTest {

    @Test
    void branchHeadIsFoundAndTaggedAndAnUnknownBranchFails() {
        // The client points straight at the standIn host name, with a null auth token and no
        // headers or cookies.
        BitBucketClient client = new BitBucketClient(new ImmutableWebBaseUrl(null, standIn.getHostName(), null, Map.of(), Map.of()));
        assertEquals("c0ffee1", client.getLatestCommitHashForBranch("acme", "pipelines", "dev", "ann"));
        client.createTagForHash("acme", "pipelines", "main", "v1.0", "ann");
        // The new tag shows up in the tags map of the first repository in standIn's data.
        assertEquals(Map.of("v1.0", "9f2c1e7"), standIn.getData().repositories.get(0).tags);
        assertThrows(RuntimeException.class, () -> client.getLatestCommitHashForBranch("acme", "pipelines", "nope", "ann"));
    }
}
