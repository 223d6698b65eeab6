/*
 * Creates, inside each Spark write task, a writer for that task's partition after registering the
 * partition with the platform. The partition VO joins the shared write VO with the partition id
 * and task id. The platform's start call returns a state id, which is stored on the VO before the
 * AppObjectDataWriter receives it along with the schema and base URL.
 */
package cloud.prirolix.spark.providers.appobject.write;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWritePartitionVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWriteVO;
import com.tellario.spark.web.client.AppObjectWriteResourceClient;

import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.connector.write.DataWriter;
import org.apache.spark.sql.connector.write.DataWriterFactory;
import org.apache.spark.sql.types.StructType;

/**
 * Runs in each task: starts the task's partition of the write on the platform, then writes it.
 */
public class AppObjectDataWriterFactory implements DataWriterFactory {

    private final StructType schema;
    private final AppObjectWriteVO appObjectWriteVO;
    private final WebBaseUrl webBaseUrl;

    public AppObjectDataWriterFactory(StructType schema, AppObjectWriteVO appObjectWriteVO, WebBaseUrl webBaseUrl) {
        this.schema = schema;
        this.appObjectWriteVO = appObjectWriteVO;
        this.webBaseUrl = webBaseUrl;
    }

    @Override
    public DataWriter<InternalRow> createWriter(int partitionId, long taskId) {
        // A retried partition 3 runs with a new task id, so it calls start again and stores
        // whatever state id that call returns.
        AppObjectWritePartitionVO appObjectWritePartitionVO = new AppObjectWritePartitionVO(appObjectWriteVO, partitionId, taskId);
        // The client is closed before the writer is built; the writer gets only the base URL, not
        // this client.
        try (AppObjectWriteResourceClient appObjectWriteResourceClient = new AppObjectWriteResourceClient(webBaseUrl)) {
            appObjectWritePartitionVO.setAppObjectWritePartitionStateId(appObjectWriteResourceClient.appObjectWritePartitionStart(appObjectWritePartitionVO));
        }
        return new AppObjectDataWriter(schema, appObjectWritePartitionVO, webBaseUrl);
    }
}
