package com.tellario.spark.model.datatype.persisted;

import com.tellario.core.model.VersionedEntity;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.spark.model.datatype.persisted.diff.StructDataTypeRemoveFieldDiff;
import com.tellario.spark.model.datatype.persisted.diff.core.DataTypePersistedCollection;
import com.tellario.spark.model.datatype.persisted.diff.core.DataTypePersistedDiff;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.stream.Stream;

/**
 * Base of every persisted data type: atomic types, structs, lookups, arrays, maps and
 * applications. In JSON each one names its class, so a field's data type reads back as its kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class DataTypePersisted extends VersionedEntity {

    private String name;
    private Long displayContextId;

    public DataTypePersisted() {
    }

    public DataTypePersisted(Long id, String entityCode, String name, Long displayContextId) {
        super(id, entityCode);
        this.name = name;
        this.displayContextId = displayContextId;
    }

    @JsonIgnore
    public DataTypeEnum getDataTypeEnum() {
        return DataTypeEnum.valueOf(this);
    }

    @JsonIgnore
    public boolean isAtomic() {
        return getDataTypeEnum().isAtomic();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDisplayContextId() {
        return displayContextId;
    }

    public void setDisplayContextId(Long displayContextId) {
        this.displayContextId = displayContextId;
    }

    /**
     * The changes that turn the old version of this data type into this one. For a struct, each
     * field of the old version (same id) whose entity code this version no longer has is removed.
     */
    public Stream<DataTypePersistedDiff> getDiffFrom(DataTypePersistedCollection<? extends DataTypePersisted> oldVersionCollection, ApplicationGroupInstance applicationGroupInstance) {
        if (oldVersionCollection == null || !(this instanceof StructTypePersisted)) {
            return Stream.of();
        }
        StructTypePersisted newVersionStruct = (StructTypePersisted) this;
        return oldVersionCollection.getById(getId())
                .filter(StructTypePersisted.class::isInstance)
                .stream()
                .flatMap(oldVersionStruct -> ((StructTypePersisted) oldVersionStruct).getFields().stream())
                .filter(oldField -> newVersionStruct.getFieldByCode(oldField.getEntityCode()).isEmpty())
                .map(removedField -> new StructDataTypeRemoveFieldDiff<>(removedField, newVersionStruct));
    }
}
