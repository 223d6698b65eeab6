/*
 * Web client that lists the root DAG contexts from the context app API.
 */
package com.tellario.spark.web.client;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.context.DAGContext;

import java.util.List;

import javax.ws.rs.core.GenericType;

public class DAGContextClient extends WebClient {

    public DAGContextClient() {
        // Builds on the current principal's base URL, so a current principal must exist when the
        // client is constructed.
        super(WebBaseUrl.CONTEXT_APP_BASE_PATH);
    }

    /**
     * The root DAG contexts, one for each application group.
     */
    public List<DAGContext> getApplicationGroups() {
        String url = "/dag-context/app-groups";
        // The anonymous GenericType keeps the List element type for deserialization. No path or
        // query parameters are sent.
        return getGenericUrl(url, new GenericType<List<DAGContext>>() {}, null, null).getOutput();
    }
}
