/*
 * Reads one Spark partition of app-object rows that arrive over a websocket as CSV text chunks.
 * The constructor opens the connection with a listener that fills a queue, then sends a single
 * read request built from the data source and the URL's headers. Spark then alternates next() and
 * get(): next() takes a chunk from the queue when the current one is used up and parses it into a
 * row iterator, and get() hands out the next row of that iterator. A chunk beginning with the EOF
 * marker ends the stream for good, and close() tears the connection down.
 */
package cloud.prirolix.spark.providers.appobject.read;

import cloud.prirolix.spark.providers.appobject.CSVHelper;
import cloud.prirolix.spark.providers.appobject.ws.AppObjectRecordListener;

import com.tellario.core.model.ValidationException;
import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.ws.messaging.Models;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectDataSourceVO;
import com.tellario.spark.model.exec.ws.messaging.AppObjectReadMessage;
import com.tellario.spark.model.exec.ws.messaging.AppObjectReadVO;
import com.tellario.websocket.WebSocketClientConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.csv.CSVHeaderChecker;
import org.apache.spark.sql.catalyst.csv.CSVOptions;
import org.apache.spark.sql.catalyst.csv.UnivocityParser;
import org.apache.spark.sql.connector.read.PartitionReader;
import org.apache.spark.sql.types.StructType;

import scala.collection.Iterator;

/**
 * Holds only the rows of the most recent chunk, so memory use is bounded by one message rather
 * than the whole partition.
 */
public class AppObjectPartitionReader implements PartitionReader<InternalRow> {
    final WebSocketClientConnection webSocketClientConnection;
    /**
     * Filled by the websocket listener as messages arrive and drained by readNextChunk, one whole
     * CSV chunk per element.
     */
    private final LinkedBlockingQueue<String> webSocketMessages = new LinkedBlockingQueue<>();
    /**
     * Null before the first chunk is read and again after the EOF marker.
     */
    private Iterator<InternalRow> currentRowDataChunk;
    private InternalRow currentRowData;
    private final UnivocityParser univocityParser;
    /**
     * Null means the end has not been seen yet; false means the EOF chunk arrived and no further
     * polling happens.
     */
    private Boolean isNextAvailable = null;
    private final StructType schema;
    private final AppObjectDataSourceVO appObjectDataSourceVO;
    private final CSVOptions csvOptions;

    /**
     * Fails with ValidationException when no appInstanceId header exists; a value that is not a
     * plain number makes Long.parseLong throw NumberFormatException.
     */
    public AppObjectPartitionReader(StructType schema, AppObjectDataSourceVO appObjectDataSourceVO, WebBaseUrl webBaseUrl) {
        this.schema = schema;
        this.appObjectDataSourceVO = appObjectDataSourceVO;
        if (webBaseUrl.getHeaders() != null && webBaseUrl.getHeaders().containsKey("appInstanceId")) {
            String appInstanceIdString = webBaseUrl.getHeaders().get("appInstanceId");
            long appInstanceId = Long.parseLong(appInstanceIdString);
            AppObjectReadVO appObjectReadVO = new AppObjectReadVO(appObjectDataSourceVO, appInstanceId);

            // The same fixed header is used to open the connection and is embedded in the request
            // header, so both refer to the same route.
            Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed webSocketMessageHeaderFixed = new Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed(
                    "/read-app-object-part", "/remote-agent",
                    "/app-api");
            this.webSocketClientConnection = new WebSocketClientConnection(webBaseUrl, webSocketMessageHeaderFixed);
            // The listener is attached before the request is sent, so any reply is queued rather
            // than lost.
            this.webSocketClientConnection.open(new AppObjectRecordListener(webSocketMessages));

            // Each of the three optional headers is copied into the request's query params only
            // when present; absent ones are simply left out.
            if (webBaseUrl.getHeaders().containsKey("biTemporalProps")) {
                appObjectReadVO.getQueryParams().put("biTemporalProps", webBaseUrl.getHeaders().get("biTemporalProps"));
            }

            if (webBaseUrl.getHeaders().containsKey("timeLabel")) {
                appObjectReadVO.getQueryParams().put("timeLabel", webBaseUrl.getHeaders().get("timeLabel"));
            }

            if (webBaseUrl.getHeaders().containsKey("currentJobId")) {
                appObjectReadVO.getQueryParams().put("currentJobId", webBaseUrl.getHeaders().get("currentJobId"));
            }

            AppObjectReadMessage message = new AppObjectReadMessage();
            message.setWebSocketMessageHeader(new Models.WebSocketMessageHeader("", webBaseUrl.getJWTToken(), WebBaseUrl.DATA_TYPE_BASE_PATH, webBaseUrl.getSessionString(), "", webSocketMessageHeaderFixed));
            message.setWebSocketMessageBody(appObjectReadVO);
            webSocketClientConnection.send(message);
            // These options are shared by the parser and by every header checker built in
            // readNextChunk, so both read chunks with the same CSV settings.
            csvOptions = CSVHelper.getCsvOptions();
            this.univocityParser = new UnivocityParser(schema, csvOptions);
        } else {
            throw new ValidationException("The header for appInstanceId is missing in the WebBaseUrl");
        }
    }

    @Override
    public boolean next() throws IOException {
        // Once the EOF chunk is seen, later calls return false at once instead of waiting on an
        // empty queue.
        if (isNextAvailable != null && !isNextAvailable) {
            return false;
        }

        if (currentRowDataChunk == null) {
            return readNextChunk();
        }

        // A spent iterator means the current chunk is finished, so the next queued message is
        // fetched.
        if (!currentRowDataChunk.hasNext()) {
            return readNextChunk();
        }
        return true;
    }

    private boolean readNextChunk() {
        String chunkData;
        try {
            // Blocks up to 100 seconds for the next chunk; poll returns null on timeout.
            chunkData = webSocketMessages.poll(100, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait is wrapped unchecked because next() only declares IOException.
            throw new RuntimeException(e);
        }

        if (chunkData == null) {
            throw new RuntimeException("The websocket didn't receive the message");
        }

        // A chunk starting with a NUL character marks the end of the data
        if (chunkData.charAt(0) == AppObjectDataSourceVO.EOF) {
            isNextAvailable = false;
            currentRowDataChunk = null;
            return false;
        }

        // Each chunk is parsed as its own stream through the shared parser; the source label only
        // names this read in parser messages and includes the struct type id.
        currentRowDataChunk = UnivocityParser.parseStream(new ByteArrayInputStream(chunkData.getBytes(StandardCharsets.UTF_8)),
                this.univocityParser,
                new CSVHeaderChecker(this.schema, this.csvOptions,
                        "websocket:read:objectId:" + appObjectDataSourceVO.getStructTypeId(), false),
                this.schema
        );

        return true;
    }

    @Override
    public InternalRow get() {
        try {
            // Depends on next() having returned true first; the throwable is rethrown unchanged
            // after printing.
            return currentRowDataChunk.next();
        } catch (Throwable t) {
            System.out.println(currentRowData);
            throw t;
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the logical connection first, then shuts down and closes the underlying socket.
        webSocketClientConnection.close();
        webSocketClientConnection.getWebSocket().shutDown();
        webSocketClientConnection.getWebSocket().close();
    }
}
