package cloud.prirolix.spark.launcher;

import com.tellario.aws.configuration.ConfigurationManager;
import com.tellario.core.model.ImmutableWebBaseUrl;
import com.tellario.core.model.WebBaseUrl;
import com.typesafe.config.Config;

import java.util.Map;

/**
 * The agent's launcher.
 */
public class StreamingSparkLauncher {

    /**
     * The platform URL the agent is set up with: the settings under cittaAgent.launcher.platform.
     */
    public static WebBaseUrl getInitWebBaseUrl() {
        Config platform = ConfigurationManager.getAppConfig().getConfig("cittaAgent.launcher.platform");
        return new ImmutableWebBaseUrl(WebBaseUrl.getAuthToken(platform.getString("authToken")),
                WebBaseUrl.getOrgsBaseUri(platform.getString("hostName"), platform.getString("sessionString")),
                platform.getString("wsHostName"), Map.of(), Map.of());
    }
}
