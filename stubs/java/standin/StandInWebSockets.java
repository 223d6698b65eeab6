package standin;

import com.tellario.core.model.SerDeHelper;
import com.tellario.core.model.ValidationError;
import com.tellario.core.model.ValidationErrorCollection;
import com.tellario.core.model.ErrorCodeConstants;
import com.tellario.core.model.ws.messaging.Models;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.spark.model.exec.ws.messaging.AppExtensionCustomScript;
import com.tellario.spark.model.exec.ws.messaging.AppObjectReadVO;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongFunction;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in only: the platform's websocket, on 127.0.0.1. A connection opens at
 * /s/{session}{to path}{path} with the auth token; the path says what its messages ask for. Agents
 * connect at /agent-api/launcher: the stand-in sends them messages and keeps what they answer.
 */
public class StandInWebSockets extends WebSocketServer {

    private static final int CHUNK_SIZE = 2;

    private final PlatformStandIn standIn;
    private final AppObjectDatabase database;
    private final LongFunction<ApplicationGroupInstance> instanceOfAppInstance;
    private final int port;
    private final List<WebSocket> agentConnections = new CopyOnWriteArrayList<>();
    private final List<Models.WebSocketMessage<?>> agentAnswers = new CopyOnWriteArrayList<>();

    private StandInWebSockets(ServerSocketChannel channel, PlatformStandIn standIn, AppObjectDatabase database, LongFunction<ApplicationGroupInstance> instanceOfAppInstance) {
        super(channel);
        this.port = channel.socket().getLocalPort();
        this.standIn = standIn;
        this.database = database;
        this.instanceOfAppInstance = instanceOfAppInstance;
    }

    public static StandInWebSockets start(PlatformStandIn standIn, AppObjectDatabase database, LongFunction<ApplicationGroupInstance> instanceOfAppInstance) throws IOException {
        ServerSocketChannel channel = ServerSocketChannel.open();
        channel.bind(new InetSocketAddress("127.0.0.1", 0));
        StandInWebSockets webSockets = new StandInWebSockets(channel, standIn, database, instanceOfAppInstance);
        webSockets.setDaemon(true);
        webSockets.start();
        return webSockets;
    }

    public String getWsHostName() {
        return "ws://127.0.0.1:" + port;
    }

    /**
     * Sends a message to each agent connected at /agent-api/launcher. An agent's handshake can
     * complete just before onOpen registers it, so this waits up to 10 s for a first agent.
     */
    public void sendToAgents(Models.WebSocketMessage<?> message) {
        for (int wait = 0; wait < 100 && agentConnections.isEmpty(); wait++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        agentConnections.forEach(connection -> connection.send(SerDeHelper.writeValueAsString(message)));
    }

    /** The messages the agents sent, in order. */
    public List<Models.WebSocketMessage<?>> getAgentAnswers() {
        return agentAnswers;
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        if (!standIn.getAuthToken().equals(handshake.getFieldValue("Authorization"))
                || !connection.getResourceDescriptor().startsWith("/s/" + standIn.getSessionString() + "/")) {
            connection.close(1008, "not signed in");
        } else if (connection.getResourceDescriptor().endsWith("/agent-api/launcher")) {
            agentConnections.add(connection);
        }
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        Models.WebSocketMessage<?> message = SerDeHelper.readValue(text, Models.WebSocketMessage.class);
        String path = connection.getResourceDescriptor().substring(("/s/" + standIn.getSessionString()).length());
        try {
            switch (path) {
                case "/app-api/read-app-object-part":
                    AppObjectReadVO read = (AppObjectReadVO) message.getWebSocketMessageBody();
                    ApplicationGroupInstance instance = instanceOfAppInstance.apply(read.getAppInstanceId());
                    database.readCsvChunks(instance, database.struct(instance, read.getAppObjectDataSourceVO().getStructTypeId()), CHUNK_SIZE,
                            chunk -> reply(connection, message, new Models.ChunkedWebSocketMessageBody(Models.ChunkType.DATA, chunk)));
                    reply(connection, message, new Models.ChunkedWebSocketMessageBody(Models.ChunkType.EOF, "\0"));
                    break;
                case "/app-api/execute-app-extension-script":
                    AppExtensionCustomScript script = (AppExtensionCustomScript) message.getWebSocketMessageBody();
                    try {
                        script.setScriptOutput(database.executeScript(instanceOfAppInstance.apply(script.getAppInstanceId()), script.getScript(), script.getOperationId()));
                    } catch (SQLException e) {
                        script.setErrors(new ValidationErrorCollection(List.of(new ValidationError(ErrorCodeConstants.UNKNOWN_ERROR_CODE, e.getMessage()))));
                    }
                    reply(connection, message, script);
                    break;
                case "/agent-api/launcher":
                    agentAnswers.add(message);
                    break;
                default:
                    connection.close(1008, "no such path " + path);
            }
        } catch (SQLException | RuntimeException e) {
            connection.close(1011, String.valueOf(e.getMessage()));
        }
    }

    private void reply(WebSocket connection, Models.WebSocketMessage<?> message, Models.WebSocketMessageBody body) {
        Models.WebSocketMessageHeader header = message.getWebSocketMessageHeader();
        connection.send(SerDeHelper.writeValueAsString(new Models.WebSocketMessage<>(new Models.WebSocketMessageHeader("", null, header.getBasePath(),
                header.getSessionString(), header.getOperationsKey(), header.getWebSocketMessageHeaderFixed()), body)));
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        agentConnections.remove(connection);
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
    }

    @Override
    public void onStart() {
    }
}
