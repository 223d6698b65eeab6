package com.tellario.spark.web.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tellario.core.model.context.versioning.CommitPacketVO;
import com.tellario.spark.model.context.versioning.CreateVersionTagVO;
import com.tellario.spark.model.context.versioning.Version;
import com.tellario.spark.model.context.versioning.VersionTag;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import standin.StandInTest;

class VersionResourceClientTest extends StandInTest {

    private static List<Long> ids(List<Version> versions) {
        return versions.stream().map(Version::getId).collect(Collectors.toList());
    }

    @Test
    void taggedVersionsAreListedByRootAndTagTypeAndFoundByTag() {
        VersionResourceClient client = new VersionResourceClient();
        assertEquals(List.of(400L, 401L), ids(client.getAllVersionTags(null, VersionTag.VersionTagType.RELEASE)));
        assertEquals(List.of(400L), ids(client.getAllVersionTags(100L, null)));
        // Since a present rootDAGContextId always filters, getting both versions for root 0 means
        // the client is expected to leave a zero root out.
        assertEquals(List.of(400L, 401L), ids(client.getAllVersionTags(0L, null)));
        assertEquals(List.of(), ids(client.getAllVersionTags(100L, VersionTag.VersionTagType.BRANCH)));
        // The current tag resolves through the first application group instance of root 100 and
        // its versionTagId to the version carrying that tag.
        assertEquals(400L, client.getCurrentVersionTag(100L).getId());
        assertEquals("ledger", client.getTaggedVersionByTagId(502L).getCommitMessage());
        assertThrows(RuntimeException.class, () -> client.getTaggedVersionByTagId(999L));
    }

    @Test
    void versionsAreTaggedCommittedAndDiscarded() {
        VersionResourceClient client = new VersionResourceClient(false);
        Version release = client.tagAsRelease(402L, new CreateVersionTagVO("v2"));
        assertEquals(VersionTag.VersionTagType.RELEASE, release.getVersionTag().getVersionTagType());
        Version branch = client.tagAsBranch(400L, new CreateVersionTagVO("hotfix"));
        assertEquals(List.of(400L), ids(client.getAllVersionTags(100L, VersionTag.VersionTagType.BRANCH)));
        assertEquals("hotfix", branch.getVersionTag().getTagName());

        Version committed = client.commitInternal(new CommitPacketVO(100L, 403L, "done"));
        assertEquals("done", committed.getCommitMessage());
        assertFalse(committed.isDraft());
        assertEquals(0, client.discardVersion(403L, new CommitPacketVO(100L, 403L, null)));
    }
}
