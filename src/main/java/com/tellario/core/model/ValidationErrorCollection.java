/*
 * The list of errors a ValidationException carries. The list is null until it is set, as the
 * no-argument constructor leaves it.
 */
package com.tellario.core.model;

import java.io.Serializable;
import java.util.List;

public class ValidationErrorCollection implements Serializable {

    private List<ValidationError> errors;

    public ValidationErrorCollection() {
    }

    public ValidationErrorCollection(List<ValidationError> errors) {
        this.errors = errors;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public void setErrors(List<ValidationError> errors) {
        this.errors = errors;
    }
}
