package com.tellario.spark.model.datatype.persisted;

/**
 * A reference to the records of another struct; its values are that struct's ids.
 */
public class StructLookUpTypePersisted extends DataTypePersisted {

    private StructTypePersisted referencedStructType;

    public StructLookUpTypePersisted() {
    }

    public StructLookUpTypePersisted(Long id, String entityCode, String name, Long displayContextId, StructTypePersisted referencedStructType) {
        super(id, entityCode, name, displayContextId);
        this.referencedStructType = referencedStructType;
    }

    public StructTypePersisted getReferencedStructType() {
        return referencedStructType;
    }

    public void setReferencedStructType(StructTypePersisted referencedStructType) {
        this.referencedStructType = referencedStructType;
    }

    public Long getReferencedStructTypeId() {
        return referencedStructType == null ? null : referencedStructType.getId();
    }
}
