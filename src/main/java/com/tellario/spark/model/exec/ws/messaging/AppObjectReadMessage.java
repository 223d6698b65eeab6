/*
 * Websocket message typed to carry an AppObjectReadVO body. It adds no members of its own.
 */
package com.tellario.spark.model.exec.ws.messaging;

import com.tellario.core.model.ws.messaging.Models;

public class AppObjectReadMessage extends Models.WebSocketMessage<AppObjectReadVO> {
}
