/*
 * Wraps one shared Jackson ObjectMapper for JSON and adds Base64 and Typesafe Config conversions.
 * Each Jackson read and write turns the checked JsonProcessingException into an
 * IllegalArgumentException, so callers handle no checked exceptions.
 */
package com.tellario.core.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigSyntax;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The one JSON mapper: unknown properties are ignored and java.time values travel as ISO text.
 */
public class SerDeHelper {

    /**
     * JavaTimeModule, together with WRITE_DATES_AS_TIMESTAMPS disabled, writes java.time values as
     * ISO strings, not numbers. With unknown properties ignored, JSON with extra fields still maps
     * onto a class. The mapper is configured once here and then only used, which Jackson supports
     * across threads.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public static String writeValueAsString(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads a generic type, such as a List of entities, given as a reflected Type.
     */
    public static <T> T readValue(String json, Type type) {
        try {
            // constructType keeps generic arguments, so a ParameterizedType for List of Entity
            // gives a list of Entity objects rather than of maps.
            return OBJECT_MAPPER.readValue(json, OBJECT_MAPPER.getTypeFactory().constructType(type));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads Base64-encoded JSON, such as a TOKEN.
     */
    public static <T> T fromBase64Encoded(String base64EncodedJson, Class<T> clazz) {
        // Decodes with the basic Base64 alphabet, while getBase64EncodedURLSafe encodes with the
        // URL-safe one; the two differ in two characters, so output of that method may not decode
        // here.
        return readValue(new String(Base64.getDecoder().decode(base64EncodedJson), StandardCharsets.UTF_8), clazz);
    }

    public static String getBase64EncodedURLSafe(String text) {
        return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String convertConfToJsonFormat(Config config) {
        // Concise rendering drops comments and whitespace, giving one-line JSON.
        return config.root().render(ConfigRenderOptions.concise());
    }

    public static Config convertJsonToConfig(String json) {
        // JSON syntax is forced, so HOCON input such as unquoted keys or substitutions is
        // rejected.
        return ConfigFactory.parseString(json, ConfigParseOptions.defaults().setSyntax(ConfigSyntax.JSON));
    }

    public static <T> T readValue(String json, Class<T> clazz) {
        try {
            return OBJECT_MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
