/*
 * Exercises ApplicationGroupInstanceClient against the server reached through the inherited
 * webBaseUrl. The tests look instances up by group, by id and by filter. They create a group and
 * two preview instances, then edit, upgrade and acknowledge an instance. Finally they check that
 * unknown ids fail with HTTP 404. The second test also reads the server's stored instances through
 * standIn to check what an update changed.
 */
package com.tellario.spark.web.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tellario.core.model.context.DAGContext;
import com.tellario.spark.model.context.versioning.Version;
import com.tellario.spark.model.context.versioning.VersionTag;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.spark.model.datatype.ApplicationGroupInstanceUpgradeVO;
import com.tellario.web.CustomHttpResponse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import standin.StandInTest;

class ApplicationGroupInstanceClientTest extends StandInTest {

    private static List<Long> ids(List<ApplicationGroupInstance> instances) {
        return instances.stream().map(ApplicationGroupInstance::getId).collect(Collectors.toList());
    }

    @Test
    void currentInstancesAreFoundByRootAndByIdWithOptionalFilters() {
        ApplicationGroupInstanceClient client = new ApplicationGroupInstanceClient(webBaseUrl);
        // Group 100's current instance has schema agi_300 and version tag 501.
        ApplicationGroupInstance current = client.getCurrentApplicationGroupInstance(100L);
        assertEquals("agi_300", current.getSchemaName());
        assertEquals(501L, current.getVersionTagId());
        // With no filters both instances come back. The first argument narrows to group 101, and
        // adding 300 as the second leaves nothing.
        assertEquals(List.of(300L, 301L), ids(client.getAllApplicationGroupInstances(null, null)));
        assertEquals(List.of(301L), ids(client.getAllApplicationGroupInstances(101L, null)));
        assertEquals(List.of(), ids(client.getAllApplicationGroupInstances(101L, 300L)));
        assertEquals("agi_301", client.getApplicationGroupInstanceById(301L).getSchemaName());
        // An unknown id yields null here, while getCurrentApplicationGroupInstance throws for an
        // unknown group.
        assertNull(client.getApplicationGroupInstanceById(999L));
    }

    @Test
    void groupsAndPreviewInstancesAreCreatedAndInstancesEditedUpgradedAndAcknowledged() {
        ApplicationGroupInstanceClient client = new ApplicationGroupInstanceClient();
        long appGroupId = client.createApplicationGroup(new DAGContext(null, "HR", false));
        // The new preview instance becomes the group's current instance.
        long previewId = client.createPreviewInstanceForDevEnvironment(appGroupId, 501L);
        assertEquals(previewId, client.getCurrentApplicationGroupInstance(appGroupId).getId());
        // A second preview is created from a Version carrying tag 501. The first preview also
        // keeps tag 501, as the next line checks.
        long trunkPreviewId = client.createApplicationGroupPreviewInstanceForDevEnvironment(
                new Version(400L, appGroupId, "first objects", false, new VersionTag(501L, "v1", VersionTag.VersionTagType.RELEASE)));
        assertEquals(501L, client.getAllApplicationGroupInstances(null, null).stream().filter(i -> i.getId() == previewId).findFirst().orElseThrow().getVersionTagId());

        ApplicationGroupInstance preview = new ApplicationGroupInstance(trunkPreviewId, "agi_renamed");
        preview.setVersionTagId(502L);
        assertEquals(1, client.updateApplicationGroupInstance(preview, false));
        assertEquals(1, client.upgradeApplicationGroupInstance(new ApplicationGroupInstanceUpgradeVO(previewId, 502L)));
        // The first acknowledgement changes one row and the repeat changes none, so it applies
        // once per upgrade.
        assertEquals(1, client.acknowledgeApplicationGroupInstanceUpgrade(new ApplicationGroupInstance(previewId, null)));
        assertEquals(0, client.acknowledgeApplicationGroupInstanceUpgrade(new ApplicationGroupInstance(previewId, null)));
        ApplicationGroupInstance upgraded = client.getCurrentApplicationGroupInstance(appGroupId);
        // After the upgrade the group's current instance carries tag 502.
        assertEquals(502L, upgraded.getVersionTagId());
        assertEquals(List.of("agi_renamed", 501L), standIn.getData().appGroupInstances.stream().filter(i -> i.getId() == trunkPreviewId)
                .map(i -> List.<Object>of(i.getSchemaName(), i.getVersionTagId())).findFirst().orElseThrow());
    }

    @Test
    void unknownIdsFailAtOnceWithNotFound() {
        ApplicationGroupInstanceClient client = new ApplicationGroupInstanceClient(webBaseUrl);
        // The RuntimeException wraps an HttpResponseException whose status is 404.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> client.getCurrentApplicationGroupInstance(999L));
        assertEquals(404, ((CustomHttpResponse.HttpResponseException) failure.getCause()).getHttpStatusCode());
        // Upgrading to an unknown version tag fails the same way.
        assertThrows(RuntimeException.class, () -> client.upgradeApplicationGroupInstance(new ApplicationGroupInstanceUpgradeVO(300L, 999L)));
    }
}
