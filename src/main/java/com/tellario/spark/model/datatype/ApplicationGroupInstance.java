package com.tellario.spark.model.datatype;

import com.tellario.core.model.VersionedEntity;

/**
 * A deployed instance of an application group, with the database schema its objects live in.
 */
public class ApplicationGroupInstance extends VersionedEntity {

    private String schemaName;

    public ApplicationGroupInstance() {
    }

    public ApplicationGroupInstance(Long id, String schemaName) {
        super(id);
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }
}
