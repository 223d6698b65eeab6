package com.tellario.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;

/**
 * Affinity of a job to the agents that may run it: a config holding the label an agent must carry.
 */
public class SWLHAffinityUtils {

    public static final String DEFAULT_AFFINITY_LABEL = "default";

    public static Config getDefaultAsAffinityConfig() {
        return ConfigFactory.empty().withValue("label", ConfigValueFactory.fromAnyRef(DEFAULT_AFFINITY_LABEL));
    }
}
