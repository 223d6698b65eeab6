package cloud.prirolix.spark.launcher;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.identity.BasePrincipalHelper;
import com.tellario.core.model.ws.messaging.Models;
import com.tellario.util.RandomString;
import com.tellario.websocket.WebSocketClientConnection;
import com.tellario.websocket.WebSocketMessageListener;
import com.google.inject.Singleton;

/**
 * The agent's one websocket connection to the platform, at the launcher's init URL: the messages
 * for the agent arrive on it, and the agent's answers leave on it.
 */
@Singleton
public class LauncherWSConnectionSingleton {

    public static final Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed LAUNCHER_HEADER_FIXED =
            new Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed("/launcher", "/remote-agent", "/agent-api");

    private WebSocketClientConnection webSocketClientConnection;

    /**
     * Connects, handing the messages for the agent to the listener.
     */
    public synchronized void open(WebSocketMessageListener<?> webSocketMessageListener) {
        webSocketClientConnection = new WebSocketClientConnection(StreamingSparkLauncher.getInitWebBaseUrl(), LAUNCHER_HEADER_FIXED);
        webSocketClientConnection.open(webSocketMessageListener);
    }

    /**
     * Sends the body as the answer to the message this thread handles.
     */
    public <U extends Models.WebSocketMessageBody> void send(U body) {
        WebBaseUrl initWebBaseUrl = StreamingSparkLauncher.getInitWebBaseUrl();
        webSocketClientConnection.send(new Models.WebSocketMessage<>(new Models.WebSocketMessageHeader(RandomString.getRandomCode(),
                initWebBaseUrl.getJWTToken(), null, initWebBaseUrl.getSessionString(), BasePrincipalHelper.getCurrentWSMessageOperationsKey(),
                LAUNCHER_HEADER_FIXED), body));
    }
}
