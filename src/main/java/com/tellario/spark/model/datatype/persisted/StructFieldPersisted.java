/*
 * Models one column of a struct definition and turns it into PostgreSQL text: quoted names,
 * function parameter names, casts, coalesced projections and left joins that resolve lookup
 * columns through the referenced struct's external id. The data type is held either as a
 * DataTypePersisted object or as a bare dataTypeId; getDataType prefers the object and builds one
 * from the id only for atomic types. The id getters and setters split that id into separate atomic
 * and non-atomic properties. Lookup columns can be cloned into marked copies whose staging column
 * names include the referenced external id field, and the projection and join helpers share the
 * same alias.
 */
package com.tellario.spark.model.datatype.persisted;

import com.tellario.core.model.ValidationException;
import com.tellario.core.model.VersionedEntity;
import com.tellario.util.RandomString;
import com.tellario.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.text.StringSubstitutor;

public class StructFieldPersisted extends VersionedEntity {


    /**
     * Prepended by getNameAsPgFunctionParameter after spaces are removed from the name.
     */
    public static final String FIELD_NAME_AS_FUNCTION_PARAMETER_PREFIX = "p_";
    /**
     * Lower-case audit and soft-delete column names, each in underscored and joined spelling;
     * HashSet membership is exact and case-sensitive.
     */
    public static final Set<String> SYSTEM_NAMES = new HashSet<>(Arrays.asList("modified_by",
            "modifiedby",
            "createdby",
            "created_by",
            "created_on",
            "createdon",
            "modifiedon",
            "modified_on",
            "is_deleted",
            "isdeleted"));
    private String name;
    /**
     * Either this object or dataTypeId describes the type; getDataType reads this one first.
     */
    private DataTypePersisted dataType;
    private boolean isUnique;
    /**
     * Primitive, so a field built without the full constructor reports struct id 0.
     */
    private long partOfStructId;
    private String displayName;
    private String comment;
    /**
     * Filled only through the two id setters, which store a non-atomic and an atomic id
     * respectively; read by getDataType only when dataType is null.
     */
    private Long dataTypeId;
    private boolean isNullable;
    private boolean isPartOfCandidateKey;
    private Long htmlWebComponentId;

    private Long instanceId;

    private boolean isAsset;


    public StructFieldPersisted() {
    }

    /**
     * The code goes straight to VersionedEntity as the entity code; the data type stays unset
     * until setDataType or an id setter runs.
     */
    public StructFieldPersisted(Long id, String name, String fieldCode, boolean isNullable) {
        super(id, fieldCode);
        this.name = name;
        this.isNullable = isNullable;
    }

    /**
     * Gives the field a fresh random entity code instead of taking one from the caller.
     */
    public StructFieldPersisted(Long id, String name, DataTypePersisted dataType, boolean isNullable) {
        this(id, name, RandomString.getRandomCode(), isNullable);
        this.dataType = dataType;
    }

    /**
     * The order here is fieldCode then name, the reverse of the four-argument constructor it
     * delegates to, so swapped arguments mix up code and name without any error.
     */
    public StructFieldPersisted(Long id,
                                String fieldCode,
                                String name,
                                DataTypePersisted dataType,
                                boolean isUnique,
                                boolean isNullable,
                                long partOfStructId,
                                String displayName,
                                String comment,
                                Long htmlWebComponentId,
                                boolean isPartOfCandidateKey) {
        this(id, name, fieldCode, isNullable);
        this.dataType = dataType;
        this.isUnique = isUnique;
        this.partOfStructId = partOfStructId;
        this.displayName = displayName;
        this.comment = comment;
        this.htmlWebComponentId = htmlWebComponentId;
        this.isPartOfCandidateKey = isPartOfCandidateKey;
    }

    @Override
    @JsonIgnore
    public boolean isNewEntity() {
        // A field counts as new only if the parent check passes and it also has no entity code, so
        // an id-less field with a non-blank code is treated as existing.
        return super.isNewEntity() && StringUtils.isBlank(getEntityCode());
    }


    public String getName() {
        return name;
    }

    @JsonIgnore
    public String getNameQuoted() {
        // Only names containing a space get double quotes, e.g. first name becomes "first name"
        // while age stays age; other characters are left as they are.
        String fieldName = getName();
        return fieldName.contains(" ") ? MessageFormat.format("\"{0}\"", fieldName) : fieldName;
    }

