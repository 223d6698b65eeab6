/*
 * Writes one Spark task's rows to the server. Each row is CSV-encoded by UnivocityGenerator
 * straight into an AppObjectCSVWriter, which streams the text over HTTP and is rolled over to a
 * new request once enough text has gone into the current one. commit() closes the generator so the
 * last request is finished, reads the totals, tells the server the partition is complete and
 * returns the counts to the driver; abort() drops the open request.
 */
package cloud.prirolix.spark.providers.appobject.write;

import cloud.prirolix.spark.providers.appobject.CSVHelper;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWritePartitionVO;
import com.tellario.spark.web.client.AppObjectWriteResourceClient;

import java.io.IOException;

import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.csv.CSVOptions;
import org.apache.spark.sql.catalyst.csv.UnivocityGenerator;
import org.apache.spark.sql.connector.write.DataWriter;
import org.apache.spark.sql.connector.write.WriterCommitMessage;
import org.apache.spark.sql.types.StructType;

/**
 * Spark creates one instance per task; rows arrive through write and end with either commit or
 * abort.
 */
public class AppObjectDataWriter implements DataWriter<InternalRow> {
    private final StructType schema;
    private final AppObjectWritePartitionVO appObjectWritePartitionVO;
    private final WebBaseUrl webBaseUrl;
    private final UnivocityGenerator univocityGenerator;
    private final AppObjectCSVWriter appObjectCSVWriter;

    public AppObjectDataWriter(StructType schema, AppObjectWritePartitionVO appObjectWritePartitionVO, WebBaseUrl webBaseUrl) {
        CSVOptions csvOptions = CSVHelper.getCsvOptions();
        // Built before the generator, which writes into it; this already opens the first HTTP
        // request.
        appObjectCSVWriter = new AppObjectCSVWriter(webBaseUrl, appObjectWritePartitionVO);
        univocityGenerator = new UnivocityGenerator(schema, appObjectCSVWriter, csvOptions);
        this.schema = schema;
        this.appObjectWritePartitionVO = appObjectWritePartitionVO;
        this.webBaseUrl = webBaseUrl;
    }

    @Override
    public void write(InternalRow rec) throws IOException {
        // Start a new HTTP request once the current one has carried about 2.5 million characters
        if (appObjectCSVWriter.getTotalBytesSent() > 2.5E06) {
            // Checked before each row, so the row that crosses the limit still goes into the old
            // request; at 2,500,100 characters the following row starts a fresh one.
            appObjectCSVWriter.httpStreamWriterFlushAndInitNewHttpConnection();
        }
        univocityGenerator.write(rec);
    }

    @Override
    public WriterCommitMessage commit() throws IOException {
        // Closing the generator also closes the CSV writer, which finishes the last request and
        // adds its record count.
        univocityGenerator.flush();
        univocityGenerator.close();

        // Read only after the close above, because totals cover finished requests only.
        final int totalBytesOverall = appObjectCSVWriter.getTotalBytesOverall();
        final int numberOfRecordsWritten = appObjectCSVWriter.getNumberOfRecordsWritten();

        try (final AppObjectWriteResourceClient appObjectWriteResourceClient = new AppObjectWriteResourceClient(webBaseUrl)) {
            // The partition is reported committed only after every data request has returned 200.
            appObjectWriteResourceClient.appObjectWritePartitionCommit(appObjectWritePartitionVO);
        }

        // The driver's BatchWrite.commit sums these values across partitions.
        return new AppObjectWriterCommitMessage(totalBytesOverall, numberOfRecordsWritten);
    }

    @Override
    public void abort() throws IOException {
        // Drops the open request without reading a response, so its records are not counted.
        appObjectCSVWriter.disconnect();
    }

    @Override
    public void close() throws IOException {

    }
}
