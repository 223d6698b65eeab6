package com.tellario.aws.configuration;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * The application's settings: reference.conf, overridden by application.conf and system properties,
 * with the current thread's sectional root config, such as a job's settings, on top.
 */
public class ConfigurationManager {

    private static final ThreadLocal<Config> SECTIONAL_ROOT_CONFIG = ThreadLocal.withInitial(ConfigFactory::empty);

    public static Config getAppConfig() {
        return SECTIONAL_ROOT_CONFIG.get().withFallback(ConfigFactory.load());
    }

    public static Config getSectionalRootConfig() {
        return SECTIONAL_ROOT_CONFIG.get();
    }

    public static void setSectionalRootConfig(Config sectionalRootConfig) {
        SECTIONAL_ROOT_CONFIG.set(sectionalRootConfig);
    }
}
