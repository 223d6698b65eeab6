package com.tellario.spark.model.datatype.persisted;

/**
 * Names of the tables and views a struct's temporal and snapshot modes use, derived from the
 * struct's name.
 */
public class StructTypePersistedConventionBasedNames {

    private final StructTypePersisted structTypePersisted;

    public StructTypePersistedConventionBasedNames(StructTypePersisted structTypePersisted) {
        this.structTypePersisted = structTypePersisted;
    }

    public String getRevisionsTableName() {
        return structTypePersisted.getName() + "__revisions";
    }

    public String getVersionedBaseTableName() {
        return structTypePersisted.getName() + "__versioned_base";
    }

    public String getSnapshotTableName() {
        return structTypePersisted.getName() + "__snapshot";
    }

    public String getVersionedViewName() {
        return structTypePersisted.getName() + "__versioned_view";
    }
}
