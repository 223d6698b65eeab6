/*
 * Thin HTTP client over JAX-RS. Every getUrl, getGenericUrl and postUrl overload funnels into
 * call. call builds the target from the base URI, path templates and query parameters, adds the
 * fixed headers, and runs the request through the backoff helper. The two builders produce the
 * template and query maps that the overloads take. Each instance creates one JAX-RS Client, which
 * close frees, so instances belong in try-with-resources.
 */
package com.tellario.ws.rs.client;

import com.tellario.core.model.SerDeHelper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Calls a web API with the JAX-RS client, each call through WebClientExponentialBackOff. Bodies
 * travel as JSON through SerDeHelper; a String body is sent and a String answer read as it is.
 */
public class WebClient implements AutoCloseable {

    /**
     * One client per instance, released by close.
     */
    private final Client client = ClientBuilder.newClient();
    private final String baseUri;
    /**
     * Sent on every request. The map is used as given, so later changes to it affect later calls.
     */
    private final Map<String, String> headers;

    public WebClient(String baseUri, Map<String, String> headers) {
        this.baseUri = baseUri;
        this.headers = headers;
    }

    /**
     * Shorthand with no path templates and no query parameters.
     */
    public <T> HttpResponse<T> getUrl(String path, Class<T> responseClass) {
        return getUrl(path, responseClass, null, null);
    }

    public <T> HttpResponse<T> getUrl(String path, Class<T> responseClass, MultivaluedMap<String, String> queryParams) {
        return getUrl(path, responseClass, null, queryParams);
    }

    /**
     * GET sends no body, so no media type is passed.
     */
    public <T> HttpResponse<T> getUrl(String path, Class<T> responseClass, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {
        return call("GET", path, null, null, responseClass, templateValues, queryParams);
    }

    /**
     * getType keeps the full generic type, for example List<DataTypeDTO>, so call can deserialize
     * the list elements.
     */
    public <T> HttpResponse<T> getGenericUrl(String path, GenericType<T> responseType, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {
        return call("GET", path, null, null, responseType.getType(), templateValues, queryParams);
    }

    public <T> HttpResponse<T> postUrl(String path, Object body, Class<T> responseClass) {
        return postUrl(path, body, responseClass, null, null);
    }

    public <T> HttpResponse<T> postUrl(String path, Object body, Class<T> responseClass, Map<String, Object> templateValues) {
        return postUrl(path, body, responseClass, templateValues, null);
    }

    public <T> HttpResponse<T> postUrl(String path, Object body, Class<T> responseClass, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {
        // An object body is sent as JSON. A String body is sent as it is but is still labelled
        // application/json.
        return call("POST", path, body, MediaType.APPLICATION_JSON, responseClass, templateValues, queryParams);
    }

    /**
     * Here the caller chooses the media type, so the raw string may be of any content type.
     */
    public <T> HttpResponse<T> postUrl(String path, String data, GenericType<T> responseType, String mediaType, Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {
        return call("POST", path, data, mediaType, responseType.getType(), templateValues, queryParams);
    }

    /**
     * Returns a fresh mutable map. For example ("structTypeId", 7) gives {structTypeId=7}, which
     * resolves {structTypeId} in a path.
     */
    public static Map<String, Object> getSinglePathParam(String name, Object value) {
        return PathTemplateBuilder.newBuilder().withTemplateValue(name, value).getTemplateValues();
    }

    /**
     * Single-entry query map, for example ("page", 2) becomes page=2.
     */
    public static MultivaluedMap<String, String> getSingleQueryParam(String name, Object value) {
        return QueryParamBuilder.newBuilder().withParam(name, value).getQueryParams();
    }

    /**
     * A failing status raises CustomHttpResponse.HttpResponseException, after the retries its
     * status allows.
     */
    @SuppressWarnings("unchecked")
    private <T> HttpResponse<T> call(String httpMethod, String path, Object body, String mediaType, Type responseType,
                                     Map<String, Object> templateValues, MultivaluedMap<String, String> queryParams) {
        // path appends to the base URI, inserting a slash between them when needed.
        WebTarget target = client.target(baseUri).path(path);
        if (templateValues != null) {
            // Each {name} in the path is replaced by its value, with any slashes in the value
            // encoded.
            target = target.resolveTemplates(templateValues);
        }
        if (queryParams != null) {
            for (Map.Entry<String, List<String>> queryParam : queryParams.entrySet()) {
                // Each name gets all its values, so a name added twice becomes a repeated
                // parameter, such as id=1&id=2.
                target = target.queryParam(queryParam.getKey(), queryParam.getValue().toArray());
            }
        }
        Invocation.Builder request = target.request();
        // Adds the fixed headers to every request.
        headers.forEach(request::header);
        // The body is serialized once, outside the attempt lambda, so each attempt sends the same
        // text.
        Entity<String> entity = body == null ? null : Entity.entity(body instanceof String ? (String) body : SerDeHelper.writeValueAsString(body), mediaType);
        // This lambda is one attempt. A failing status comes back as a response rather than an
        // exception, so WebClientExponentialBackOff sees the status before anything is thrown
        // here.
        HttpResponse<T> httpResponse = WebClientExponentialBackOff.execute(target.getUri().toString(), httpMethod, () -> {
            // Try-with-resources closes each attempt's Response, even when reading the body fails.
            try (Response response = entity == null ? request.method(httpMethod) : request.method(httpMethod, entity)) {
                // The body is always read as text first, so it is available for error messages. A
                // response with no entity gives "".
                String responseBody = response.hasEntity() ? response.readEntity(String.class) : "";
                // A status of 400 or more keeps the body but no output, so an error body is never
                // parsed as the expected type.
                if (response.getStatus() >= 400) {
                    return new HttpResponse<>(response.getStatus(), responseBody, null);
                }
                // A String answer passes through untouched. Otherwise an empty body, as with a
                // 204, gives null output, and any other text is parsed as JSON into the requested
                // type.
                T output = responseType == String.class ? (T) responseBody
                        : responseBody.isEmpty() ? null : SerDeHelper.readValue(responseBody, responseType);
                return new HttpResponse<>(response.getStatus(), responseBody, output);
            }
        });
        // Throws HttpResponseException when the final response has status 400 or above, so callers
        // of getOutput never receive a failed call's null output.
        httpResponse.forceExceptionOnServerError();
        return httpResponse;
    }

    @Override
    public void close() {
        // Releases the JAX-RS client's resources; the instance should not be used afterwards.
        client.close();
    }

    public static class QueryParamBuilder {

        private final MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();

        public static QueryParamBuilder newBuilder() {
            return new QueryParamBuilder();
        }

        public QueryParamBuilder withParam(String name, Object value) {
            // add keeps earlier values for the same name, and String.valueOf turns null into the
            // text "null".
            queryParams.add(name, String.valueOf(value));
            return this;
        }

        public MultivaluedMap<String, String> getQueryParams() {
            return queryParams;
        }
    }

    public static class PathTemplateBuilder {

        private final Map<String, Object> templateValues = new HashMap<>();

        public static PathTemplateBuilder newBuilder() {
            return new PathTemplateBuilder();
        }

        public PathTemplateBuilder withTemplateValue(String name, Object value) {
            // put replaces any earlier value for the same name.
            templateValues.put(name, value);
            return this;
        }

        public Map<String, Object> getTemplateValues() {
            return templateValues;
        }
    }
}
