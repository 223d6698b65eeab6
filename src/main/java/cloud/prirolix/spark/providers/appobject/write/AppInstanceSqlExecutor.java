/*
 * Sends one app extension script over a websocket connection opened just for this call, then
 * blocks until the platform answers or 100 seconds pass. The listener moves each incoming answer
 * onto a queue that the calling thread polls, which hands the result from the websocket's thread
 * to the caller. A reported error goes to the error logger and is thrown as a ValidationException;
 * otherwise the script output goes to the agent logger. In the finally block the connection is
 * closed and its websocket shut down, whether the call succeeds or throws.
 */
package cloud.prirolix.spark.providers.appobject.write;

import com.tellario.core.model.ValidationException;
import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.ws.messaging.Models;
import com.tellario.spark.model.exec.ws.messaging.AppExtensionCustomScript;
import com.tellario.websocket.WebSocketClientConnection;
import com.tellario.websocket.WebSocketMessageListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Runs an app extension script on an app instance's database through the platform's websocket,
 * and hands what the script reported to the agent's logger, or its errors to the error logger.
 */
public class AppInstanceSqlExecutor {

    private final Consumer<String> agentLogger;
    private final BiConsumer<String, Throwable> agentErrorLogger;

    public AppInstanceSqlExecutor(Consumer<String> agentLogger, BiConsumer<String, Throwable> agentErrorLogger) {
        this.agentLogger = agentLogger;
        this.agentErrorLogger = agentErrorLogger;
    }

    public void executeAppExtensionScript(AppExtensionCustomScript appExtensionCustomScript, WebBaseUrl webBaseUrl) {
        Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed webSocketMessageHeaderFixed = new Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed(
                "/execute-app-extension-script", "/remote-agent", "/app-api");
        WebSocketClientConnection webSocketClientConnection = new WebSocketClientConnection(webBaseUrl, webSocketMessageHeaderFixed);
        LinkedBlockingQueue<AppExtensionCustomScript> answers = new LinkedBlockingQueue<>();
        // The listener is attached before the send, so an answer that comes back quickly still
        // lands on the queue.
        webSocketClientConnection.open(new WebSocketMessageListener<AppExtensionCustomScript>() {
            @Override
            public void onMessage(Models.WebSocketMessage<AppExtensionCustomScript> webSocketMessage) {
                answers.add(webSocketMessage.getWebSocketMessageBody());
            }
        });
        try {
            webSocketClientConnection.send(new Models.WebSocketMessage<>(new Models.WebSocketMessageHeader("", webBaseUrl.getJWTToken(),
                    WebBaseUrl.DATA_TYPE_BASE_PATH, webBaseUrl.getSessionString(), "", webSocketMessageHeaderFixed), appExtensionCustomScript));
            // poll returns null if nothing arrives within 100 seconds, and that becomes the
            // IllegalStateException below; only the first answer is read.
            AppExtensionCustomScript answer = answers.poll(100, TimeUnit.SECONDS);
            if (answer == null) {
                throw new IllegalStateException("The platform did not answer the app extension script");
            }
            // Errors may be null or hold an empty list, and neither counts as a failure, so both
            // checks are needed before treating the answer as an error.
            if (answer.getErrors() != null && !answer.getErrors().getErrors().isEmpty()) {
                ValidationException scriptFailure = new ValidationException(answer.getErrors());
                agentErrorLogger.accept(scriptFailure.getMessage(), scriptFailure);
                throw scriptFailure;
            }
            agentLogger.accept(answer.getScriptOutput());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            // Runs after success, timeout, script error and interruption alike.
            webSocketClientConnection.close();
            webSocketClientConnection.getWebSocket().shutDown();
        }
    }
}
