/*
 * A map data type that refers to its key type and its value type by id; either id may be null
 * until it is set.
 */
package com.tellario.spark.model.datatype.persisted;

public class MapTypePersisted extends DataTypePersisted {

    private Long keyTypeId;
    private Long valueTypeId;

    public Long getKeyTypeId() {
        return keyTypeId;
    }

    public void setKeyTypeId(Long keyTypeId) {
        this.keyTypeId = keyTypeId;
    }

    public Long getValueTypeId() {
        return valueTypeId;
    }

    public void setValueTypeId(Long valueTypeId) {
        this.valueTypeId = valueTypeId;
    }
}
