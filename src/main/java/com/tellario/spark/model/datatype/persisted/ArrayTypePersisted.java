/*
 * An array data type that refers to its element type by id rather than holding the type itself.
 */
package com.tellario.spark.model.datatype.persisted;

public class ArrayTypePersisted extends DataTypePersisted {

    private Long elementTypeId;

    public Long getElementTypeId() {
        return elementTypeId;
    }

    public void setElementTypeId(Long elementTypeId) {
        this.elementTypeId = elementTypeId;
    }
}
