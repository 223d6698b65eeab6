package com.tellario.spark.model.datatype;

import com.tellario.core.model.VersionedEntity;

/**
 * A deployed instance of an application group, with the database schema its objects live in, the
 * version tag it runs and the one an upgrade moves it to once acknowledged.
 */
public class ApplicationGroupInstance extends VersionedEntity {

    private String schemaName;
    private long rootDAGContextId;
    private long versionTagId;
    private Long upgradeToVersionTagId;

    public ApplicationGroupInstance() {
    }

    public ApplicationGroupInstance(Long id, String schemaName) {
        super(id);
        this.schemaName = schemaName;
    }

    public long getRootDAGContextId() {
        return rootDAGContextId;
    }

    public void setRootDAGContextId(long rootDAGContextId) {
        this.rootDAGContextId = rootDAGContextId;
    }

    public long getVersionTagId() {
        return versionTagId;
    }

    public void setVersionTagId(long versionTagId) {
        this.versionTagId = versionTagId;
    }

    public Long getUpgradeToVersionTagId() {
        return upgradeToVersionTagId;
    }

    public void setUpgradeToVersionTagId(Long upgradeToVersionTagId) {
        this.upgradeToVersionTagId = upgradeToVersionTagId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }
}
