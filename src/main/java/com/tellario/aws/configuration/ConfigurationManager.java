package com.tellario.aws.configuration;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * The application's settings: reference.conf, overridden by application.conf and system properties.
 */
public class ConfigurationManager {

    public static Config getAppConfig() {
        return ConfigFactory.load();
    }
}
