/*
 * Checks the websocket agent listener end to end against standIn. Before each test, system
 * properties point the agent's settings at standIn's host, websocket host, session string and
 * token, the cached Config is dropped so those values are read, and the Guice-provided
 * LauncherWSConnectionSingleton opens a connection that delivers messages to a RecordingListener.
 * Each test pushes messages through standIn, then waits on the listener's future or polls the
 * answers standIn has collected. RecordingListener reports the principal, version, headers and
 * Spark master it sees while handling, or throws a preset failure to produce error answers. After
 * each test the properties are cleared and the cache dropped again.
 */
package cloud.prirolix.spark.launcher.background;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.prirolix.spark.GuiceInjectorFactory;
import cloud.prirolix.spark.filter.PythonActionFlowFilter;
import cloud.prirolix.spark.filter.core.Flow;
import cloud.prirolix.spark.launcher.LauncherWSConnectionSingleton;

import com.tellario.core.model.ErrorCodeConstants;
import com.tellario.core.model.SerDeHelper;
import com.tellario.core.model.ValidationError;
import com.tellario.core.model.ValidationErrorCollection;
import com.tellario.core.model.ValidationException;
import com.tellario.core.model.context.versioning.BaseVersion;
import com.tellario.core.model.identity.BasePrincipal;
import com.tellario.core.model.identity.CustomSWLHPrincipal;
import com.tellario.core.model.ws.messaging.Models;
import com.tellario.spark.model.exec.JobDefinition;
import com.tellario.spark.model.exec.JobVO;
import com.tellario.spark.model.exec.ws.messaging.JobExecutingMessageBody;
import com.tellario.spark.model.exec.ws.messaging.VersionedWebSocketMessageBody;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import scala.collection.JavaConverters;
import standin.StandInTest;

/**
 * An agent handler, connected to the stand-in as the launcher's websocket, receives the stand-in's
 * messages and answers over the same connection.
 */
class BackgroundWebSocketMessageListenerTest extends StandInTest {

    /**
     * connectTheAgent sets the first four entries by index, so their order matters. All six are
     * cleared after every test, including the two that only the logging test sets.
     */
    private static final List<String> AGENT_SETTINGS = List.of("cittaAgent.launcher.platform.hostName", "cittaAgent.launcher.platform.wsHostName",
            "cittaAgent.launcher.platform.sessionString", "cittaAgent.launcher.platform.authToken", "cittaAgent.logEffectiveConfig", "cittaAgent.databricks.host");

    /**
     * Records what a message ran with, or fails with the given throwable; job messages bring their
     * job definition's settings.
     */
    static class RecordingListener extends BackgroundWebSocketMessageListener<VersionedWebSocketMessageBody> {
        /**
         * Only a successful message completes this. A failing message throws before reaching it,
         * so it stays incomplete in the failure test. Tests wait on it for up to 60 seconds.
         */
        final CompletableFuture<Map<String, Object>> handled = new CompletableFuture<>();
        /**
         * When set, onMessageInternal throws it instead of recording anything. The failure test
         * replaces it between messages.
         */
        RuntimeException failure;

        /**
         * Only a JobExecutingMessageBody contributes config, namely its job definition's
         * additional props. Any other body gets an empty Config and so has no job-level settings.
         */
        @Override
        protected Config getJobLevelConfig(VersionedWebSocketMessageBody body) {
            return body instanceof JobExecutingMessageBody ? ((JobExecutingMessageBody) body).getJobVO().getJobDefinition().getAdditionalProps() : ConfigFactory.empty();
        }

        @Override
        public void onMessageInternal(VersionedWebSocketMessageBody body) {
            // This check comes first, so a failing message neither sends text nor completes
            // handled.
            if (failure != null) {
                throw failure;
            }
            // The cast requires the current principal to be a CustomSWLHPrincipal while the
            // message is handled. Otherwise a ClassCastException ends handling before anything is
            // recorded.
            CustomSWLHPrincipal principal = (CustomSWLHPrincipal) BasePrincipal.getCurrent();
            // This text comes back to standIn as an error entry with UNKNOWN_ERROR_CODE, which the
            // first test reads as "handled 100".
            printAndSendMessage("handled " + body.getRootDAGContextId());
            // "job" compares the principal's current job with this very body by reference, so it
            // is "true" only when the principal holds this message's own body. Map.of rejects null
            // values, so a null here would throw and leave handled incomplete.
            handled.complete(Map.of("headers", principal.getWebBaseUrl().getHeaders(), "zone", principal.getZoneId(),
                    "version", ((BaseVersion) principal.getProperty("dagp.user.currentversion")).getId(),
                    "job", String.valueOf(principal.getProperty("CURRENT_EXECUTING_JOB") == body), "spark", SparkSession.active().sparkContext().master()));
        }

