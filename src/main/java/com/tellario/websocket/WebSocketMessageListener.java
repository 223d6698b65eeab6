package com.tellario.websocket;

import com.tellario.core.model.ws.messaging.Models;

/**
 * Handles the messages that arrive on a websocket connection.
 */
public abstract class WebSocketMessageListener<T extends Models.WebSocketMessageBody> {

    public abstract void onMessage(Models.WebSocketMessage<T> webSocketMessage);
}
