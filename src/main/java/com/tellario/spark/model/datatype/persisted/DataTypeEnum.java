/*
 * Lists the data type kinds, each with an int value, an atomic flag and a backing class, and maps
 * between them in both directions. A value resolves through a static map that is filled once when
 * the enum loads. A data type object resolves by scanning the kinds in declaration order for the
 * first whose backing class it is an instance of.
 */
package com.tellario.spark.model.datatype.persisted;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of data type, each with the class that backs it. An atomic kind's value is also the id of
 * its data type, and its backing class builds that type.
 */
public enum DataTypeEnum {
    STRING(1, true, AtomicDataTypePersisted.StringTypePersisted.class),
    LONG(2, true, AtomicDataTypePersisted.LongTypePersisted.class),
    BOOLEAN(3, true, AtomicDataTypePersisted.BooleanTypePersisted.class),
    ID(4, true, AtomicDataTypePersisted.IDTypePersisted.class),
    EXTERNAL_ID(5, true, AtomicDataTypePersisted.ExternalIDTypePersisted.class),
    IS_DELETED(6, true, AtomicDataTypePersisted.IsDeletedPersisted.class),
    CREATED_BY(7, true, AtomicDataTypePersisted.CreatedByPersisted.class),
    CREATED_ON(8, true, AtomicDataTypePersisted.CreatedOnPersisted.class),
    MODIFIED_BY(9, true, AtomicDataTypePersisted.ModifiedByPersisted.class),
    MODIFIED_ON(10, true, AtomicDataTypePersisted.ModifiedOnPersisted.class),
    /**
     * Composite kinds start at 101, keeping them apart from the atomic values 1 to 10. Values must
     * stay unique, because the map keeps only the last kind put under a value.
     */
    STRUCT(101, false, StructTypePersisted.class),
    LOOKUP(102, false, StructLookUpTypePersisted.class),
    ARRAY(103, false, ArrayTypePersisted.class),
    MAP(104, false, MapTypePersisted.class),
    APPLICATION(105, false, ApplicationTypePersisted.class);

    private static final Map<Integer, DataTypeEnum> map = new HashMap<>();
    static {
        for (DataTypeEnum dataTypeEnum : DataTypeEnum.values()) {
            map.put(dataTypeEnum.value, dataTypeEnum);
        }
    }

    private final int value;
    private final boolean isAtomic;
    private final Class<? extends DataTypePersisted> backingClazz;

    DataTypeEnum(int value, boolean isAtomic, Class<? extends DataTypePersisted> backingClazz) {
        this.value = value;
        this.isAtomic = isAtomic;
        this.backingClazz = backingClazz;
    }

    /**
     * Returns null for an unlisted value.
     */
    public static DataTypeEnum valueOf(int value) {
        return map.get(value);
    }

    /**
     * True when the data type id is the value of an atomic kind.
     */
    public static boolean isAtomic(long dataTypeId) {
        // The cast guard rejects ids outside the int range. For 4294967297 the cast gives 1, the
        // comparison fails, and the result is false rather than STRING's atomic flag.
        DataTypeEnum dataTypeEnum = dataTypeId == (int) dataTypeId ? valueOf((int) dataTypeId) : null;
        return dataTypeEnum != null && dataTypeEnum.isAtomic();
    }

    public int getValue() {
        return value;
    }

    public Class<? extends DataTypePersisted> getBackingClazz() {
        return backingClazz;
    }

    /**
     * The kind whose backing class the data type is.
     */
    public static DataTypeEnum valueOf(DataTypePersisted dataTypePersisted) {
        // Throws NoSuchElementException when no backing class matches. If several kinds match, the
        // first one listed wins.
        return Arrays.stream(values()).filter(dataTypeEnum -> dataTypeEnum.backingClazz.isInstance(dataTypePersisted)).findFirst().orElseThrow();
    }

    public boolean isAtomic() {
        return isAtomic;
    }

    /**
     * Only the four created/modified kinds count as audit fields; IS_DELETED is added just by
     * isAuditOrIsDeleteField.
     */
    public boolean isAuditField() {
        return this == CREATED_BY || this == CREATED_ON || this == MODIFIED_BY || this == MODIFIED_ON;
    }

    public boolean isAuditOrIsDeleteField() {
        return isAuditField() || this == IS_DELETED;
    }

    /**
     * IS_DELETED also counts as boolean, matching its boolean PostgreSQL type.
     */
    public boolean isBoolean() {
        return this == BOOLEAN || this == IS_DELETED;
    }

    public boolean isLookUp() {
        return this == LOOKUP;
    }

    /**
     * EXTERNAL_ID counts as an id here even though it maps to text rather than bigint.
     */
    public boolean isID() {
        return this == ID || this == EXTERNAL_ID;
    }
}