        /**
         * Error answers are built on this body type. The failure test casts an answer to
         * ChunkedWebSocketMessageBody and reads its chunk type.
         */
        @Override
        public Models.WebSocketMessageBody getErrorBody() {
            return new Models.ChunkedWebSocketMessageBody();
        }
    }

    /**
     * JUnit creates a new test instance for each test method by default, so every test gets its
     * own listener and future.
     */
    private final RecordingListener listener = new RecordingListener();

    @BeforeEach
    void connectTheAgent() {
        System.setProperty(AGENT_SETTINGS.get(0), standIn.getHostName());
        System.setProperty(AGENT_SETTINGS.get(1), standIn.getWebSockets().getWsHostName());
        System.setProperty(AGENT_SETTINGS.get(2), standIn.getSessionString());
        // Strips the "Bearer " prefix, so "Bearer abc" becomes "abc". This relies on standIn's
        // auth token starting with that prefix.
        System.setProperty(AGENT_SETTINGS.get(3), standIn.getAuthToken().substring("Bearer ".length()));
        // Without dropping the cached configuration, the connection opened next would not see the
        // settings above.
        ConfigFactory.invalidateCaches();
        // Opens the launcher connection with this test's listener, once the settings are in place.
        GuiceInjectorFactory.getInjector().getInstance(LauncherWSConnectionSingleton.class).open(listener);
    }

    @AfterEach
    void forgetTheAgentSettings() {
        AGENT_SETTINGS.forEach(System::clearProperty);
        // Drops the cached configuration again so later tests do not pick up this test's settings.
        ConfigFactory.invalidateCaches();
    }

    private void sendToAgent(VersionedWebSocketMessageBody body) {
        // The header carries operation key "op1", which answers echo as their
        // replyToOperationsKey, along with the bare token and the session string. The other header
        // fields are null.
        standIn.getWebSockets().sendToAgents(new Models.WebSocketMessage<>(new Models.WebSocketMessageHeader("op1",
                standIn.getAuthToken().substring("Bearer ".length()), null, standIn.getSessionString(), null, null), body));
    }

    /**
     * Polls every 100 ms, at most 600 times (about 60 seconds), until standIn holds at least count
     * answers. It then returns the list as it is, even if still short, so a missing answer
     * surfaces as an index failure. The count is cumulative because earlier answers from the same
     * test stay in the list.
     */
    private List<Models.WebSocketMessage<?>> agentAnswers(int count) throws InterruptedException {
        for (int wait = 0; wait < 600 && standIn.getWebSockets().getAgentAnswers().size() < count; wait++) {
            Thread.sleep(100);
        }
        return standIn.getWebSockets().getAgentAnswers();
    }

    private static List<String> errors(Models.WebSocketMessage<?> answer) {
        // Each error becomes "code firstLine". Keeping only the first line reduces a stack trace
        // to its header, such as "java.lang.IllegalStateException: wrapped".
        return answer.getWebSocketMessageBody().getErrors().getErrors().stream()
                .map(error -> error.getErrorCode() + " " + error.getErrorMessage().lines().findFirst().orElse("")).collect(Collectors.toList());
    }

    @Test
    void versionedMessageRunsWithItsPrincipalVersionHeadersAndSparkSession() throws Exception {
        // Ids 100, 501 and 402 become the rootDAGContextId, versionTagId and versionId headers,
        // and 402 becomes the version. A plain versioned body is not a job, so "job" is "false".
        sendToAgent(new VersionedWebSocketMessageBody(100L, 501L, 402L));
        Map<String, Object> handled = listener.handled.get(60, TimeUnit.SECONDS);
        assertEquals(Map.of("rootDAGContextId", "100", "versionTagId", "501", "versionId", "402"), handled.get("headers"));
        assertEquals(ZoneId.of("UTC"), handled.get("zone"));
        assertEquals(402L, handled.get("version"));
        assertEquals("false", handled.get("job"));
        assertEquals("local[*]", handled.get("spark"));
        Models.WebSocketMessage<?> answer = agentAnswers(1).get(0);
        assertEquals("op1", answer.getWebSocketMessageHeader().getReplyToOperationsKey());
        assertEquals(List.of(ErrorCodeConstants.UNKNOWN_ERROR_CODE + " handled 100"), errors(answer));
    }

    @Test
    void jobSettingsAddBiTemporalTimeLabelAndJobHeaders() throws Exception {
        // The additional props, written in HOCON, set biTemporalProps and effectiveTimeLabel under
        // cittaAgent. They reach the headers as timeLabel "eod" and as biTemporalProps JSON in
        // URL-safe Base64.
        JobDefinition jobDefinition = new JobDefinition(5L, 6L, null, "nightly", 100L, null, null,
                "cittaAgent { biTemporalProps { asOf = \"2026-12-01\" }, effectiveTimeLabel = eod }", "jd5", 1L, false);
        // With a null versionId the resolved version is 400 rather than one taken from the
        // message, and JobVO id 77 adds the currentJobId header.
        sendToAgent(new JobExecutingMessageBody(100L, 501L, null, new JobVO(77L, jobDefinition)));
        Map<String, Object> handled = listener.handled.get(60, TimeUnit.SECONDS);
        assertEquals(Map.of("rootDAGContextId", "100", "versionTagId", "501", "currentJobId", "77", "timeLabel", "eod",
                "biTemporalProps", SerDeHelper.getBase64EncodedURLSafe("{\"asOf\":\"2026-12-01\"}")), handled.get("headers"));
        assertEquals(400L, handled.get("version"));
        assertEquals("true", handled.get("job"));
    }

