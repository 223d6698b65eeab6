/*
 * Pairs an HTTP status with its body and turns a failing status into a runtime exception that
 * keeps the status code.
 */
package com.tellario.web;

/**
 * The status and body of an HTTP answer.
 */
public class CustomHttpResponse {

    private final int httpStatusCode;
    private final String responseBody;

    public CustomHttpResponse(int httpStatusCode, String responseBody) {
        this.httpStatusCode = httpStatusCode;
        this.responseBody = responseBody;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Throws an HttpResponseException when the status is not a success (400 and above).
     */
    public void forceExceptionOnServerError() {
        // Any status of 400 or above throws, which covers client errors as well as server errors.
        // A status of 399 or below returns quietly.
        if (httpStatusCode >= 400) {
            throw new HttpResponseException(httpStatusCode, responseBody);
        }
    }

    public static class HttpResponseException extends RuntimeException {

        private final int httpStatusCode;

        public HttpResponseException(int httpStatusCode, String responseBody) {
            // The message joins the status and the body, for example 404 with body "missing" gives
            // "HTTP status 404: missing".
            super("HTTP status " + httpStatusCode + ": " + responseBody);
            this.httpStatusCode = httpStatusCode;
        }

        public int getHttpStatusCode() {
            return httpStatusCode;
        }
    }
}
