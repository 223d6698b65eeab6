package com.tellario.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An entity that keeps its entity code across versions and is marked deleted rather than removed.
 */
public class VersionedEntity extends Entity {

    private String entityCode;
    private boolean isDeleted;

    public VersionedEntity() {
    }

    public VersionedEntity(Long id) {
        super(id);
    }

    public VersionedEntity(Long id, String entityCode) {
        super(id);
        this.entityCode = entityCode;
    }

    public VersionedEntity(Long id, String entityCode, boolean isDeleted) {
        this(id, entityCode);
        this.isDeleted = isDeleted;
    }

    /**
     * New while it has no id.
     */
    @JsonIgnore
    public boolean isNewEntity() {
        return getId() == null;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public void setEntityCode(String entityCode) {
        this.entityCode = entityCode;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }
}
