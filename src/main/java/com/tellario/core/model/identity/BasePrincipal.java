package com.tellario.core.model.identity;

import com.tellario.core.model.WebBaseUrl;


/**
 * The principal the current thread works for, with its tenant and the properties set for the
 * operation in progress.
 */
public class BasePrincipal {

    private static final ThreadLocal<BasePrincipal> CURRENT = new ThreadLocal<>();

    private final Long tenantId;
    private final MapPrincipalCustomProperties properties;

    public BasePrincipal(Long tenantId) {
        this(tenantId, new MapPrincipalCustomProperties());
    }

    public BasePrincipal(Long tenantId, MapPrincipalCustomProperties properties) {
        this.tenantId = tenantId;
        this.properties = properties;
    }

    public static BasePrincipal getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrentPrincipal(BasePrincipal principal) {
        CURRENT.set(principal);
    }

    public static void removeCurrentPrincipal() {
        CURRENT.remove();
    }

    public Long getTenantId() {
        return tenantId;
    }

    /**
     * The platform URL this principal calls, kept in the property "zsaws.webBaseUrl".
     */
    public WebBaseUrl getWebBaseUrl() {
        return (WebBaseUrl) getProperty("zsaws.webBaseUrl");
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
