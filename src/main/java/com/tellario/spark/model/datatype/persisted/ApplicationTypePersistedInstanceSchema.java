/*
 * Links an application data type, by its id, to the application group instance it is deployed in,
 * as an entity with its own id. The no-argument constructor and the setters let the object be
 * filled field by field, and the full constructor hands the id to Entity.
 */
package com.tellario.spark.model.datatype.persisted;

import com.tellario.core.model.Entity;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;

/**
 * An application deployed in an application group instance: an app instance.
 */
public class ApplicationTypePersistedInstanceSchema extends Entity {

    /**
     * A primitive long, so an unset value reads as 0, not null.
     */
    private long applicationDataTypeId;
    private ApplicationGroupInstance applicationGroupInstance;

    public ApplicationTypePersistedInstanceSchema() {
    }

    public ApplicationTypePersistedInstanceSchema(Long id, long applicationDataTypeId, ApplicationGroupInstance applicationGroupInstance) {
        super(id);
        this.applicationDataTypeId = applicationDataTypeId;
        this.applicationGroupInstance = applicationGroupInstance;
    }

    public long getApplicationDataTypeId() {
        return applicationDataTypeId;
    }

    public void setApplicationDataTypeId(long applicationDataTypeId) {
        this.applicationDataTypeId = applicationDataTypeId;
    }

    public ApplicationGroupInstance getApplicationGroupInstance() {
        return applicationGroupInstance;
    }

    public void setApplicationGroupInstance(ApplicationGroupInstance applicationGroupInstance) {
        this.applicationGroupInstance = applicationGroupInstance;
    }
}
