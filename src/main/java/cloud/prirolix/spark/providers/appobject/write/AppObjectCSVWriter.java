/*
 * A java.io.Writer that streams CSV text to the server as the body of HTTP POST requests,
 * splitting one partition across several requests. The constructor looks up the partition's upload
 * URL once and opens the first chunked POST. Characters written go to the current request and are
 * counted; httpStreamWriterFlushAndInitNewHttpConnection finishes the request, reads the record
 * count from its response and opens a fresh one, while close finishes the last request without
 * opening another. Running totals add up across every finished request.
 */
package cloud.prirolix.spark.providers.appobject.write;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWritePartitionVO;
import com.tellario.spark.web.client.DataTypeResourceClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class AppObjectCSVWriter extends Writer {

    private final WebBaseUrl webBaseUrl;
    private final URI appObjectWritePartUrl;
    private Writer httpOutputStreamWriter;
    private HttpURLConnection httpURLConnection;
    /**
     * Characters written into the current request only (len of each char array, not encoded UTF-8
     * bytes); reset to zero whenever a request is finished.
     */
    private int totalBytesSent = 0;
    private int numberOfRecordsWritten = 0;
    /**
     * Sum of totalBytesSent over all finished requests.
     */
    private int totalBytesOverall = 0;

    /**
     * Construction performs network I/O: one lookup call and the opening of the first POST
     * connection.
     */
    public AppObjectCSVWriter(WebBaseUrl webBaseUrl, AppObjectWritePartitionVO appObjectWritePartitionVO) {
        this.webBaseUrl = webBaseUrl;
        try (final DataTypeResourceClient dataTypeClient = new DataTypeResourceClient(this.webBaseUrl)) {
            this.appObjectWritePartUrl = dataTypeClient.getAppObjectWritePartUrl(appObjectWritePartitionVO.getAppObjectWritePartitionStateId());
        }

        this.httpOutputStreamWriter = createNewHttpOutputStreamWriter();
    }

    /**
     * Request headers from webBaseUrl are applied before connect(), since properties cannot be set
     * once the connection is open.
     */
    private OutputStreamWriter createNewHttpOutputStreamWriter() {
        try {
            final URL url = appObjectWritePartUrl.toURL();
            this.httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
            webBaseUrl.getHeadersToSend().forEach((headerName, headerValue) -> {
                httpURLConnection.setRequestProperty(headerName, headerValue);
            });
            // Chunked mode streams the body without a known length; a chunk length of 0 selects
            // the default chunk size.
            httpURLConnection.setChunkedStreamingMode(0);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.connect();
            OutputStream outputStream = httpURLConnection.getOutputStream();
            // Text is encoded as UTF-8 on the way into the request body.
            return new OutputStreamWriter(outputStream, Charset.forName("UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        totalBytesSent = totalBytesSent + len;
        httpOutputStreamWriter.write(cbuf, off, len);
    }

    public int getTotalBytesSent() {
        return totalBytesSent;
    }

    /**
     * The old request must be finished and its response read before the field is replaced, or its
     * record count would be lost.
     */
    public void httpStreamWriterFlushAndInitNewHttpConnection() {
        httpStreamWriterFlushAndGetResponse();
        this.httpOutputStreamWriter = createNewHttpOutputStreamWriter();
    }

    private void httpStreamWriterFlushAndGetResponse() {
        // Moves the current count into the overall total first, e.g. 5,000,000 already finished
        // plus 2,600,000 now gives 7,600,000, with the current count back at 0.
        totalBytesOverall = totalBytesOverall + totalBytesSent;
        totalBytesSent = 0;
        try {
            httpOutputStreamWriter.flush();
            // Closing the writer ends the request body; getResponseCode then waits for the
            // server's reply.
            httpOutputStreamWriter.close();

            int responseCode = httpURLConnection.getResponseCode();

            // Any status but 200 drops the connection and fails the partition with the URL and
            // code in the message.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String message = String.format("%s URL returned a status code %s while writing a partition", httpURLConnection.getURL(), responseCode);
                httpURLConnection.disconnect();
                throw new RuntimeException(message);
            }

            // The response body holds the number of records the server accepted
            InputStream httpURLConnectionInputStream = httpURLConnection.getInputStream();
            String numberOfRecordsWrittenString = IOUtils.toString(httpURLConnectionInputStream, "UTF-8");
            // A body of "1500" adds 1500; a body that is not a number throws
            // NumberFormatException.
            numberOfRecordsWritten += Long.parseLong(numberOfRecordsWrittenString);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops the current request without finishing it, as when the partition is aborted.
     */
    public void disconnect() {
        httpURLConnection.disconnect();
    }

    @Override
    public void flush() throws IOException {
        // Pushes buffered text into the current request without ending it.
        httpOutputStreamWriter.flush();
    }

    @Override
    public void close() throws IOException {
        // Finishes only the current request and opens no new one, so the writer cannot be used
        // after closing.
        httpStreamWriterFlushAndGetResponse();
    }

    /**
     * Counts only finished requests, so it is complete only after close().
     */
    public int getTotalBytesOverall() {
        return totalBytesOverall;
    }

    public int getNumberOfRecordsWritten() {
        return numberOfRecordsWritten;
    }
}
