package com.tellario.core.model;

/**
 * The platform instance the current user works in; its code prefixes marketplace names.
 */
public class Instance extends VersionedEntity {

    private String instanceCode;

    public Instance() {
    }

    public Instance(Long id, String instanceCode) {
        super(id);
        this.instanceCode = instanceCode;
    }

    public String getInstanceCode() {
        return instanceCode;
    }

    public void setInstanceCode(String instanceCode) {
        this.instanceCode = instanceCode;
    }
}
