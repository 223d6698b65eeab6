/*
 * Holds one websocket to the platform. open builds the URI from the base URL and the fixed header,
 * then connects with the JDK HttpClient on a private cached thread pool. Each complete text
 * message is parsed into a Models.WebSocketMessage and handed to the listener. send and close use
 * the socket that open stores, so open must run before them. ClientWebSocket exposes an abort of
 * the raw socket and the pool shutdown; the outer close touches neither.
 */
package com.tellario.websocket;

import com.tellario.core.model.SerDeHelper;
import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.ws.messaging.Models;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A websocket connection to the platform for one route: it opens at
 * {websocket URL}/s/{session}{to path}{path}, signed with the auth token, and carries JSON
 * Models.WebSocketMessage in both directions.
 */
public class WebSocketClientConnection {
    private static final Logger logger = LogManager.getLogger(WebSocketClientConnection.class);

    private final WebBaseUrl webBaseUrl;
    private final Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed webSocketMessageHeaderFixed;
    /**
     * Owned by this connection and handed to the HttpClient. Only ClientWebSocket.shutDown stops
     * it.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Set by open, and null until then.
     */
    private ClientWebSocket clientWebSocket;

    public WebSocketClientConnection(WebBaseUrl webBaseUrl, Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed webSocketMessageHeaderFixed) {
        this.webBaseUrl = webBaseUrl;
        this.webSocketMessageHeaderFixed = webSocketMessageHeaderFixed;
    }

    /**
     * Connects, and hands each message that arrives to the listener.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void open(WebSocketMessageListener<?> webSocketMessageListener) {
        // The websocket base, session path, session string, the header's to path and its path are
        // concatenated with no separators added, so each piece must carry its own slashes.
        URI uri = URI.create(webBaseUrl.getWsBaseUrl() + WebBaseUrl.SESSION_PATH + webBaseUrl.getSessionString()
                + webSocketMessageHeaderFixed.getToPath() + webSocketMessageHeaderFixed.getPath());
        WebSocket.Builder builder = HttpClient.newBuilder().executor(executorService).build().newWebSocketBuilder();
        // Each header the base URL sends with HTTP calls also goes on the handshake request.
        webBaseUrl.getHeadersToSend().forEach(builder::header);
        WebSocket webSocket = builder.buildAsync(uri, new WebSocket.Listener() {
            // Buffers fragments across onText calls. It belongs to this one listener, and the JDK
            // delivers a socket's events one at a time, so no locking is needed.
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                text.append(data);
                // A message split into fragments is parsed only when the fragment marked last
                // arrives. Earlier fragments only accumulate.
                if (last) {
                    String message = text.toString();
                    // Cleared before the message is handled, so a failure in the listener cannot
                    // leave stale text in front of the next message.
                    text.setLength(0);
                    // A RuntimeException from parsing or from the listener is logged rather than
                    // thrown, so one bad message does not stop delivery of later ones.
                    try {
                        ((WebSocketMessageListener) webSocketMessageListener).onMessage(SerDeHelper.readValue(message, Models.WebSocketMessage.class));
                    } catch (RuntimeException e) {
                        logger.error("Exception while handling a websocket message", e);
                    }
                }
                // Asks for exactly one more event. Without this request the JDK WebSocket delivers
                // nothing further.
                webSocket.request(1);
                // Returning null tells the JDK the data may be reclaimed at once.
                return null;
            }
        }).join();
        // Wraps the connected socket; send, close and getWebSocket all go through this field.
        clientWebSocket = new ClientWebSocket(webSocket);
    }

    /**
     * Synchronized so two threads do not interleave sends. join waits until the frame is sent,
     * because the JDK WebSocket rejects a new send while an earlier one is still pending.
     */
    public synchronized void send(Models.WebSocketMessage<?> webSocketMessage) {
        // The whole message goes out as a single final text frame.
        clientWebSocket.webSocket.sendText(SerDeHelper.writeValueAsString(webSocketMessage), true).join();
    }

    /**
     * Ends the connection with a normal close.
     */
    public synchronized void close() {
        // Sends the close frame only while output is open, and join waits for it to go out. The
        // input side and the thread pool are left as they are.
        if (!clientWebSocket.webSocket.isOutputClosed()) {
            clientWebSocket.webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }

    public ClientWebSocket getWebSocket() {
        return clientWebSocket;
    }

    /**
     * The open websocket and the threads that serve it.
     */
    public class ClientWebSocket {
        private final WebSocket webSocket;

        ClientWebSocket(WebSocket webSocket) {
            this.webSocket = webSocket;
        }

        /**
         * Stops the connection's thread pool from taking new tasks. This is separate from closing
         * the socket.
         */
        public void shutDown() {
            executorService.shutdown();
        }

        public void close() {
            // abort closes both directions at once, without a close handshake, unlike the outer
            // close.
            webSocket.abort();
        }
    }
}
