/*
 * Reads the agent's settings under cittaAgent through ConfigurationManager.getAppConfig on each
 * call, so every value reflects the current thread's sectional config over the loaded application
 * config.
 */
package cloud.prirolix.spark.launcher.config;

import com.tellario.aws.configuration.ConfigurationManager;
import com.typesafe.config.Config;

/**
 * The agent's settings under cittaAgent, job-level sections included.
 */
public class SparkCoreConfigurationManager {

    public static String getOperatingTimeZone() {
        return ConfigurationManager.getAppConfig().getString("cittaAgent.operatingTimeZone");
    }

    public static String getOperatingLocale() {
        return ConfigurationManager.getAppConfig().getString("cittaAgent.operatingLocale");
    }

    public static Config getBiTemporalConfig() {
        return ConfigurationManager.getAppConfig().getConfig("cittaAgent.biTemporalProps");
    }

    /**
     * Null when no effective time label is set.
     */
    public static String getEffectiveTimeLabel() {
        Config config = ConfigurationManager.getAppConfig();
        // hasPath is false both for a missing key and for one set to null, so either case returns
        // null here instead of the exception that getString would throw.
        return config.hasPath("cittaAgent.effectiveTimeLabel") ? config.getString("cittaAgent.effectiveTimeLabel") : null;
    }

    public static boolean isLogEffectiveConfigEnabled() {
        // getBoolean throws when the key is absent, so this setting must be present in the loaded
        // config or the thread's section.
        return ConfigurationManager.getAppConfig().getBoolean("cittaAgent.logEffectiveConfig");
    }

    public static boolean showRemoteAgentConfigInEffectiveConfig() {
        return ConfigurationManager.getAppConfig().getBoolean("cittaAgent.showRemoteAgentConfigInEffectiveConfig");
    }
}
