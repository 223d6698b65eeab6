package com.tellario.core.model.identity;

import java.util.List;

/**
 * The roles a user holds through an enrollment: in an instance, or in a consumer app of it.
 */
public class IdentityEnrollmentRoles {

    private long userId;
    private Long instanceId;
    private Long consumerAppId;
    private List<String> roles;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Long instanceId) {
        this.instanceId = instanceId;
    }

    public Long getConsumerAppId() {
        return consumerAppId;
    }

    public void setConsumerAppId(Long consumerAppId) {
        this.consumerAppId = consumerAppId;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
