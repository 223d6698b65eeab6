package com.tellario.core.model.identity;

import com.tellario.core.model.Instance;
import com.tellario.core.model.context.DAGContext;
import com.tellario.core.model.ws.messaging.Models;

/**
 * Reads the current instance, root DAG context and websocket message from the current principal's
 * properties.
 */
public class BasePrincipalHelper {

    public static final String CURRENT_INSTANCE_KEY = "dagp.user.currentinstance";
    public static final String CURRENT_ROOT_DAG_CONTEXT_KEY = "dagp.user.currentrootdagcontext";
    public static final String CURRENT_WS_MESSAGE_KEY = "spark.core.current_ws_message";

    public static Instance getCurrentInstance() {
        return (Instance) BasePrincipal.getCurrent().getProperty(CURRENT_INSTANCE_KEY);
    }

    /**
     * The operations key of the websocket message the current principal handles, if any.
     */
    public static String getCurrentWSMessageOperationsKey() {
        BasePrincipal principal = BasePrincipal.getCurrent();
        Models.WebSocketMessage<?> message = principal == null ? null : (Models.WebSocketMessage<?>) principal.getProperty(CURRENT_WS_MESSAGE_KEY);
        return message == null ? null : message.getWebSocketMessageHeader().getOperationsKey();
    }

    public static DAGContext getCurrentRootDAGContext() {
        return (DAGContext) BasePrincipal.getCurrent().getProperty(CURRENT_ROOT_DAG_CONTEXT_KEY);
    }
}
