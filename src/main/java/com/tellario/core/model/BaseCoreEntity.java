package com.tellario.core.model;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigRenderOptions;

/**
 * Root of the platform's entities and value objects.
 */
public abstract class BaseCoreEntity {

    /**
     * Reads the given Config as JSON into an instance of the given class.
     */
    public static BaseCoreEntity fromConfig(Config config, Class<? extends BaseCoreEntity> clazz) {
        return SerDeHelper.readValue(config.root().render(ConfigRenderOptions.concise()), clazz);
    }
}
