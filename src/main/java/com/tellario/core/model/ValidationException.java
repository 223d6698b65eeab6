/*
 * Carries validation failures as an unchecked exception. The single-message constructor wraps its
 * text in one error with the unknown-error code, and both constructors keep the collection for
 * getErrors.
 */
package com.tellario.core.model;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Carries one or more validation errors; its message is their messages, one a line.
 */
public class ValidationException extends RuntimeException {

    private final ValidationErrorCollection errors;

    public ValidationException(String message) {
        this(new ValidationErrorCollection(List.of(new ValidationError(ErrorCodeConstants.UNKNOWN_ERROR_CODE, message))));
    }

    public ValidationException(ValidationErrorCollection errors) {
        // Two errors with messages "a" and "b" give the message "a\nb".
        super(errors.getErrors().stream().map(ValidationError::getErrorMessage).collect(Collectors.joining("\n")));
        this.errors = errors;
    }

    public ValidationErrorCollection getErrors() {
        return errors;
    }
}