    @JsonIgnore
    public String getNameAsPgFunctionParameter() {
        // Example: name first name gives p_firstname.
        String fieldNameWithoutSpace = getName().replace(" ", "");
        return StructFieldPersisted.FIELD_NAME_AS_FUNCTION_PARAMETER_PREFIX + fieldNameWithoutSpace;

    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public boolean isAuditField() {
        // Fields with no resolvable data type are reported as non-audit instead of failing.
        if (getDataType() == null) {
            return false;
        }
        return getDataType().getDataTypeEnum().isAuditField();
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public boolean isDeletedField() {
        if (getDataType() == null) {
            return false;
        }
        return getDataType().getDataTypeEnum().equals(DataTypeEnum.IS_DELETED);
    }

    @JsonIgnore
    public String getNameSanitizedForDb() {
        // Same space removal as the function-parameter name but without the prefix, e.g. first
        // name gives firstname.
        return getName().replace(" ", "");
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataTypePersisted getDataType() {

        // Resolution order is explicit object, then atomic id; a non-atomic id with no object
        // yields null because only atomic ids map onto an enum value.
        if (this.dataType != null) {
            return this.dataType;
        }

        if (dataTypeId == null) {
            return null;
        }
        // for atomic data types, the datatypeid and dataType
        // are tightly correlated.
        // That means, for atomic types, the ID is the Enum Value and vice-versa.
        if (DataTypeEnum.isAtomic(dataTypeId)) {
            // Math.toIntExact throws ArithmeticException if the id does not fit in an int.
            DataTypeEnum dataTypeEnum = DataTypeEnum.valueOf(Math.toIntExact(dataTypeId));
            try {
                // Reflection builds a new instance on every call, so each caller gets a different
                // object and changes made to it are not kept on this field.
                return dataTypeEnum.getBackingClazz().newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        return null;
    }

    @JsonIgnore
    public StructLookUpTypePersisted getDataTypeAsLookUp() {
        // The cast below needs a lookup type; the assert checks this only when assertions are
        // enabled, otherwise a wrong type shows up as ClassCastException.
        assert (isLookUp());
        return (StructLookUpTypePersisted) this.getDataType();
    }

    @JsonIgnore
    public boolean isLookUpReferencedTableContainsExternalID() {
        // Short-circuits so the referenced struct is read only for lookup fields.
        return isLookUp() && getReferencedStructType().isContainsExternalID();
    }

    @JsonIgnore
    public String getPostgresSQLProjection(boolean isTypeCastBooleanToText, boolean isCastToFieldDataType, boolean isMapFieldToDataType,
                                           String prefixEachColumnWith, boolean isCoalesceLookup, boolean isCoalesceIsDeleted) {
        // A null prefix becomes an empty string, so unprefixed columns render as the bare name.
        String prefixEachColumnWithNotNull = Objects.toString(prefixEachColumnWith, "");
        DataTypePersisted dataType = getDataType();
        // This branch runs before the flag check below, so a boolean column with both
        // isMapFieldToDataType and isCastToFieldDataType set is cast to text instead of throwing;
        // it also needs a resolvable data type.
        if (isTypeCastBooleanToText && dataType.isAtomic() && dataType.getDataTypeEnum().isBoolean()) {
            return getStructFieldPersistedTypecastText(prefixEachColumnWithNotNull);
        } else {
            if (isMapFieldToDataType && isCastToFieldDataType) {
                throw new IllegalStateException("Both isMapFieldToDataType and isCastToFieldDataType cannot be true");
            }

            // With prefix s., name amount and pg type T, mapping gives s.amount T, casting gives
            // s.amount::T, and with neither flag the result is just s.amount.
            if (isMapFieldToDataType) {
                return String.format("%s%s %s", prefixEachColumnWithNotNull, getName(), getPgDataType());
            } else if (isCastToFieldDataType) {
                // Lookups whose referenced struct has an external id fall back to the id resolved
                // through the join alias, but only when the caller asks for coalescing; otherwise
                // they are cast like any other column.
                if (isLookUpReferencedTableContainsExternalID() && isCoalesceLookup) {
                    return getPostgresSQLProjectionForLookup(prefixEachColumnWithNotNull);
                }

                if (getDataType().getDataTypeEnum() == DataTypeEnum.IS_DELETED && isCoalesceIsDeleted) {
                    // Null soft-delete flags read as false and the alias keeps the column name,
                    // e.g. coalesce(s.is_deleted::T, false) as is_deleted.
                    return String.format("coalesce(%s%s::%s, false) as %s", prefixEachColumnWithNotNull, getName(), getPgDataType(), getName());
                }
                return String.format("%s%s::%s", prefixEachColumnWithNotNull, getName(), getPgDataType());
            } else {
                return prefixEachColumnWithNotNull + getName();
            }
        }
    }

    /**
     * if a lookup has been resolved then the lookup becomes a failover field instead of the primary field
     */
    @JsonIgnore
    public String getPostgresSQLProjectionForLookup(String prefixEachColumnWith) {
        assert (isLookUp());

        // Map.of rejects null values, so a missing name, alias or id field name throws
        // NullPointerException here; only the prefix is defaulted to empty.
        Map<String, String> substitutions = Map.of("lookUpFieldName", getName(),
                "referencedTableAliasName", getReferencedTableAliasNameForStagingImport(),
                "referencedTableIDFieldName", getReferencedTableIDFieldName(),
                "prefixEachColumnWith", Objects.toString(prefixEachColumnWith, ""));
        StringSubstitutor stringSubstitutor = new StringSubstitutor(substitutions);

        // Example: field owner referencing struct person whose id field is id, prefix s. and
        // lookup type T give coalesce(s.owner::T, owner_person.id) as owner.
        String refFieldStagingImportProjectionTemplate = "coalesce(${prefixEachColumnWith}${lookUpFieldName}::%s, " +
                "${referencedTableAliasName}.${referencedTableIDFieldName}) as ${lookUpFieldName}";
        // String.format fills the type placeholder first and the substitutor then fills the named
        // slots, so percent signs inside substituted names never reach String.format.
        return stringSubstitutor.replace(String.format(refFieldStagingImportProjectionTemplate, getLookUpPgType()));
    }

    @JsonIgnore
    public String getReferencedTableIDFieldName() {
        // The referenced struct's id field supplies the column that the coalesce falls back to.
        return getReferencedStructType().getIDField().getName();
    }

    @JsonIgnore
    public String getReferencedTableAliasNameForStagingImport() {
        // The field name and referenced struct name joined by an underscore, e.g. owner and person
        // give owner_person; the left join declares this same alias so the projection can refer to
        // it.
        return getName() + "_" + getReferencedStructType().getName();
    }

    @JsonIgnore
    public String getStructFieldPersistedTypecastText(String prefixEachColumnWith) {
        // Always casts to the pg type of the string atomic type, whatever this field's own type
        // is.
        String pgDataTypeText = new AtomicDataTypePersisted.StringTypePersisted().getPgDataType();
        String prefix = Objects.toString(prefixEachColumnWith, "");
        return String.format("%s%s::%s", prefix, getName(), pgDataTypeText);
    }

    /**
     * produces a left join of the referenced table on its external id field
     */
    @JsonIgnore
    public String getLeftJoinForLookUp() {
        // Only the clone's staging column name (name_externalIdField) is used; the negated id does
        // not appear in the text.
        StructFieldPersisted cloneLookUpWithNewID = cloneLookUpWithNewID(getId() == null ? null : getId() * -1L);
        // For field owner referencing struct person, the alias is owner_person and the right-hand
        // column is owner_ followed by the name from the referenced struct's
        // getExternalIdFieldName.
        Map<String, String> substitutions = Map.of("refTableName", getReferencedStructType().getApplicationViewName(),
                "referencedTableAliasName", getReferencedTableAliasNameForStagingImport(),
                "refTableExternalIdFieldName", getReferencedStructType().getExternalIDField().getName(),
                "externalIdFieldName", cloneLookUpWithNewID.getColumnNameForStaging());

        // The trailing newline lets several lookup joins be concatenated one per line.
        String leftJoinTemplate = "LEFT JOIN ${refTableName} ${referencedTableAliasName} ON ${referencedTableAliasName}.${refTableExternalIdFieldName} = ${externalIdFieldName}\n";
        StringSubstitutor stringSubstitutor =
                new StringSubstitutor(substitutions);
        return stringSubstitutor.replace(leftJoinTemplate);
    }

    private StructTypePersisted getReferencedStructType() {
        // This and getDataTypeAsLookUp both guard with asserts, which do nothing unless assertions
        // are enabled.
        assert (isLookUp());
        return getDataTypeAsLookUp().getReferencedStructType();
    }

    public void setDataType(DataTypePersisted dataType) {
        // Once set, getDataType ignores dataTypeId and the id setters accept only this object's
        // own id.
        this.dataType = dataType;
    }

    public boolean isNullable() {
        return isNullable;
    }

    public void setNullable(boolean nullable) {
        isNullable = nullable;
    }

    @JsonIgnore
    public void setAtomic(boolean atomic) {
        // Always throws; atomicity is derived by isAtomic from the data type or its id.
        throw new IllegalStateException("Atomic datatypes are inferred based on Enum or class. They cannot be set explicitly.");
    }

    @JsonProperty
    public Boolean isAtomic() {
        // Tri-state: the data type object decides when present; otherwise null when no id is
        // known, else whether the id is an atomic enum value.
        if (getDataType() != null && getDataType().isAtomic()) {
            return true;
        }

        if (getDataType() != null && !getDataType().isAtomic()){
            return false;
        }

        if (dataTypeId == null) {
            return null;
        }

        return DataTypeEnum.isAtomic(dataTypeId);
    }

    @JsonIgnore
    public Boolean isLookUp() {
        // Returns null, not false, when no data type can be resolved, so callers must check for
        // null before unboxing, as getCSVImportHelpText does.
        if (getDataType() != null && getDataType().getDataTypeEnum().isLookUp()) {
            return true;
        }
        if (getDataType() != null && !getDataType().getDataTypeEnum().isLookUp()){
            return false;
        }

        return null;
    }

    public Long getDataTypeId() {
        // Non-null only for non-atomic types, e.g. a non-atomic type object with id 42 gives 42,
        // while atomic types report through getAtomicDataTypeId instead; the two ids are never
        // both non-null.
        Boolean isAtomic = isAtomic();
        if (isAtomic == null) {
            return null;
        }
        if (isAtomic) {
            return null;
        }
        if (getDataType() != null) {
            return getDataType().getId();
        }

        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {

        // Null and 0 are treated as no value and leave the field unchanged.
        if (dataTypeId == null || dataTypeId == 0) {
            return;
        }

        // While a data type object is present, only its own id is accepted, as a no-op; any other
        // id throws so the id and the object cannot disagree.
        if (getDataType() != null) {
            if (getDataType().getId().equals(dataTypeId)) {
                return;
            } else {
                throw new IllegalStateException("Cannot use the setter when dataType is not null");
            }
        }

        // Atomic ids must go through setAtomicDataTypeId.
        if (DataTypeEnum.isAtomic(dataTypeId)) {
            throw new IllegalStateException("Cannot use the setter when dataType is atomic. Use setAtomicDataTypeId instead");
        }

        this.dataTypeId = dataTypeId;
    }

    public Long getAtomicDataTypeId() {
        // Mirror of getDataTypeId: non-null only when the type is atomic, taken from the object if
        // present, else from the stored id.
        Boolean isAtomic = isAtomic();
        if (isAtomic == null) {
            return null;
        }
        if (!isAtomic) {
            return null;
        }
        if (getDataType() != null) {
            return getDataType().getId();
        }

        return dataTypeId;
    }


    public void setAtomicDataTypeId(Long atomicDataTypeId) {

        // Same rules as setDataTypeId with the atomic check inverted: null and 0 are ignored, a
        // differing id throws while an object is set, and only atomic enum ids are stored.
        if (atomicDataTypeId == null || atomicDataTypeId == 0) {
            return;
        }

        if (getDataType() != null) {
            if (getDataType().getId().equals(atomicDataTypeId)) {
                return;
            } else {
                throw new IllegalStateException("Cannot use the setter when dataType is not null");
            }

        }

        if (!DataTypeEnum.isAtomic(atomicDataTypeId)) {
            throw new IllegalStateException("Cannot use the setter when dataType is atomic. Use setAtomicDataTypeId instead");
        }

        this.dataTypeId = atomicDataTypeId;
    }

    public boolean isPartOfCandidateKey() {
        return isPartOfCandidateKey;
    }

    public void setPartOfCandidateKey(boolean partOfCandidateKey) {
        isPartOfCandidateKey = partOfCandidateKey;
    }

    public long getPartOfStructId() {
        return partOfStructId;
    }

    public void setPartOfStructId(long partOfStructId) {
        this.partOfStructId = partOfStructId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public void setUnique(boolean unique) {
        isUnique = unique;
    }

    public Long getHtmlWebComponentId() {
        return htmlWebComponentId;
    }

    public void setHtmlWebComponentId(Long htmlWebComponentId) {
        this.htmlWebComponentId = htmlWebComponentId;
    }

    public StructFieldPersisted cloneWithUpdatedDataType(DataTypePersisted updatedDataType) {
        // The current type's class must be the same as, or a superclass of, the new one; this also
        // dereferences the current type, so a field without a data type throws here.
        if (!this.getDataType().getClass().isAssignableFrom(updatedDataType.getClass())) {
            throw new IllegalStateException(String.format("%s is not assignable from %s", updatedDataType.getClass().getName(), this.getDataType().getName()));
        }
        // Only constructor arguments are copied: id and entity code are kept, while dataTypeId,
        // instanceId, isAsset and the decimal precision and scale start at their defaults on the
        // copy.
        return new StructFieldPersisted(
                this.getId(),
                this.getEntityCode(),
                this.getName(),
                updatedDataType,
                this.isUnique(),
                this.isNullable(),
                this.getPartOfStructId(),
                this.getDisplayName(),
                this.getComment(),
                this.getHtmlWebComponentId(),
                this.isPartOfCandidateKey());
    }

    /**
     * Each field starts with its own default instance; the annotated accessors below keep it out
     * of JSON.
     */
    private AtomicDataTypePersisted.DecimalTypePrecisionScale decimalTypePrecisionScale = new AtomicDataTypePersisted.DecimalTypePrecisionScale();

    @JsonIgnore
    public AtomicDataTypePersisted.DecimalTypePrecisionScale getDecimalTypePrecisionScale() {
        return decimalTypePrecisionScale;
    }

    @JsonIgnore
    public void setDecimalTypePrecisionScale(AtomicDataTypePersisted.DecimalTypePrecisionScale decimalTypePrecisionScale) {
        this.decimalTypePrecisionScale = decimalTypePrecisionScale;
    }

    @JsonIgnore
    public String getPgDataType() {
        DataTypePersisted dataType = getDataType();
        String pgDataType;
        // Needs a resolved data type: atomic types give their own pg type, lookups give the pg
        // type of the referenced struct's id field, and anything else raises ValidationException.
        if (dataType.isAtomic()) {
            pgDataType = ((AtomicDataTypePersisted) dataType).getPgDataType();
        } else if (isLookUp()) {
            // lookup id type is of the reference data type
            pgDataType = getLookUpPgType();
        } else {
            String message = String.format("%s likely not a atomic or a lookup and a pgdatatype cannot be computed", dataType.getName());
            throw new ValidationException(message);
        }
        return pgDataType;
    }

    /**
     * Fetch the pg data type of the lookup id or referenced id field
     */
    @JsonIgnore
    public String getLookUpPgType() {
        // Null for non-lookup fields.
        AtomicDataTypePersisted referencedIDDataType = getLookUpDataType();
        if (referencedIDDataType == null) {
            return null;
        }
        return referencedIDDataType.getPgDataType();
    }

    /**
     * Fetch the data type of the lookup id or referenced id field
     */
    @JsonIgnore
    public AtomicDataTypePersisted getLookUpDataType() {

        if (!isLookUp()) {
            return null;
        }

        // Follows the lookup to the referenced struct and returns its id field's type; the cast
        // assumes that id field is atomic, which the assert checks only when assertions are on.
        StructLookUpTypePersisted lookUpTypePersisted = (StructLookUpTypePersisted) getDataType();
        StructFieldPersisted referencedIDField = lookUpTypePersisted.getReferencedStructType().getIDField();
        assert (referencedIDField.isAtomic());
        return (AtomicDataTypePersisted) referencedIDField.getDataType();
    }

    @JsonIgnore
    public boolean isInternalID() {
        // Both id checks dereference the data type, so one must be resolvable.
        return this.getDataType().getDataTypeEnum() == DataTypeEnum.ID;
    }

    @JsonIgnore
    public boolean isExternalID() {
        return this.getDataType().getDataTypeEnum() == DataTypeEnum.EXTERNAL_ID;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getColumnNameForStaging() {
        // Cloned lookups stage under the name plus an underscore plus the referenced external id
        // field name, e.g. owner_code, giving them a different column from the original lookup
        // field of the same name.
        if (isClonedLookup()) {
            StructLookUpTypePersisted lookupDataType = getDataTypeAsLookUp();
            return String.format("%s_%s", this.getName(), lookupDataType.getReferencedStructType().getExternalIdFieldName());
        } else {
            return this.getName();
        }
    }

    @JsonIgnore
    public String getCSVImportHelpText() {
        StringBuilder helpText = new StringBuilder();
        // Internal ids and soft-delete flags are always optional, other fields follow isNullable;
        // sentences are appended with no separating spaces, e.g. a nullable atomic field yields
        // Optional.Expected Type: followed by its enum name and a period.
        helpText.append(isNullable() || isInternalID() || getDataType().getDataTypeEnum() == DataTypeEnum.IS_DELETED ? "Optional." : "Required.");
        helpText.append("Expected Type: ");
        String dataTypeName = getDataTypeName();
        helpText.append(dataTypeName);
        helpText.append(".");
        // Only original lookups are described as internal identifiers; clones get the
        // external-identifier sentence further down.
        if (isLookUp() != null && isLookUp()) {
            if (!isClonedLookup()) {
                helpText.append("Lookup internal identifier.");
            }
        }

        if (isInternalID()) {
            helpText.append("Leave this blank for inserts or remove the column if all rows are to be inserted. Provide a valid number for updates");
        }

        if (isClonedLookup()) {
            helpText.append("Lookup external identifier.");
        }
        return helpText.toString();
    }

    private String getDataTypeName() {
        // Order matters: EXTERNAL_ID and IS_DELETED are tested before the generic isID and
        // isAtomic checks, so they report STRING and BOOLEAN instead of their own enum names;
        // lookups report the referenced id field's type.
        if (getDataType().getDataTypeEnum() == DataTypeEnum.EXTERNAL_ID) {
            return DataTypeEnum.STRING.name();
        } else if (getDataType().getDataTypeEnum() == DataTypeEnum.IS_DELETED) {
            return DataTypeEnum.BOOLEAN.name();
        } else if (getDataType().getDataTypeEnum().isID()) {
            return DataTypeEnum.LONG.name();
        } else if (getDataType().isAtomic()) {
            return getDataType().getDataTypeEnum().name();
        } else if (isLookUp() != null && isLookUp()) {
            return getLookUpDataType().getDataTypeEnum().name();
        }
        return "Not supported.";
    }

    /**
     * Marker stored in the comment field; any field whose comment equals it, including one read
     * back from JSON, counts as a cloned lookup.
     */
    public static final String CLONED_LOOKUP_FIELD_COMMENT = "CLONED_LOOKUP_FIELD_COMMENT";

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public boolean isClonedLookup() {
        return CLONED_LOOKUP_FIELD_COMMENT.equals(getComment());
    }

    /**
     * generates a non persisted struct field
     */
    public StructFieldPersisted cloneLookUpWithNewID(Long newID) {
        // The copy keeps the entity code, name and data type but replaces the comment with the
        // marker, so the original comment is lost; the id is the caller's choice, and
        // getLeftJoinForLookUp passes the negated id.
        assert (isLookUp());
        return new StructFieldPersisted(
                newID,
                this.getEntityCode(),
                this.getName(),
                this.getDataType(),
                this.isUnique(),
                this.isNullable(),
                this.getPartOfStructId(),
                this.getDisplayName(),
                CLONED_LOOKUP_FIELD_COMMENT,
                this.getHtmlWebComponentId(),
                this.isPartOfCandidateKey()
        );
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
