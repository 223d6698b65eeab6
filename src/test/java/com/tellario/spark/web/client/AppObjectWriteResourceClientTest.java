/*
 * Drives the write resource's lifecycle through AppObjectWriteResourceClient. A write is started
 * and its state id stored. Each partition is then started and committed against that write, before
 * the whole write is validated, committed and committed in versioned mode. The second test shows
 * that an unknown write state id makes validation and partition calls throw.
 */
package com.tellario.spark.web.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tellario.spark.model.datatype.sparkwrite.AppObjectDataSourceVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWritePartitionVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWriteVO;

import java.util.Map;

import org.junit.jupiter.api.Test;
import standin.StandInTest;

class AppObjectWriteResourceClientTest extends StandInTest {

    @Test
    void writeGoesThroughStartPartitionsValidateAndCommit() {
        // The appInstanceId header is added to every request. try-with-resources closes the client
        // when the test ends.
        try (AppObjectWriteResourceClient client = new AppObjectWriteResourceClient(webBaseUrl.createNewWithAddedHeader(Map.of("appInstanceId", "3001")))) {
            AppObjectWriteVO write = new AppObjectWriteVO(new AppObjectDataSourceVO(2102L, AppObjectDataSourceVO.AppObjectReadWriteMode.WRITE, null, null, null), "query1");
            write.setNumPartitions(2);
            // The returned state id must be stored on the write, because the partition value
            // objects and later calls refer to it.
            write.setAppObjectWriteStateId(client.appObjectWriteStart(write));
            for (int partitionId = 0; partitionId < 2; partitionId++) {
                AppObjectWritePartitionVO partition = new AppObjectWritePartitionVO(write, partitionId, 90L + partitionId);
                partition.setAppObjectWritePartitionStateId(client.appObjectWritePartitionStart(partition));
                // Each partition must be started and get its state id before its commit, which
                // reports one row.
                assertEquals(1, client.appObjectWritePartitionCommit(partition));
            }
            // Validation finds no bad rows, and both commits report 0.
            assertEquals(0L, client.appObjectWriteValidate(write.getAppObjectWriteStateId(), write));
            assertEquals(0, client.appObjectWriteCommit(write.getAppObjectWriteStateId(), write));
            assertEquals(0, client.appObjectWriteCommitVersioned(write.getAppObjectWriteStateId(), write));
        }
    }

    @Test
    void unknownWriteStatesAndPartitionsAreRefused() {
        // This client is built without a base URL, and its calls still reach the server that
        // refuses the unknown id.
        AppObjectWriteResourceClient client = new AppObjectWriteResourceClient();
        AppObjectWriteVO write = new AppObjectWriteVO(new AppObjectDataSourceVO(20L, AppObjectDataSourceVO.AppObjectReadWriteMode.WRITE, null, null, null), "query1");
        write.setAppObjectWriteStateId(999L);
        // State id 999 matches no started write, so validation and both partition calls fail with
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> client.appObjectWriteValidate(999L, write, true));
        assertThrows(RuntimeException.class, () -> client.appObjectWritePartitionStart(new AppObjectWritePartitionVO(write, 0, 1L)));
        assertThrows(RuntimeException.class, () -> client.appObjectWritePartitionCommit(new AppObjectWritePartitionVO(write, 0, 1L)));
    }
}
