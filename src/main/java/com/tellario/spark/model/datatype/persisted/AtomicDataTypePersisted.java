/*
 * Defines the single-value data types, each a fixed subclass that passes its kind and its
 * PostgreSQL column type to one shared constructor. That constructor sets the id to the kind's
 * value, sets both the entity code and the name to the kind's constant name, and leaves the
 * display context empty. The PostgreSQL type is fixed per subclass and is kept out of JSON.
 */
package com.tellario.spark.model.datatype.persisted;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A data type with a single value; its id is its kind's value and it maps to one PostgreSQL type.
 */
public abstract class AtomicDataTypePersisted extends DataTypePersisted {

    /**
     * Final and set only by the constructor, so each subclass keeps exactly one PostgreSQL type.
     */
    private final String pgDataType;

    protected AtomicDataTypePersisted(DataTypeEnum dataTypeEnum, String pgDataType) {
        // Example: StringTypePersisted gets id 1, entity code and name "STRING", and a null
        // display context id.
        super((long) dataTypeEnum.getValue(), dataTypeEnum.name(), dataTypeEnum.name(), null);
        this.pgDataType = pgDataType;
    }

    /**
     * Not written to JSON; when a value is read back, the subclass's no-argument constructor
     * supplies the type again.
     */
    @JsonIgnore
    public String getPgDataType() {
        return pgDataType;
    }

    /**
     * Several kinds share a PostgreSQL type: text for strings, external ids and the by-user audit
     * fields, bigint for longs and ids, and boolean for booleans and the deletion flag.
     */
    public static class StringTypePersisted extends AtomicDataTypePersisted {
        public StringTypePersisted() { super(DataTypeEnum.STRING, "text"); }
    }

    public static class LongTypePersisted extends AtomicDataTypePersisted {
        public LongTypePersisted() { super(DataTypeEnum.LONG, "bigint"); }
    }

    public static class BooleanTypePersisted extends AtomicDataTypePersisted {
        public BooleanTypePersisted() { super(DataTypeEnum.BOOLEAN, "boolean"); }
    }

    public static class IDTypePersisted extends AtomicDataTypePersisted {
        public IDTypePersisted() { super(DataTypeEnum.ID, "bigint"); }
    }

    public static class ExternalIDTypePersisted extends AtomicDataTypePersisted {
        public ExternalIDTypePersisted() { super(DataTypeEnum.EXTERNAL_ID, "text"); }
    }

    public static class IsDeletedPersisted extends AtomicDataTypePersisted {
        public IsDeletedPersisted() { super(DataTypeEnum.IS_DELETED, "boolean"); }
    }

    public static class CreatedByPersisted extends AtomicDataTypePersisted {
        public CreatedByPersisted() { super(DataTypeEnum.CREATED_BY, "text"); }
    }

    /**
     * Both audit timestamps map to a time-zone-aware timestamp.
     */
    public static class CreatedOnPersisted extends AtomicDataTypePersisted {
        public CreatedOnPersisted() { super(DataTypeEnum.CREATED_ON, "timestamp with time zone"); }
    }

    public static class ModifiedByPersisted extends AtomicDataTypePersisted {
        public ModifiedByPersisted() { super(DataTypeEnum.MODIFIED_BY, "text"); }
    }

    public static class ModifiedOnPersisted extends AtomicDataTypePersisted {
        public ModifiedOnPersisted() { super(DataTypeEnum.MODIFIED_ON, "timestamp with time zone"); }
    }

    /**
     * Precision and scale of a decimal field.
     */
    public static class DecimalTypePrecisionScale {
    }
}
