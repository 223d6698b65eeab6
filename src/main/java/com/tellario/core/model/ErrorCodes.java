/*
 * Turns an error code and parameters into a ValidationError by formatting that code's pattern from
 * error-codes.properties with MessageFormat, and can wrap one such error in a ValidationException.
 */
package com.tellario.core.model;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

/**
 * Builds validation errors from their codes; each code's message pattern is in error-codes.properties.
 */
public class ErrorCodes {

    private static final Properties MESSAGES = StringResources.load("/error-codes.properties");

    public static ValidationError getError(long errorCode, Object... params) {
        // For the pattern Field {0} is missing with param name, the message reads Field name is
        // missing. A code with no pattern gives null, which MessageFormat.format rejects.
        return new ValidationError(errorCode, MessageFormat.format(MESSAGES.getProperty(String.valueOf(errorCode)), params));
    }

    public static ValidationException prepareException(long errorCode, Object... params) {
        return new ValidationException(new ValidationErrorCollection(List.of(getError(errorCode, params))));
    }
}
