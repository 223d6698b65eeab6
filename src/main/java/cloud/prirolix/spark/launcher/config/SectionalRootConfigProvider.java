package cloud.prirolix.spark.launcher.config;

import com.tellario.aws.configuration.ConfigurationManager;
import com.typesafe.config.Config;

/**
 * Puts a section of settings, such as a job's, over the application's settings on this thread
 * until closed.
 */
public class SectionalRootConfigProvider implements AutoCloseable {

    private final Config previousSectionalRootConfig = ConfigurationManager.getSectionalRootConfig();

    public SectionalRootConfigProvider(Config sectionalRootConfig) {
        ConfigurationManager.setSectionalRootConfig(sectionalRootConfig.withFallback(previousSectionalRootConfig));
    }

    @Override
    public void close() {
        ConfigurationManager.setSectionalRootConfig(previousSectionalRootConfig);
    }
}
