/*
 * Client for application-group administration on the data-type service. It creates groups and
 * preview instances, reads current instances, and upgrades, edits or acknowledges them. Each call
 * maps to one REST path, with ids sent through path templates or query parameters.
 * getApplicationGroupInstanceById builds on getAllApplicationGroupInstances: it fetches every
 * current instance without filters and searches the list locally.
 */
package com.tellario.spark.web.client;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.context.DAGContext;
import com.tellario.spark.model.context.versioning.Version;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.spark.model.datatype.ApplicationGroupInstanceUpgradeVO;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MultivaluedMap;

public class ApplicationGroupInstanceClient extends WebClient {
    public ApplicationGroupInstanceClient() {
        // The no-argument form turns the proxy setting on.
        this(true);
    }
    public ApplicationGroupInstanceClient(boolean useProxy) {
        super(WebBaseUrl.DATA_TYPE_BASE_PATH, useProxy);
    }
    public ApplicationGroupInstanceClient(WebBaseUrl webBaseUrl) {
        super(webBaseUrl.createNewWithUpdatedBasePath(WebBaseUrl.DATA_TYPE_BASE_PATH));
    }

    public long createPreviewInstanceForDevEnvironment(Long dagContextId, Long versionTagId) {
        String path = "/application-instance/preview-ag-instance/{dagContextId}/{versionTagId}";
        // Both ids are filled into the path template. The empty string is the post body, so all
        // input travels in the path.
        Map<String, Object> templateValues = PathTemplateBuilder.newBuilder().withTemplateValue("dagContextId", dagContextId).withTemplateValue("versionTagId", versionTagId).getTemplateValues();
        return postUrl(path, "", Long.class, templateValues).getOutput();
    }

    public ApplicationGroupInstance getCurrentApplicationGroupInstance(Long rootDAGContextId) {
        String url = "/application-group-admin/ag-instance";
        // rootDAGContextId is unboxed here, so null throws NullPointerException before any
        // request.
        return getUrl(url, ApplicationGroupInstance.class, getSingleQueryParam("rootDAGContextId", rootDAGContextId.longValue())).getOutput();
    }

    public List<ApplicationGroupInstance> getAllApplicationGroupInstances(Long rootDAGContextId, Long agiId) {
        String url = "/application-group-admin/ag-instance/all-current";

        // Each filter is added only when it is non-null. Passing two nulls requests all current
        // instances with no filter.
        QueryParamBuilder queryParamBuilder = QueryParamBuilder.newBuilder();
        if(rootDAGContextId != null ) {
            queryParamBuilder.withParam("rootDAGContextId" , rootDAGContextId.longValue());
        }
        if(agiId != null ) {
            queryParamBuilder.withParam("agiId" , agiId.longValue());
        }
        MultivaluedMap<String, String> queryParams = queryParamBuilder.getQueryParams();

        // The anonymous GenericType subclass keeps the List element type at runtime, so the JSON
        // array is read as ApplicationGroupInstance objects.
        return getGenericUrl(url, new GenericType<List<ApplicationGroupInstance>>() {}, null, queryParams).getOutput();
    }

    public ApplicationGroupInstance getApplicationGroupInstanceById(long applicationGroupInstanceId) {
        // Compares ids as primitive longs and keeps the first match. The cost is one full listing
        // per lookup.
        Optional<ApplicationGroupInstance> filteredData = getAllApplicationGroupInstances(null, null).stream().filter(app -> app.getId().longValue() == applicationGroupInstanceId).findFirst();
        // Returns null, not an empty Optional, when no instance has the requested id.
        if (filteredData != null && filteredData.isPresent()) {
            return filteredData.get();
        }
        return null;
    }

    public int upgradeApplicationGroupInstance(ApplicationGroupInstanceUpgradeVO applicationGroupInstanceUpgradeVO) {
        String url = "/application-group-admin/upgrade-ag-instance";
        // Sends no path values; the value object carries the whole upgrade request.
        return postUrl(url, applicationGroupInstanceUpgradeVO, Integer.class, null).getOutput();
    }

    public int updateApplicationGroupInstance(ApplicationGroupInstance applicationGroupInstance, Boolean updateVersionTag) {
        String url = "/application-group-admin/ag-instance/edit";
        // The updateVersionTag flag goes as a query parameter, and the edited instance is the
        // body.
        MultivaluedMap<String, String> queryParams = QueryParamBuilder.newBuilder().withParam("updateVersionTag", updateVersionTag).getQueryParams();
        return postUrl(url, applicationGroupInstance, Integer.class, null, queryParams).getOutput();
    }

    public long createApplicationGroup(DAGContext dagContext) {
        String url = "/application-group-admin/app-group";
        return postUrl(url, dagContext, Long.class).getOutput();
    }


    public long createApplicationGroupPreviewInstanceForDevEnvironment(Version trunkVersion) {
        String url = "/application-group-admin/app-group-create-preview-instance";
        return postUrl(url, trunkVersion, Long.class).getOutput();
    }

    public int acknowledgeApplicationGroupInstanceUpgrade(ApplicationGroupInstance applicationGroupInstanceHandlerToBeUpgraded) {
        String url = "/application-group-admin/ack-ag-instance-upgrade";
        return postUrl(url, applicationGroupInstanceHandlerToBeUpgraded, Integer.class).getOutput();
    }
}