    @Test
    void failuresAnswerWithTheirSummaryThenTheStackTraceInTheLastChunk() throws Exception {
        // Each validation error answers with its own code and message, followed by a summary entry
        // whose first line names the exception class and its first message.
        listener.failure = new ValidationException(new ValidationErrorCollection(List.of(new ValidationError(4010L, "bad name"), new ValidationError(4011L, "twice"))));
        sendToAgent(new VersionedWebSocketMessageBody(100L, 501L, null));
        // Waiting for each answer before changing failure keeps answers in send order. It also
        // keeps a new failure from reaching a message that is still being handled.
        agentAnswers(1);
        // A wrapped exception answers first with its cause's message, "disk full", and then with
        // the outer exception's trace.
        listener.failure = new IllegalStateException("wrapped", new IOException("disk full"));
        sendToAgent(new VersionedWebSocketMessageBody(100L, 501L, null));
        agentAnswers(2);
        // An exception with no message answers with "An unknown error occurred" before its trace.
        listener.failure = new IllegalStateException();
        sendToAgent(new VersionedWebSocketMessageBody(100L, 501L, null));

        List<Models.WebSocketMessage<?>> answers = agentAnswers(3);
        assertEquals(List.of("4010 bad name", "4011 twice", "1000 com.tellario.core.model.ValidationException: bad name"), errors(answers.get(0)));
        assertEquals(List.of("1000 disk full", "1000 java.lang.IllegalStateException: wrapped"), errors(answers.get(1)));
        assertEquals(List.of("1000 An unknown error occurred", "1000 java.lang.IllegalStateException"), errors(answers.get(2)));
        // The last entry of an answer carries the full stack trace, which shows in its "\tat "
        // frame lines.
        assertTrue(answers.get(2).getWebSocketMessageBody().getErrors().getErrors().get(1).getErrorMessage().contains("\tat "));
        // The first error answer arrives as a chunk marked EOF.
        assertEquals(Models.ChunkType.EOF, ((Models.ChunkedWebSocketMessageBody) answers.get(0).getWebSocketMessageBody()).getChunkType());
        assertEquals("op1", answers.get(2).getWebSocketMessageHeader().getReplyToOperationsKey());
    }

    @Test
    void effectiveConfigIsLoggedOnlyWhenEnabledWithoutTheRemoteAgentSection() {
        // Casting to the Log4j core Logger gives access to addAppender and setLevel. The appender
        // writes bare messages into a StringWriter.
        Logger filterLogger = (Logger) LogManager.getLogger(PythonActionFlowFilter.class);
        StringWriter log = new StringWriter();
        WriterAppender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%msg%n").build(), null, log, "capture", false, true);
        appender.start();
        filterLogger.addAppender(appender);
        // INFO lets the effective-config line through whatever level the logging configuration
        // sets.
        filterLogger.setLevel(Level.INFO);
        try {
            // The filter's name "load" is the prefix the logged line starts with. Its flow list is
            // empty.
            PythonActionFlowFilter filter = new PythonActionFlowFilter(scala.math.BigInt.apply(9), "load", JavaConverters.asScalaBuffer(List.<Flow>of()), "v1", "load.py", "repo");
            // This host value is set so the test can later check that it stays out of the logged
            // config.
            System.setProperty("cittaAgent.databricks.host", "remote.example");
            ConfigFactory.invalidateCaches();
            listener.logEffectiveConfig(filter);
            // With cittaAgent.logEffectiveConfig unset, nothing is logged.
            assertEquals("", log.toString());

            System.setProperty("cittaAgent.logEffectiveConfig", "true");
            ConfigFactory.invalidateCaches();
            listener.logEffectiveConfig(filter);
            // Once logging is enabled, the message starts with the filter name and
            // FLOW_EXECUTION_EFFECTIVE_CONFIG, includes operatingTimeZone UTC, and leaves out the
            // host set above.
            assertTrue(log.toString().startsWith("load FLOW_EXECUTION_EFFECTIVE_CONFIG: message_error={"), log.toString());
            assertTrue(log.toString().contains("\"operatingTimeZone\" : \"UTC\""));
            assertFalse(log.toString().contains("remote.example"));
        } finally {
            // Removes the appender so later logging does not write into this test's buffer.
            filterLogger.removeAppender(appender);
        }
    }
}
