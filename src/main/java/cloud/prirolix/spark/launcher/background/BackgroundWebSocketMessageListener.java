/*
 * Runs each incoming WebSocket message for the background launcher. It builds a per-message
 * principal from the header's access token and the configured time zone and locale, and records
 * the message, the agent execution type and any executing job as principal properties. It then
 * runs the subclass handler inside a job-level config scope and a Spark session. Versioned bodies
 * also get a header-enriched base URL, the user's current version and a fresh filter resolution
 * key before the handler runs. Any throwable becomes the subclass's error body, sent over the
 * shared launcher connection, and the session and principal are cleared afterwards.
 */
package cloud.prirolix.spark.launcher.background;

import cloud.prirolix.spark.GuiceInjectorFactory;
import cloud.prirolix.spark.SparkSessionLocator;
import cloud.prirolix.spark.SparkSessionWrapper;
import cloud.prirolix.spark.filter.core.Filter;
import cloud.prirolix.spark.launcher.LauncherWSConnectionSingleton;
import cloud.prirolix.spark.launcher.StreamingSparkLauncher;
import cloud.prirolix.spark.launcher.config.SectionalRootConfigProvider;
import cloud.prirolix.spark.launcher.config.SparkCoreConfigurationManager;
import cloud.prirolix.spark.persistence.filter.CurrentFilterService;

import com.tellario.aws.configuration.ConfigurationManager;
import com.tellario.core.model.ErrorCodeConstants;
import com.tellario.core.model.ErrorCodes;
import com.tellario.core.model.SerDeHelper;
import com.tellario.core.model.SparkWebVersionedBaseUrl;
import com.tellario.core.model.ValidationError;
import com.tellario.core.model.ValidationErrorCollection;
import com.tellario.core.model.ValidationException;
import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.context.versioning.BaseVersion;
import com.tellario.core.model.identity.AppExecutionContextType;
import com.tellario.core.model.identity.BasePrincipal;
import com.tellario.core.model.identity.BasePrincipalHelper;
import com.tellario.core.model.identity.CustomSWLHPrincipal;
import com.tellario.core.model.ws.messaging.Models;
import com.tellario.spark.model.exec.FilterProgressStatus;
import com.tellario.spark.model.exec.ws.messaging.JobExecutingMessageBody;
import com.tellario.spark.model.exec.ws.messaging.VersionedWebSocketMessageBody;
import com.tellario.spark.web.client.ContextApplicationUserResourceClient;
import com.tellario.util.ExceptionUtil;
import com.tellario.util.RandomString;
import com.tellario.websocket.WebSocketMessageListener;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigRenderOptions;

import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scala.collection.JavaConverters;

/**
 * Base for background message handlers: subclasses implement onMessageInternal and getErrorBody,
 * and may override getJobLevelConfig to scope configuration to one job. Everything they send goes
 * through the injected launcher connection.
 */
