/*
 * Runs the driver side of a Spark batch write to an app object through a REST client.
 * createBatchWriterFactory records the partition count, opens a write state on the server and
 * stores its id in the shared AppObjectWriteVO before handing that object to the writer factory,
 * so the executors and commit() use the same id. commit() validates and then commits that state,
 * and afterwards sums the per-partition counts returned by the data writers and logs them.
 */
package cloud.prirolix.spark.providers.appobject.write;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWriteVO;
import com.tellario.spark.web.client.AppObjectWriteResourceClient;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.connector.write.BatchWrite;
import org.apache.spark.sql.connector.write.DataWriterFactory;
import org.apache.spark.sql.connector.write.PhysicalWriteInfo;
import org.apache.spark.sql.connector.write.WriterCommitMessage;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.util.CaseInsensitiveStringMap;

/**
 * The AppObjectWriteVO is mutated here and handed on, so createBatchWriterFactory must run before
 * commit for the state id to be set.
 */
public class AppObjectBatchWrite implements BatchWrite {

    private final StructType schema;
    private final AppObjectWriteVO appObjectWriteVO;
    private final WebBaseUrl webBaseUrl;
    private CaseInsensitiveStringMap options;

    public AppObjectBatchWrite(StructType schema, AppObjectWriteVO appObjectWriteVO, WebBaseUrl webBaseUrl) {
        this.schema = schema;
        this.appObjectWriteVO = appObjectWriteVO;
        this.webBaseUrl = webBaseUrl;
    }

    public AppObjectBatchWrite(StructType schema, AppObjectWriteVO appObjectWriteVO, WebBaseUrl webBaseUrl, CaseInsensitiveStringMap options) {
        this(schema, appObjectWriteVO, webBaseUrl);
        this.options = options;
    }

    @Override
    public DataWriterFactory createBatchWriterFactory(PhysicalWriteInfo info) {
        // The partition count is set before the start call so the server receives it as part of
        // the write request.
        appObjectWriteVO.setNumPartitions(info.numPartitions());
        try (AppObjectWriteResourceClient appObjectWriteResourceClient = new AppObjectWriteResourceClient(webBaseUrl)) {
            // The returned id names this write on the server; validate and commit later send it
            // back.
            long appObjectWriteStateId = appObjectWriteResourceClient.appObjectWriteStart(appObjectWriteVO);
            appObjectWriteVO.setAppObjectWriteStateId(appObjectWriteStateId);
        }
        return new AppObjectDataWriterFactory(schema, appObjectWriteVO, webBaseUrl);
    }

    @Override
    public boolean useCommitCoordinator() {
        // With false, Spark lets each data writer commit without asking the driver's commit
        // coordinator first.
        return false;
    }

    @Override
    public void onDataWriterCommit(WriterCommitMessage message) {
        BatchWrite.super.onDataWriterCommit(message);
    }

    @Override
    public void commit(WriterCommitMessage[] messages) {
        long errorCount;
        try (AppObjectWriteResourceClient appObjectWriteResourceClient = new AppObjectWriteResourceClient(webBaseUrl)) {
            // Validation runs before the commit and returns the number of error records, which is
            // only logged here.
            errorCount = appObjectWriteResourceClient.appObjectWriteValidate(appObjectWriteVO.getAppObjectWriteStateId(), appObjectWriteVO);
            appObjectWriteResourceClient.appObjectWriteCommit(appObjectWriteVO.getAppObjectWriteStateId(), appObjectWriteVO);
        }
        // Each message is cast to AppObjectWriterCommitMessage, so any other message type throws
        // ClassCastException; int counts are summed into a long, e.g. partitions with 1000, 2000
        // and 500 records give 3500.
        final long totalRecordsWritten = Arrays.stream(messages).map(writerCommitMessage -> (AppObjectWriterCommitMessage) writerCommitMessage)
                .collect(Collectors.summarizingInt(AppObjectWriterCommitMessage::getNumberOfRecordsWritten)).getSum();

        final long totalBytesSent = Arrays.stream(messages).map(writerCommitMessage -> (AppObjectWriterCommitMessage) writerCommitMessage)
                .collect(Collectors.summarizingInt(AppObjectWriterCommitMessage::getTotalBytesOverall)).getSum();

        // Totals are logged only after the server commit has returned without throwing.
        SparkSession.active().log().info("Total Records Written: " + totalRecordsWritten);
        SparkSession.active().log().info("Total Error Records: " + errorCount);
        SparkSession.active().log().info("Total Bytes Sent: " + totalBytesSent);
    }

    @Override
    public void abort(WriterCommitMessage[] messages) {

    }
}
