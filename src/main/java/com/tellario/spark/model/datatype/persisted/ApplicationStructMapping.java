/*
 * Links one struct data type to the application data type that contains it. The two ids are set
 * when the mapping is built, while the object references `structDataType` and
 * `partOfApplicationDataType` stay null until
 * `ApplicationTypePersisted.setApplicationStructRelationships` resolves them from a map of loaded
 * types.
 */
package com.tellario.spark.model.datatype.persisted;

import com.tellario.core.model.VersionedEntity;
import com.tellario.core.model.context.DAGContext;

public class ApplicationStructMapping extends VersionedEntity {

    private Long partOfApplicationDataTypeId;
    /**
     * Primitive `long`, so it can never be null and defaults to 0 on the no-arg constructor,
     * unlike the nullable `Long` application id above.
     */
    private long structDataTypeId;

    /**
     * Null until `setApplicationStructRelationships` fills it, so `getContainedStructById` depends
     * on that call having run.
     */
    private StructTypePersisted structDataType;
    private ApplicationTypePersisted partOfApplicationDataType;
    private Long instanceId;


    private String navigationName;
    private String recordName;
    private Long navigationDisplayContextId;
    private DAGContext navigationDisplayContext;
    private boolean isAsset;

    public ApplicationStructMapping() {
    }

    /**
     * Sets only the ids and the asset flag; both resolved object references remain null here.
     */
    public ApplicationStructMapping(Long id, Long partOfApplicationDataTypeId, long structDataTypeId, boolean isAsset) {
        super(id);
        this.partOfApplicationDataTypeId = partOfApplicationDataTypeId;
        this.structDataTypeId = structDataTypeId;
        this.isAsset = isAsset;
    }

    public Long getPartOfApplicationDataTypeId() {
        return partOfApplicationDataTypeId;
    }

    public void setPartOfApplicationDataTypeId(Long partOfApplicationDataTypeId) {
        this.partOfApplicationDataTypeId = partOfApplicationDataTypeId;
    }

    public long getStructDataTypeId() {
        return structDataTypeId;
    }

    public void setStructDataTypeId(long structDataTypeId) {
        this.structDataTypeId = structDataTypeId;
    }

    public StructTypePersisted getStructDataType() {
        return structDataType;
    }

    public void setStructDataType(StructTypePersisted structDataType) {
        this.structDataType = structDataType;
    }

    public ApplicationTypePersisted getPartOfApplicationDataType() {
        return partOfApplicationDataType;
    }

    public void setPartOfApplicationDataType(ApplicationTypePersisted partOfApplicationDataType) {
        this.partOfApplicationDataType = partOfApplicationDataType;
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Long instanceId) {
        this.instanceId = instanceId;
    }

    public boolean isAsset() {
        return isAsset;
    }

    public void setAsset(boolean asset) {
        isAsset = asset;
    }
}
