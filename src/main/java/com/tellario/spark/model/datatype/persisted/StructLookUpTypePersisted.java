package com.tellario.spark.model.datatype.persisted;

/**
 * A reference to the records of another struct; its values are that struct's ids.
 */
public class StructLookUpTypePersisted extends DataTypePersisted {

    private StructTypePersisted referencedStructType;
    private Long referencedStructTypeId;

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

    /**
     * The referenced struct's id, also known before the struct itself is linked.
     */
    public Long getReferencedStructTypeId() {
        return referencedStructType == null ? referencedStructTypeId : referencedStructType.getId();
    }

    public void setReferencedStructTypeId(Long referencedStructTypeId) {
        this.referencedStructTypeId = referencedStructTypeId;
    }
}
