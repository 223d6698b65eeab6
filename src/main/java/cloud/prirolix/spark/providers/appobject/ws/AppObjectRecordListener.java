/*
 * Connects the websocket's message thread to a reader: each chunk's data text is added to a queue
 * shared with whoever built this listener, in the order the chunks arrive.
 */
package cloud.prirolix.spark.providers.appobject.ws;

import com.tellario.core.model.ws.messaging.Models;
import com.tellario.websocket.WebSocketMessageListener;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Puts the text of each CSV chunk of a read on the reader's queue.
 */
public class AppObjectRecordListener extends WebSocketMessageListener<Models.ChunkedWebSocketMessageBody> {

    private final LinkedBlockingQueue<String> webSocketMessages;

    public AppObjectRecordListener(LinkedBlockingQueue<String> webSocketMessages) {
        this.webSocketMessages = webSocketMessages;
    }

    @Override
    public void onMessage(Models.WebSocketMessage<Models.ChunkedWebSocketMessageBody> webSocketMessage) {
        // Only the chunk's data is kept, and the message's other fields are dropped.
        webSocketMessages.add(webSocketMessage.getWebSocketMessageBody().getData());
    }
}
