/*
 * Holds one task's totals, the size count and the record count, as a commit message; Spark carries
 * such messages from the write tasks back to the driver.
 */
package cloud.prirolix.spark.providers.appobject.write;

import org.apache.spark.sql.connector.write.WriterCommitMessage;

/**
 * What one task's writer sent: characters and records.
 */
public class AppObjectWriterCommitMessage implements WriterCommitMessage {

    private final int totalBytesOverall;
    private final int numberOfRecordsWritten;

    public AppObjectWriterCommitMessage(int totalBytesOverall, int numberOfRecordsWritten) {
        this.totalBytesOverall = totalBytesOverall;
        this.numberOfRecordsWritten = numberOfRecordsWritten;
    }

    public int getTotalBytesOverall() {
        return totalBytesOverall;
    }

    public int getNumberOfRecordsWritten() {
        return numberOfRecordsWritten;
    }
}
