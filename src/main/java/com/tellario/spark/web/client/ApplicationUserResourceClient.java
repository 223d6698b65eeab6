/*
 * Client for user, role and token endpoints on the orgs app base path, built on the same WebClient
 * request helpers as the other clients.
 */
package com.tellario.spark.web.client;

import com.tellario.core.model.User;
import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.identity.IdentityEnrollmentRoles;

import java.util.List;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

public class ApplicationUserResourceClient extends WebClient {

    public ApplicationUserResourceClient() {
        super(WebBaseUrl.ORGS_APP_BASE_PATH);
    }

    public ApplicationUserResourceClient(WebBaseUrl webBaseUrl) {
        super(webBaseUrl.createNewWithUpdatedBasePath(WebBaseUrl.ORGS_APP_BASE_PATH));
    }

    public List<String> getCurrentRolesUniverse(Integer entityType, Long entityId) {
        String url = "/auth/roles";

        MultivaluedMap<String, String> queryParams;
        // A null or non-positive entity type sends no query parameters. Otherwise both entityType
        // and entityId are sent, and a null entityId then throws NullPointerException when
        // unboxed.
        if(entityType == null || entityType <= 0) {
            queryParams = new MultivaluedHashMap<>();
        } else {
            queryParams = QueryParamBuilder.newBuilder().withParam("entityType", entityType.intValue()).withParam("entityId", entityId.longValue()).getQueryParams();
        }
        return getGenericUrl(url, new GenericType<List<String>>() {}, null, queryParams).getOutput();
    }



    public User getUserByName(String userName) {
        String url = "/user/{userName}";
        // The user name fills the single path segment; no query parameters are sent.
        return getUrl(url, User.class, getSinglePathParam("userName", userName), null).getOutput();
    }

    public IdentityEnrollmentRoles getRolesByEnrollment(Long userId, Long instanceId, Long consumerAppId) {
        String url = "/user/enrollment-roles";
        // This check runs only when assertions are enabled. Without them, a null userId fails at
        // the unboxing just below.
        assert userId != null;

        // userId is always sent. instanceId and consumerAppId are added only when non-null, so the
        // server sees just the filters the caller supplied.
        QueryParamBuilder queryParamBuilder = QueryParamBuilder.newBuilder().withParam("userId", userId.longValue());
        if(instanceId != null) {
            queryParamBuilder = queryParamBuilder.withParam("instanceId", instanceId.longValue());
        }
        if(consumerAppId != null) {
            queryParamBuilder = queryParamBuilder.withParam("consumerAppId", consumerAppId.longValue());
        }

        MultivaluedMap<String, String> queryParams = queryParamBuilder.getQueryParams();
        return getUrl(url, IdentityEnrollmentRoles.class, queryParams).getOutput();
    }

    public String getTsCliToken() {
        String url = "/refresh/user/ts-cli-token";
        // Plain GET with no parameters; the token comes back as the raw response string.
        return getUrl(url, String.class).getOutput();
    }

}
