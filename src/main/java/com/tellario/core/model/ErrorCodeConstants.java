/*
 * Holds error code 1000, the code named for unknown errors.
 */
package com.tellario.core.model;

public class ErrorCodeConstants {
    public static final long UNKNOWN_ERROR_CODE = 1000L;
}