public abstract class BackgroundWebSocketMessageListener<T extends Models.WebSocketMessageBody>
        extends WebSocketMessageListener<T> {
    private static final Logger logger = LogManager.getLogger(BackgroundWebSocketMessageListener.class);
    /**
     * Resolved from the Guice injector when the listener is constructed, so the injector must be
     * ready before any subclass is instantiated.
     */
    private final LauncherWSConnectionSingleton webSocketConnectionSingleton = GuiceInjectorFactory.getInjector()
            .getInstance(LauncherWSConnectionSingleton.class);

    @Override
    public void onMessage(Models.WebSocketMessage<T> webSocketMessage) {
        try {
            // The URL carries the token refreshed from this message's header and, for versioned
            // bodies, its version identifiers. The principal below is built on this URL, not on
            // the header-enriched one created later.
            WebBaseUrl currentWebBaseUrl = getWebBaseUrl(webSocketMessage);
            TimeZone operatingTimeZone = TimeZone.getTimeZone(
                    SparkCoreConfigurationManager.getOperatingTimeZone());
            Locale operatingLocale = Locale.forLanguageTag(SparkCoreConfigurationManager.getOperatingLocale());
            CustomSWLHPrincipal currentPrincipal = new CustomSWLHPrincipal(currentWebBaseUrl,
                                                                           operatingTimeZone.toZoneId(),
                                                                           operatingLocale);
            // The principal is installed before the job config is read and before properties are
            // set, so that work runs against this message's identity.
            BasePrincipal.setCurrentPrincipal(currentPrincipal);
            T webSocketMessageBody = webSocketMessage.getWebSocketMessageBody();
            Config jobLevelConfig = getJobLevelConfig(webSocketMessageBody);
            BasePrincipal basePrincipal = BasePrincipal.getCurrent();
            basePrincipal.setProperty("spark.core.current_ws_message", webSocketMessage);
            basePrincipal.setProperty("CURRENT_EXECUTION_WEB_OR_AGENT_KEY", AppExecutionContextType.AGENT);
            if (webSocketMessageBody instanceof JobExecutingMessageBody) {
                JobExecutingMessageBody jobExecutingMessageBody = (JobExecutingMessageBody) webSocketMessageBody;
                basePrincipal.setProperty("CURRENT_EXECUTING_JOB", jobExecutingMessageBody);
            }
            // The provider is closed when the handler returns or throws, before the outer catch
            // runs, so error handling no longer sees the job-level config.
            try (SectionalRootConfigProvider sectionalRootConfigProvider = new SectionalRootConfigProvider(
                    jobLevelConfig)) {
                if (webSocketMessageBody instanceof VersionedWebSocketMessageBody) {
                    Config biTemporalProps = SparkCoreConfigurationManager.getBiTemporalConfig();
                    String currentEffectiveTimeLabel = SparkCoreConfigurationManager.getEffectiveTimeLabel();
                    // Headers are rebuilt only when there is something to add. Otherwise the URL
                    // from getWebBaseUrl, which is already versioned for these bodies, is used
                    // unchanged and no zsaws.webBaseUrl property is set.
                    if (!biTemporalProps.isEmpty() || currentEffectiveTimeLabel != null) {
                        // Case-insensitive ordering means the puts below replace an existing
                        // header that differs only in case. For example, an incoming "TimeLabel"
                        // is overwritten by "timeLabel".
                        TreeMap<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        headers.putAll(currentWebBaseUrl.getHeaders());
                        if (!biTemporalProps.isEmpty()) {
                            // The bi-temporal config is turned into JSON and then into URL-safe
                            // Base64 so it can travel as a single header value.
                            headers.put("biTemporalProps",
                                    SerDeHelper.getBase64EncodedURLSafe(
                                                                        SerDeHelper.convertConfToJsonFormat(
                                                                         biTemporalProps)));
                        }
                        if (currentEffectiveTimeLabel != null) {
                            headers.put("timeLabel", currentEffectiveTimeLabel);
                        }
                        if (webSocketMessageBody instanceof JobExecutingMessageBody) {
                            JobExecutingMessageBody jobExecutingMessageBody =
                                    (JobExecutingMessageBody) webSocketMessageBody;
                            if (jobExecutingMessageBody.getJobVO() != null) {
                                // Only set when the job value object is present; a
                                // JobExecutingMessageBody without one sends no currentJobId
                                // header.
                                headers.put("currentJobId", String.valueOf(
                                        jobExecutingMessageBody.getJobVO().getJobId()));
                            }
                        }
                        // Token, base URLs and cookies are carried over from the refreshed URL,
                        // while the version identifiers are re-read from the body. The result
                        // replaces currentWebBaseUrl, so the version client below sends these
                        // headers.
                        currentWebBaseUrl = new SparkWebVersionedBaseUrl(currentWebBaseUrl.getAuthToken(),
                                                                         currentWebBaseUrl.getBaseUrl(),
                                                                         currentWebBaseUrl.getWsBaseUrl(),
                                                                         headers,
                                                                         currentWebBaseUrl.getCookies(),
                                                                         ((VersionedWebSocketMessageBody) webSocketMessageBody).getRootDAGContextId(),
                                                                         ((VersionedWebSocketMessageBody) webSocketMessageBody).getVersionTagId(),
                                                                         ((VersionedWebSocketMessageBody) webSocketMessageBody).getVersionId());
                        basePrincipal.setProperty("zsaws.webBaseUrl", currentWebBaseUrl);
                    }
                    ContextApplicationUserResourceClient applicationUserResourceClient =
                            new ContextApplicationUserResourceClient(currentWebBaseUrl);
                    BaseVersion currentVersion = applicationUserResourceClient.getCurrentVersion();
                    basePrincipal.setProperty("dagp.user.currentversion", currentVersion);
                    // A new random key is drawn for every versioned message, so filter resolution
                    // is not shared between messages.
                    basePrincipal.setProperty("spark.core.current_filter_resolution_key", RandomString.getRandomCode());
                    CurrentFilterService.initAndGetForCurrentWSOperation();
                }
                // The Spark session is created or fetched before the handler runs, and the wrapper
                // is closed once the handler finishes or throws.
                try (SparkSessionWrapper sparkSessionWrapper = new SparkSessionWrapper()) {
                    SparkSessionLocator.createOrGetCurrentSparkSession();
                    onMessageInternal(webSocketMessage);
                }
            }
        } catch (Throwable throwable) {
            Models.WebSocketMessageBody errorBody = getErrorBody();
            // A chunked error body is marked EOF before sending, so the receiver treats it as the
            // last chunk.
            if (errorBody instanceof Models.ChunkedWebSocketMessageBody) {
                // no more chunks will be sent for this message once the error body goes out
                ((Models.ChunkedWebSocketMessageBody) errorBody).setChunkType(Models.ChunkType.EOF);
            }
            List<ValidationError> validationErrorList;
            // Branch order matters. A reflective failure reports its target's message. A blank
            // message yields the generic unknown error even for a ValidationException, so its own
            // error list is dropped. A RuntimeException with a cause reports the cause's message:
            // for example, a RuntimeException wrapping an IOException("disk full") yields one
            // error reading "disk full".
            if (throwable instanceof InvocationTargetException) {
                Throwable targetException = ((InvocationTargetException) throwable).getTargetException();
                validationErrorList = Collections.singletonList(new ValidationError(ErrorCodeConstants.UNKNOWN_ERROR_CODE,
                                                                                    targetException.getLocalizedMessage()));
            } else if (StringUtils.isBlank(throwable.getLocalizedMessage())) {
                validationErrorList = Collections.singletonList(ErrorCodes.getError(ErrorCodeConstants.UNKNOWN_ERROR_CODE));
            } else if (throwable instanceof ValidationException) {
                validationErrorList = ((ValidationException) throwable).getErrors().getErrors();
            } else if (throwable instanceof RuntimeException && throwable.getCause() != null) {
                validationErrorList = Collections.singletonList(new ValidationError(ErrorCodeConstants.UNKNOWN_ERROR_CODE,
                                                                                    throwable.getCause().getLocalizedMessage()));
            } else {
                validationErrorList = Collections.singletonList(new ValidationError(ErrorCodeConstants.UNKNOWN_ERROR_CODE,
                                                                                    throwable.getLocalizedMessage()));
            }
            // The full stack trace is always appended as the final entry. A ValidationException
            // with an empty error list therefore produces a collection holding only the trace.
            ValidationError validationErrorExceptionStackTrace = new ValidationError(ErrorCodeConstants.UNKNOWN_ERROR_CODE,
                                                                                     ExceptionUtil.getStackTraceAsString(
                                                                                             throwable));
            List<ValidationError> allValidationErrorsIncludingStacktrace =
                    Stream.concat(validationErrorList.stream(), Stream.of(validationErrorExceptionStackTrace))
                            .collect(Collectors.toUnmodifiableList());
            errorBody.setErrors(new ValidationErrorCollection(allValidationErrorsIncludingStacktrace));
            send(errorBody);
            // Logging happens after sending but before the finally block, so the operations key
            // can still be read from the current principal.
            logger.error("Exception while trying to process a message with operations key: " +
                                 BasePrincipalHelper.getCurrentWSMessageOperationsKey(), throwable);
        } finally {
            // This runs after both success and failure, so the next message does not inherit a
            // leftover Spark session or principal.
            SparkSessionLocator.clearCurrentSession();
            BasePrincipal.removeCurrentPrincipal();
        }
    }

    /**
     * Defaults to an empty config, which gives the sectional provider no job-specific overrides.
     */
    protected Config getJobLevelConfig(T webSocketMessageBody) {
        return ConfigFactory.empty();
    }

    /**
     * Derives the auth token from the header's access token and clones the launcher's initial URL
     * with that token and the header's session string. Only versioned bodies are wrapped with the
     * root DAG context, version tag and version ids.
     */
    private WebBaseUrl getWebBaseUrl(Models.WebSocketMessage<T> webSocketMessage) {
        Models.WebSocketMessageHeader webSocketMessageHeader = webSocketMessage.getWebSocketMessageHeader();
        String accessToken = webSocketMessageHeader.getAccessToken();
        String authToken = WebBaseUrl.getAuthToken(accessToken);
        WebBaseUrl initWebBaseUrl = StreamingSparkLauncher.getInitWebBaseUrl();
        WebBaseUrl currentWebBaseUrl = initWebBaseUrl.createNewWithRefreshedToken(authToken,
                                                                                 webSocketMessageHeader.getSessionString());
        if (!(webSocketMessage.getWebSocketMessageBody() instanceof VersionedWebSocketMessageBody)) {
            return currentWebBaseUrl;
        }
        VersionedWebSocketMessageBody versionedWebSocketMessageBody = (VersionedWebSocketMessageBody) webSocketMessage.getWebSocketMessageBody();
        return new SparkWebVersionedBaseUrl(currentWebBaseUrl,
                                            versionedWebSocketMessageBody.getRootDAGContextId(),
                                            versionedWebSocketMessageBody.getVersionTagId(),
                                            versionedWebSocketMessageBody.getVersionId());
    }

    /**
     * Shared by the error path and by subclasses; every outgoing body uses the one launcher
     * connection.
     */
    protected <U extends Models.WebSocketMessageBody> void send(U body) {
        webSocketConnectionSingleton.send(body);
    }


    /**
     * Unwraps the body by default; a subclass can override this to use the header as well.
     */
    public void onMessageInternal(Models.WebSocketMessage<T> webSocketMessage) {
        onMessageInternal(webSocketMessage.getWebSocketMessageBody());
    }

    public abstract void onMessageInternal(T webSocketMessageBody);

    public abstract Models.WebSocketMessageBody getErrorBody();

    /**
     * Prints the text to standard output and also sends it as the single unknown-code error entry
     * of a fresh error body. Unlike the failure path, this does not mark a chunked body as EOF, so
     * further chunks may follow.
     */
    protected void printAndSendMessage(String startMessage) {
        System.out.println(startMessage);
        Models.WebSocketMessageBody errorBodyStart = getErrorBody();
        errorBodyStart.setErrors(new ValidationErrorCollection(
                Collections.singletonList(new ValidationError(ErrorCodeConstants.UNKNOWN_ERROR_CODE,
                        startMessage))));
        send(errorBodyStart);
    }

    /**
     * Default ignores cancellation; subclasses override it to stop their own work.
     */
    public void onCancel(Models.WebSocketMessage webSocketMessage) {
    }

    /**
     * Does nothing unless effective-config logging is enabled. The application config is stripped
     * of server sections, the agent type, Python module settings and configuration variables, and
     * the Databricks section is removed unless showing it is enabled. The remainder is rendered as
     * concise, formatted JSON.
     */
    public void logEffectiveConfig(Filter filterBeingOperatedOn) {
        if (SparkCoreConfigurationManager.isLogEffectiveConfigEnabled()) {
            Config config = ConfigurationManager.getAppConfig().withoutPath("appInstancesServerConfig")
                    .withoutPath("appServerConfig").withoutPath("cittaAgent.swlhType")
                    .withoutPath("cittaAgent.launcher.sparkPythonModules").withoutPath("configurationVariable");
            if (!SparkCoreConfigurationManager.showRemoteAgentConfigInEffectiveConfig()) {
                config = config.withoutPath("cittaAgent.databricks");
            }
            ConfigObject rootConfig = config.root();
            String effectiveConfig = rootConfig.render(ConfigRenderOptions.concise().setFormatted(true));
            AbstractMap.SimpleEntry<String, Object> messageAdditionalDetail =
                    new AbstractMap.SimpleEntry<>("message_error",
                                                  effectiveConfig);
            // The rendered config is attached under the "message_error" key. The Java list is
            // converted to a Scala buffer because logProgress takes a Scala collection.
            filterBeingOperatedOn.logProgress(FilterProgressStatus.FLOW_EXECUTION_EFFECTIVE_CONFIG,
                                              JavaConverters.asScalaBuffer(List.of(messageAdditionalDetail)));
        }
    }
}
