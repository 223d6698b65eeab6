/*
 * Holds a DAG context's name and whether it came from the marketplace, on top of the versioned
 * entity's id, entity code and deleted flag.
 */
package com.tellario.core.model.context;

import com.tellario.core.model.VersionedEntity;

/**
 * A DAG context; a root one is an application group.
 */
public class DAGContext extends VersionedEntity {

    private String name;
    private boolean isCreatedFromMarketplace;

    public DAGContext() {
    }

    /**
     * Sets only the id, so the entity code stays null and the deleted flag stays false.
     */
    public DAGContext(Long id, String name, boolean isCreatedFromMarketplace) {
        super(id);
        this.name = name;
        this.isCreatedFromMarketplace = isCreatedFromMarketplace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCreatedFromMarketplace() {
        return isCreatedFromMarketplace;
    }

    public void setCreatedFromMarketplace(boolean createdFromMarketplace) {
        isCreatedFromMarketplace = createdFromMarketplace;
    }
}
