/*
 * One validation failure: a numeric code and its formatted message. It is Serializable and has a
 * no-argument constructor with setters, so it can be built from JSON or moved by Java
 * serialization.
 */
package com.tellario.core.model;

import java.io.Serializable;

public class ValidationError implements Serializable {

    private long errorCode;
    private String errorMessage;

    public ValidationError() {
    }

    public ValidationError(long errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
