/*
 * Loads string-resources.properties from the classpath once, when the class initializes, and looks
 * texts up by key; a missing key gives null. ErrorCodes also uses load for its own file.
 */
package com.tellario.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Texts of the model, read from string-resources.properties.
 */
public class StringResources {

    private static final Properties STRINGS = load("/string-resources.properties");

    public static String getString(String key) {
        return STRINGS.getProperty(key);
    }

    static Properties load(String resource) {
        Properties properties = new Properties();
        try (InputStream inputStream = StringResources.class.getResourceAsStream(resource)) {
            // Reads as UTF-8 rather than the ISO-8859-1 that Properties.load with a stream
            // assumes. A missing resource gives a null stream, and then the class fails to
            // initialize.
            properties.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
