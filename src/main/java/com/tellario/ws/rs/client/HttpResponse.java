package com.tellario.ws.rs.client;

import com.tellario.web.CustomHttpResponse;

/**
 * An HTTP answer with its body read as the type the call asked for; no output on a failing status.
 */
public class HttpResponse<T> extends CustomHttpResponse {

    private final T output;

    public HttpResponse(int httpStatusCode, String responseBody, T output) {
        super(httpStatusCode, responseBody);
        this.output = output;
    }

    public T getOutput() {
        return output;
    }
}
