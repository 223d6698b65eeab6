/*
 * Models a structured data type as a list of fields plus naming and storage-mode flags. It adds
 * missing system fields (ID, external ID, is_deleted and the created/modified audit fields), first
 * checking each field's data type enum. The flags choose the table and view names, and a helper
 * built from this object supplies the convention-based names. Sorting fields by id drives the
 * generated SQL projections, lookup joins and importable-field lists. validate() gathers naming,
 * key, prefix and duplicate-field errors into one lazily built stream.
 */
package com.tellario.spark.model.datatype.persisted;

import com.tellario.core.model.Entity;
import com.tellario.core.model.ErrorCodes;
import com.tellario.core.model.ValidationError;
import com.tellario.core.model.identity.BasePrincipalHelper;
import com.tellario.util.RandomString;
import com.tellario.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Extends DataTypePersisted, which holds the id, entity code, name and display context id used
 * throughout for derived names.
 */
public class StructTypePersisted extends DataTypePersisted {


    /**
     * Live list returned by getFields and extended in place by the add...IfNotExists methods, so
     * it must be non-null and accept add before those run.
     */
    private List<StructFieldPersisted> fields;

    private String apiName;
    private String displayName;
    private String pluralDisplayName;
    private String recordName;
    private String description;
    /**
     * The versioning and timeline flags combine into the versioned bi-temporal and bi-temporal
     * modes below; the two snapshot flags pick the snapshot table in getTableName.
     */
    private boolean isVersioningEnabled;
    private boolean isValidTimelineEnabled;
    private boolean isTransactionTimelineEnabled;
    private boolean isExternalIdNeeded;
    private String externalIdFieldName;
    private boolean isCompleteSnapshot;
    private boolean isIncrementalSnapshot;

    /**
     * Counts against isStandardWithExternalId.
     */
    private boolean isTransactional;

    /**
     * In a marketplace context, an asset struct skips the name-prefix checks, and its non-asset
     * fields are checked for the prefix instead.
     */
    private boolean isAsset;
    /**
     * Built during field initialisation with a reference to this object, so its names follow later
     * changes to this struct; it is final and its setter discards input, so deserialisation never
     * replaces it.
     */
    private final StructTypePersistedConventionBasedNames structTypePersistedConventionBasedNames = new StructTypePersistedConventionBasedNames(this);



    /**
     * Leaves fields null; the isContains checks then return false, but getSortedFields, getIDField
     * and validate need a list.
     */
    public StructTypePersisted() {

    }

    /**
     * Generates a new random entity code and leaves every flag false and every descriptive name
     * null.
     */
    public StructTypePersisted(Long id, Collection<StructFieldPersisted> fields, String name, Long displayContextId) {
        super(id, RandomString.getRandomCode(), name, displayContextId);
        // Copied into an ArrayList, so later appends by the add methods never touch the caller's
        // collection.
        this.fields = new ArrayList<>(fields);
    }

    /**
     * Unlike the shorter constructor, this one keeps the given list itself, so appends and
     * in-place changes are shared with the caller.
     */
    public StructTypePersisted(Long id, String entityCode, List<StructFieldPersisted> fields, String name, Long displayContextId, String apiName, String displayName, String pluralDisplayName, String recordName, String description, boolean isVersioningEnabled, boolean isValidTimelineEnabled, boolean isTransactionTimelineEnabled, boolean isExternalIdNeeded, String externalIdFieldName, boolean isTransactional, boolean isCompleteSnapshot,boolean isIncrementalSnapshot, boolean isAsset) {
        super(id, entityCode, name, displayContextId);
        this.fields = fields;
        this.apiName = apiName;
        this.displayName = displayName;
        this.pluralDisplayName = pluralDisplayName;
        this.recordName = recordName;
        this.description = description;
        this.isVersioningEnabled = isVersioningEnabled;
        this.isValidTimelineEnabled = isValidTimelineEnabled;
        this.isTransactionTimelineEnabled = isTransactionTimelineEnabled;
        this.isExternalIdNeeded = isExternalIdNeeded;
        this.externalIdFieldName = externalIdFieldName;
        this.isTransactional = isTransactional;
        this.isCompleteSnapshot = isCompleteSnapshot;
        this.isIncrementalSnapshot = isIncrementalSnapshot;
        this.isAsset = isAsset;
    }

    /**
     * Copies every descriptive value and flag from the DTO, taking the field list from a separate
     * argument.
     */
    public StructTypePersisted(DataTypeDTO dataTypeDTO, List<StructFieldPersisted> fields) {
        this(dataTypeDTO.getId(),
                dataTypeDTO.getEntityCode(),
                fields,
                dataTypeDTO.getName(),
                dataTypeDTO.getDisplayContextId(),
                dataTypeDTO.getApiName(),
                dataTypeDTO.getDisplayName(),
                dataTypeDTO.getPluralDisplayName(),
                dataTypeDTO.getRecordName(),
                dataTypeDTO.getDescription(),
                dataTypeDTO.isVersioningEnabled(),
                dataTypeDTO.isValidTimelineEnabled(),
                dataTypeDTO.isTransactionTimelineEnabled(),
                dataTypeDTO.isExternalIdNeeded(),
                dataTypeDTO.getExternalIdFieldName(), dataTypeDTO.isTransactional(), dataTypeDTO.isCompleteSnapshot(), dataTypeDTO.isIncrementalSnapshot(), dataTypeDTO.isAsset());
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<StructFieldPersisted> getFields() {
        return fields;
    }

    /**
     * Builds a new list ordered by id with null ids first, so ids 5, null, 2 come out as null, 2,
     * 5; fields created by the add methods have null ids and lead. The stored order never changes.
     */
    public List<StructFieldPersisted> getSortedFields() {
        return fields.stream()
                .sorted(Comparator.comparing(Entity::getId, Comparator.nullsFirst(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }

    /**
     * Replaces the list reference, so the same append rules apply to the new list.
     */
    public void setFields(List<StructFieldPersisted> fields) {
        this.fields = fields;
    }

    /**
     * Case-insensitive match on entity code, returning the first hit. Fields reporting isNewEntity
     * are skipped, so a field still waiting to be saved cannot be found here.
     */
    @JsonIgnore
    public Optional<StructFieldPersisted> getFieldByCode(String fieldEntityCode) {
        return fields.stream()
                .filter(structFieldPersisted -> !structFieldPersisted.isNewEntity())
                .filter(structFieldPersisted -> structFieldPersisted.getEntityCode().equalsIgnoreCase(fieldEntityCode))
                .findFirst();
    }


    /**
     * Hidden from JSON so it is not read as a property setter. It mutates the field objects shared
     * with the stored list, even though it iterates a sorted copy.
     */
    @JsonIgnore
    public void setFieldDataType(Map<Long, DataTypePersisted> dataTypePersistedById) {
        getSortedFields()
                .forEach(structFieldPersisted -> {
                   // Atomic fields and fields whose data type id is missing from the map keep
                   // their current data type.
                   if(!structFieldPersisted.isAtomic() && dataTypePersistedById.containsKey(structFieldPersisted.getDataTypeId()))
                   {
                       structFieldPersisted.setDataType(dataTypePersistedById.get(structFieldPersisted.getDataTypeId()));
                   }
            });
    }


    /**
     * Like every isContains check below, returns false for a null list and for an empty one, and
     * reads each field's data type enum, so every field needs a data type.
     */
    @JsonIgnore
    public boolean isContainsID() {
        if (getFields() == null) {
            return false;
        }
        return getFields().stream()                 .anyMatch(structFieldPersisted -> structFieldPersisted.getDataType().getDataTypeEnum() == DataTypeEnum.ID);
    }
    /**
     * Used by addNewModifiedByIfNotExists so a repeated call does not append a second modified_by
     * field.
     */
    @JsonIgnore
    public boolean isContainsModifiedBy() {
        if (getFields() == null) {
            return false;
        }
        return getFields().stream()                 .anyMatch(structFieldPersisted -> structFieldPersisted.getDataType().getDataTypeEnum() == DataTypeEnum.MODIFIED_BY);
    }


    @JsonIgnore
    public boolean isContainsModifiedOn() {
        if (getFields() == null) {
            return false;
        }
        return getFields().stream()                 .anyMatch(structFieldPersisted -> structFieldPersisted.getDataType().getDataTypeEnum() == DataTypeEnum.MODIFIED_ON);
    }


    @JsonIgnore
    public boolean isContainsDeleted() {
        if (getFields() == null) {
            return false;
        }
        return getFields().stream()                 .anyMatch(structFieldPersisted -> structFieldPersisted.getDataType().getDataTypeEnum() == DataTypeEnum.IS_DELETED);
    }


    @JsonIgnore
    public boolean isContainsCreatedOn() {
        if (getFields() == null) {
            return false;
        }
        return getFields().stream()                 .anyMatch(structFieldPersisted -> structFieldPersisted.getDataType().getDataTypeEnum() == DataTypeEnum.CREATED_ON);
    }


    @JsonIgnore
    public boolean isContainsCreatedBy() {
        if (getFields() == null) {
            return false;
        }
        return getFields().stream()                 .anyMatch(structFieldPersisted-> structFieldPersisted.getDataType().getDataTypeEnum() == DataTypeEnum.CREATED_BY);
    }

    /**
     * For a struct named orders this gives orders_id, used as both name arguments of the new ID
     * field.
     */
    private String getDefaultIDFieldName() {
        return getName() + "_id";
    }

    /**
     * Built with a null id and null entity code and linked to this struct through getId(), so it
     * stays unsaved until persisted.
     */
    private StructFieldPersisted createNewIDField() {
        return new StructFieldPersisted(null,
                null,
                getDefaultIDFieldName(),
                new AtomicDataTypePersisted.IDTypePersisted(),
                false,
                false,
                getId(),
                getDefaultIDFieldName(),
                "Unique Identifier (key) for " + getName(),
                null,
                false);
    }

    /**
     * Idempotent: the field is appended only when no field has the ID enum, and it goes to the end
     * of the stored list.
     */
    public void addNewIDFieldIfNotExists() {
        if (!isContainsID()) {
            StructFieldPersisted newIDField = createNewIDField();
            fields.add(newIDField);
        }
    }

    /**
     * Selects by the ID enum; the assertion runs only with assertions enabled, so otherwise two ID
     * fields yield the first in stored order and none throws IndexOutOfBoundsException.
     */
    @JsonIgnore
    public StructFieldPersisted getIDField() {
        List<StructFieldPersisted> idFields = getFields().stream()
                .filter(structFieldPersisted -> structFieldPersisted.getDataType().getDataTypeEnum() == DataTypeEnum.ID)
                .collect(Collectors.toList());
        assert idFields.size() == 1;
        return idFields.get(0);
    }


    /**
     * Matches on the EXTERNAL_ID enum, whereas getExternalIDField matches on the field's own
     * isExternalID flag.
     */
    @JsonIgnore
    public boolean isContainsExternalID() {
        if (getFields() == null) {
            return false;
        }
        return getFields().stream()
                .anyMatch(structFieldPersisted -> structFieldPersisted.getDataType().getDataTypeEnum() == DataTypeEnum.EXTERNAL_ID);
    }

    /**
     * For a struct named orders this gives orders_external_id.
     */
    private String getDefaultExternalIDFieldName() {
        return getName() + "_external_id";
    }


    /**
     * The first name argument uses getExternalIdFieldName, so a custom name wins; the second
     * always uses the default name.
     */
    private StructFieldPersisted createNewExternalIDField() {
        return new StructFieldPersisted(null,
                null,
                getExternalIdFieldName(),
                new AtomicDataTypePersisted.ExternalIDTypePersisted(),
                true,
                false,
                getId(),
                getDefaultExternalIDFieldName(),
                "Unique Identifier (key) for " + getName(),
                null,
                false);
    }

    /**
     * Uses fixed names, so every struct receiving this field gets the same is_deleted column.
     */
    private StructFieldPersisted createNewIsDeletedField() {
        return new StructFieldPersisted(null,
                null,
                "is_deleted",
                new AtomicDataTypePersisted.IsDeletedPersisted(),
                false,
                false,
                getId(),
                "is_deleted",
                "Identifies if this record is deleted",
                null,
                false);
    }

    /**
     * Fixed names like the other audit fields; each of these creators builds a new object per
     * call.
     */
    private StructFieldPersisted createNewModifiedByField() {
        return new StructFieldPersisted(null,
                null,
                "modified_by",
                new AtomicDataTypePersisted.ModifiedByPersisted(),
                false,
                false,
                getId(),
                "modified_by",
                "Identifies who updated this record last",
                null,
                false);
    }

    private StructFieldPersisted createNewCreatedByField() {
        return new StructFieldPersisted(null,
                null,
                "created_by",
                new AtomicDataTypePersisted.CreatedByPersisted(),
                false,
                false,
                getId(),
                "created_by",
                "Identifies who created this record",
                null,
                false);
    }

    private StructFieldPersisted createNewCreatedOnField() {
        return new StructFieldPersisted(null,
                null,
                "created_on",
                new AtomicDataTypePersisted.CreatedOnPersisted(),
                false,
                false,
                getId(),
                "created_on",
                "Identifies when this record was created",
                null,
                false);
    }

    private StructFieldPersisted createNewModifiedOnField() {
        return new StructFieldPersisted(null,
                null,
                "modified_on",
                new AtomicDataTypePersisted.ModifiedOnPersisted(),
                false,
                false,
                getId(),
                "modified_on",
                "Identifies when this record was modified last",
                null,
                false);
    }

    /**
     * Does nothing unless an external ID is needed, which versioning alone makes true; otherwise
     * appends a field only when none has the EXTERNAL_ID enum.
     */
    public void addNewExternalIDFieldIfNotExists() {

        if(!isExternalIdNeeded())
        {
            return;
        }
        if (!isContainsExternalID()) {
            StructFieldPersisted newExternalIDField = createNewExternalIDField();
            fields.add(newExternalIDField);
        }
    }

    /**
     * Each add method below follows the same check-then-append pattern and is safe to call
     * repeatedly.
     */
    public void addNewIsDeletedFieldIfNotExists() {

        if (!isContainsDeleted()) {
            StructFieldPersisted newDeletedField = createNewIsDeletedField();
            fields.add(newDeletedField);
        }
    }

    public void addNewCreatedByFieldIfNotExists() {
        if (!isContainsCreatedBy()) {
            StructFieldPersisted newCreatedBy = createNewCreatedByField();
            fields.add(newCreatedBy);
        }
    }

    public void addNewCreatedOnFieldIfNotExists() {
        if (!isContainsCreatedOn()) {
            StructFieldPersisted newCreatedOn = createNewCreatedOnField();
            fields.add(newCreatedOn);
        }
    }

    public void addNewModifiedOnFieldIfNotExists() {
        if (!isContainsModifiedOn()) {
            StructFieldPersisted modifiedOnField = createNewModifiedOnField();
            fields.add(modifiedOnField);
        }
    }

    public void addNewModifiedByIfNotExists() {
        if (!isContainsModifiedBy()) {
            StructFieldPersisted modifiedBy = createNewModifiedByField();
            fields.add(modifiedBy);
        }
    }
    /**
     * The assertion runs only with assertions enabled; without it, the first flagged field in
     * stored order is returned, and none throws IndexOutOfBoundsException.
     */
    @JsonIgnore
    public StructFieldPersisted getExternalIDField() {
        List<StructFieldPersisted> externalIdFields = getFields().stream()
                .filter(structFieldPersisted -> structFieldPersisted.isExternalID())
                .collect(Collectors.toList());
        assert externalIdFields.size() == 1;
        return externalIdFields.get(0);
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPluralDisplayName() {
        return pluralDisplayName;
    }

    public void setPluralDisplayName(String pluralDisplayName) {
        this.pluralDisplayName = pluralDisplayName;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Keeps the same id and entity code, so the copy stands for the same entity. Values are read
     * through getters, so a blank external id name is stored as the default name and versioning
     * stores the external ID flag as true.
     */
    public StructTypePersisted cloneWithUpdatedFields(List<StructFieldPersisted> updatedFields) {
        return new StructTypePersisted(getId(),
                getEntityCode(),
                updatedFields,
                getName(),
                getDisplayContextId(),
                getApiName(),
                getDisplayName(),
                getPluralDisplayName(),
                getRecordName(),
                getDescription(),
                isVersioningEnabled(),
                isValidTimelineEnabled(),
                isTransactionTimelineEnabled(),
                isExternalIdNeeded(),
                getExternalIdFieldName(),
                 isTransactional(),
                isCompleteSnapshot(),
                isIncrementalSnapshot()
                ,
                isAsset()
        );
    }

    /**
     * READ_ONLY means it is written to JSON but ignored on input; columns are joined with commas
     * and no spaces, so a and b give a,b and no fields give an empty string.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getImportableFieldNamesAsCommaSeparatedList() {
        return getImportableFields().stream()
                .map(StructFieldPersisted::getColumnNameForStaging)
                .collect(Collectors.joining(","));
    }


    /**
     * Same as above but with every field whose isExternalID flag is set left out.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getImportableFieldNamesAsCommaSeparatedListWithoutExternalId() {
        return getImportableFields().stream()
                .filter(structFieldPersisted -> !structFieldPersisted.isExternalID())
                .map(StructFieldPersisted::getColumnNameForStaging)
                .collect(Collectors.joining(","));
    }

    /**
     * Falls back to the derived default when the stored name is blank, so a struct named orders
     * with an empty name gives orders_external_id.
     */
    public String getExternalIdFieldName() {
        if(StringUtils.isBlank(externalIdFieldName)) {
            return getDefaultExternalIDFieldName();
        }
        return externalIdFieldName;
    }

    public void setExternalIdFieldName(String externalIdFieldName) {
        this.externalIdFieldName = externalIdFieldName;
    }

    public boolean isVersioningEnabled() {
        return isVersioningEnabled;
    }

    public void setVersioningEnabled(boolean versioningEnabled) {
        isVersioningEnabled = versioningEnabled;
    }

    public boolean isValidTimelineEnabled() {
        return isValidTimelineEnabled;
    }

    public void setValidTimelineEnabled(boolean validTimelineEnabled) {
        isValidTimelineEnabled = validTimelineEnabled;
    }

    public boolean isTransactionTimelineEnabled() {
        return isTransactionTimelineEnabled;
    }

    public void setTransactionTimelineEnabled(boolean transactionTimelineEnabled) {
        isTransactionTimelineEnabled = transactionTimelineEnabled;
    }

    public boolean isCompleteSnapshot() {
        return isCompleteSnapshot;
    }

    public void setCompleteSnapshot(boolean completeSnapshot) {
        isCompleteSnapshot = completeSnapshot;
    }

    public boolean isIncrementalSnapshot() {
        return isIncrementalSnapshot;
    }

    public void setIncrementalSnapshot(boolean incrementalSnapshot) {
        isIncrementalSnapshot = incrementalSnapshot;
    }

    /**
     * Versioning forces true whatever the stored flag says, so clearing the flag has no effect
     * while versioning stays on.
     */
    public boolean isExternalIdNeeded() {

        if(isVersioningEnabled()) {
            return true;
        }
        return isExternalIdNeeded;
    }

    public void setExternalIdNeeded(boolean externalIdNeeded) {
        isExternalIdNeeded = externalIdNeeded;
    }
    /**
     * Needs versioning and both timelines; structs with versioning but only one timeline are
     * neither this nor bi-temporal.
     */
    @JsonIgnore
    public boolean isVersionedBiTemporal() {
        return isVersioningEnabled() && isTransactionTimelineEnabled() && isValidTimelineEnabled();
    }
    /**
     * Differs from the versioned mode only by versioning being off, so the two modes never hold
     * together.
     */
    @JsonIgnore
    public boolean isBiTemporal() {
        return !isVersioningEnabled() && isTransactionTimelineEnabled() && isValidTimelineEnabled();
    }
    /**
     * True only for a struct needing an external ID that is in none of the versioned, bi-temporal,
     * snapshot or transactional modes.
     */
    @JsonIgnore
    public  boolean isStandardWithExternalId() {
        return isExternalIdNeeded()
                && !isVersionedBiTemporal()
                && !isBiTemporal()
                && !isCompleteSnapshot()
                && !isIncrementalSnapshot()
                && !isTransactional();
    }

    /**
     * No JsonIgnore on this getter, so the helper is written to JSON while its setter drops any
     * incoming value.
     */
    public StructTypePersistedConventionBasedNames getStructTypePersistedConventionBasedNames() {
        return structTypePersistedConventionBasedNames;
    }

    @JsonIgnore
    public void setStructTypePersistedConventionBasedNames(StructTypePersistedConventionBasedNames structTypePersistedConventionBasedNames) {
        // Intentionally ignored: the names are always derived from this struct.
    }

    public boolean isTransactional() {
        return isTransactional;
    }

    public void setTransactional(boolean transactional) {
        isTransactional = transactional;
    }

    public boolean isAsset() {
        return isAsset;
    }

    public void setAsset(boolean asset) {
        isAsset = asset;
    }
    /**
     * Bi-temporal modes take precedence: versioning with both timelines plus complete snapshot
     * still returns the revisions table name.
     */
    @JsonIgnore
    public String getTableName() {
        if(isVersionedBiTemporal() || isBiTemporal())
        {
            return getStructTypePersistedConventionBasedNames().getRevisionsTableName();
        }
        if(isIncrementalSnapshot() || isCompleteSnapshot())
        {
            return getStructTypePersistedConventionBasedNames().getSnapshotTableName();
        }
        return getName();
    }
    /**
     * Any bi-temporal or snapshot mode reads through the versioned view; otherwise the struct name
     * serves as both table and view.
     */
    @JsonIgnore
    public String getApplicationViewName() {
        if(isVersionedBiTemporal() || isBiTemporal() || isIncrementalSnapshot() || isCompleteSnapshot())
        {
            return getStructTypePersistedConventionBasedNames().getVersionedViewName();
        }
        return getName();
    }

    /**
     * Name and apiName must be non-null, as both are dereferenced. The result is a single-use
     * stream: the fixed checks build their errors now, while field-level errors are created as the
     * stream is consumed.
     */
    @JsonIgnore
    public Stream<ValidationError> validate() {
        // Errors come out in check order: name, api name, name equal to api name, ID, external ID,
        // prefix rules, duplicate field names, invalid field names.
        Stream<ValidationError> validationErrorStream = Stream.of();

        if (!StringUtils.isAlphaNumericWithUnderscore(getName())) {
            ValidationError structNameNotValidError = ErrorCodes.getError(
                    4010L,
                    getName());
            validationErrorStream = Stream.concat(validationErrorStream, Stream.of(structNameNotValidError));
        }

        if (!StringUtils.isAlphaNumericWithUnderscore(getApiName())) {
            ValidationError apiNameNotValidError = ErrorCodes.getError(
                    4014L,
                    getApiName());
            validationErrorStream = Stream.concat(validationErrorStream, Stream.of(apiNameNotValidError));
        }
        // Case-insensitive, so a name of Orders and an api name of orders raise error 4013.
        if (getName().equalsIgnoreCase(getApiName())) {
            ValidationError apiNameError = ErrorCodes.getError(
                    4013L,
                    getApiName());
            validationErrorStream = Stream.concat(validationErrorStream, Stream.of(apiNameError));
        }

        if (!isContainsID()) {
            ValidationError idNotExistsError = ErrorCodes.getError(
                    4016L,
                    getName());
            validationErrorStream = Stream.concat(validationErrorStream, Stream.of(idNotExistsError));
        }
        // Because versioning forces isExternalIdNeeded, a versioned struct without an external ID
        // field always gets error 4017.
        if (isExternalIdNeeded()) {
            if (!isContainsExternalID()) {
                ValidationError externalIDNotExistsError = ErrorCodes.getError(
                        4017L,
                        getName());
                validationErrorStream = Stream.concat(validationErrorStream, Stream.of(externalIDNotExistsError));
            }
        }

        // Takes the stream built so far and returns it with the prefix errors appended.
        validationErrorStream = getMarketPlaceValidationErrors(validationErrorStream);
        validationErrorStream = Stream.concat(validationErrorStream, getDuplicateFieldNameErrors());
        validationErrorStream = Stream.concat(validationErrorStream, getFieldNameInvalidErrors());


        return validationErrorStream;
    }

    /**
     * Applies prefix rules using the current instance code, so the same struct can pass or fail
     * depending on the context it runs in.
     */
    private Stream<ValidationError> getMarketPlaceValidationErrors(Stream<ValidationError> validationErrorStream) {
        // With prefix xy, a name ab__orders raises 4061 while xy__orders passes; startsWith checks
        // only the leading characters, not the separator.
        String configuredPrefixAllowed = BasePrincipalHelper.getCurrentInstance().getInstanceCode();
        if(getName().contains("__") && !getName().startsWith(configuredPrefixAllowed))
        {
            validationErrorStream = Stream.concat(validationErrorStream, Stream.of(ErrorCodes.getError(4061L, "__", configuredPrefixAllowed )));
        }

        if(getApiName().contains("__") && !getApiName().startsWith(configuredPrefixAllowed))
        {
            validationErrorStream = Stream.concat(validationErrorStream, Stream.of(ErrorCodes.getError(4062L, "__", configuredPrefixAllowed )));
        }

        // Read from the current root context; when set, non-asset structs need both name and api
        // name to start with the prefix.
        boolean createdFromMarketplace = BasePrincipalHelper.getCurrentRootDAGContext().isCreatedFromMarketplace();

        if(createdFromMarketplace && !getName().startsWith(configuredPrefixAllowed) && !isAsset())
        {
            validationErrorStream = Stream.concat(validationErrorStream, Stream.of(ErrorCodes.getError(4063L, configuredPrefixAllowed )));
        }

        if(createdFromMarketplace && !getApiName().startsWith(configuredPrefixAllowed) && !isAsset())
        {
            validationErrorStream = Stream.concat(validationErrorStream, Stream.of(ErrorCodes.getError(4064L, configuredPrefixAllowed )));
        }


        // For an asset, one 4065 error is produced per non-asset field whose name lacks the
        // prefix, so three such fields give three errors.
        if(isAsset())
        {
            Stream<ValidationError> customizationFieldsInAssetMustStartWithPrefix = getFields().stream()
                    .filter(structFieldPersisted -> !structFieldPersisted.isAsset())
                    .filter(structFieldPersisted -> !structFieldPersisted.getName().startsWith(configuredPrefixAllowed))
                    .map(structFieldPersisted -> ErrorCodes.getError(4065L,configuredPrefixAllowed));

            validationErrorStream = Stream.concat(validationErrorStream, customizationFieldsInAssetMustStartWithPrefix);
        }
        return validationErrorStream;
    }

    /**
     * Names are lowercased before grouping, so Amount and amount collide. Each colliding name
     * gives one error whatever its count, and the errors follow the map's unspecified iteration
     * order.
     */
    private Stream<ValidationError> getDuplicateFieldNameErrors() {
        Map<String, List<StructFieldPersisted>> groupedByName = getFields()
                .stream()
                .collect(Collectors.groupingBy(field -> field.getName().toLowerCase()));

        return groupedByName
                .entrySet()
                .stream()
                .filter(fieldsByName -> fieldsByName.getValue().size() > 1)
                .map(Map.Entry::getKey)
                .map(duplicateName -> ErrorCodes.getError(4011L, duplicateName));
    }

    /**
     * One error per failing field, so two fields with the same invalid name give two errors.
     */
    private Stream<ValidationError> getFieldNameInvalidErrors() {
       return  getFields()
                .stream()
                .filter(field -> !StringUtils.isAlphaNumericWithUnderscore(field.getName()))
               .map(field -> ErrorCodes.getError(4012L, field.getName()));
    }


    /**
     * A struct named orders with id 42 gives orders__42__staging; a null id is formatted as the
     * text null.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getStagingTableName() {
        return String.format("%s__%d__staging",
                getName(), getId());
    }

    /**
     * Appends to the staging name, so the example gives orders__42__staging_errors.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getStagingErrorTableName() {
        return getStagingTableName() + "_errors";
    }

    /**
     * Exposes the shared constant to JSON as a read-only property.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getBulkOperationIdColumnName() {
        return BULK_OPERATION_ID_COLUMN_NAME;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public String getRecordIdColumnName() {
        return RECORD_ID_COLUMN_NAME;
    }

    /**
     * Column names shared by every struct's staging tables, not derived from the struct.
     */
    public static final String BULK_OPERATION_ID_COLUMN_NAME = "___operation_id";
    public static final String RECORD_ID_COLUMN_NAME = "__record_id";

    /**
     * Each clone takes the negated id, so field 17 becomes -17 and the clone never shares the
     * original's id; a field not yet persisted gives a clone with a null id. The cast assumes
     * every field reporting isLookUp carries a StructLookUpTypePersisted data type. The returned list cannot be modified.
     */
    @JsonIgnore
    public List<StructFieldPersisted> getAllLookUpFieldsWithReferencedStructsThatHaveExternalId() {
        return  getSortedFields()
                .stream()
                .filter(structFieldPersisted -> structFieldPersisted.isLookUp())
                .filter(structFieldPersisted -> ((StructLookUpTypePersisted) structFieldPersisted.getDataType()).getReferencedStructType().isContainsExternalID())
                .map(structFieldPersisted -> structFieldPersisted.cloneLookUpWithNewID(structFieldPersisted.getId() == null ? null : structFieldPersisted.getId() * -1L))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Unlike the external-id variant, returns the field objects themselves, not clones, in an
     * unmodifiable list; the same cast assumption applies.
     */
    @JsonIgnore
    public List<StructFieldPersisted> getAllLookUpFieldsWithReferencedStructsThatAreVersionedBiTemporalOrBiTemporal() {
        return  getSortedFields()
                .stream()
                .filter(structFieldPersisted -> structFieldPersisted.isLookUp())
                .filter(structFieldPersisted -> ((StructLookUpTypePersisted) structFieldPersisted.getDataType()).getReferencedStructType().isVersionedBiTemporal()
                        ||
                        ((StructLookUpTypePersisted) structFieldPersisted.getDataType()).getReferencedStructType().isBiTemporal())
                .collect(Collectors.toUnmodifiableList());
    }
    /**
     * Fixed alias; the projection shortcuts below prefix each column with it and a dot.
     */
    @JsonIgnore
    public String getStagingTableAlias() {
        return "stagingTable";
    }

    /**
     * Skips the internal ID only when the struct has an external ID field, keeps the external ID,
     * casts to each field's data type and coalesces lookups and is_deleted.
     */
    @JsonIgnore
    public String getAllFieldsPostgresSQLProjectionsWithFieldCastToDataTypeWithStagingTableAliasPrefixed() {
        return getAllFieldsPostgresSQLProjections(false,
                isContainsExternalID(),
                true, false, getStagingTableAlias() +".", false, true, true);
    }

    /**
     * Drops both the internal ID and the external ID, otherwise matching the shortcut above.
     */
    @JsonIgnore
    public String getAllFieldsPostgresSQLProjectionsWithFieldCastToDataTypeWithStagingTableAliasPrefixedWithoutIds() {
        return getAllFieldsPostgresSQLProjections(false,
                true,
                true, true, getStagingTableAlias() +".", false, true, true);
    }
    /**
     * Builds the full lookup list on each call just to test whether it is empty.
     */
    @JsonIgnore
    public boolean isAnyLookupVersionedBiTemporalOrBiTemporal(){
        return !this.getAllLookUpFieldsWithReferencedStructsThatAreVersionedBiTemporalOrBiTemporal().isEmpty();
    }

    /**
     * Each shorter overload passes false, or null for the prefix, for every missing argument and
     * calls the next longer one, ending at the eight-argument version.
     */
    @JsonIgnore
    public String getAllFieldsPostgresSQLProjections(boolean isTypeCastBooleanToText, boolean skipID, boolean isCastToFieldDataType) {
        return getAllFieldsPostgresSQLProjections(isTypeCastBooleanToText, skipID, isCastToFieldDataType, false, null);
    }

    public String getAllFieldsPostgresSQLProjections(boolean isTypeCastBooleanToText, boolean skipID, boolean isCastToFieldDataType, boolean skipExternalID, String prefixEachColumnWith) {
        return getAllFieldsPostgresSQLProjections(isTypeCastBooleanToText, skipID, isCastToFieldDataType, skipExternalID, prefixEachColumnWith, false);
    }

    public String getAllFieldsPostgresSQLProjections(boolean isTypeCastBooleanToText, boolean skipID, boolean isCastToFieldDataType, boolean skipExternalID, String prefixEachColumnWith, boolean isMapFieldToDataType) {
        return getAllFieldsPostgresSQLProjections(isTypeCastBooleanToText, skipID, isCastToFieldDataType, skipExternalID, prefixEachColumnWith, isMapFieldToDataType, false);
    }
    @JsonIgnore
    public String getAllFieldsPostgresSQLProjections(boolean isTypeCastBooleanToText, boolean skipID, boolean isCastToFieldDataType, boolean skipExternalID, String prefixEachColumnWith, boolean isMapFieldToDataType, boolean isCoalesceLookup) {
        return getAllFieldsPostgresSQLProjections(isTypeCastBooleanToText, skipID, isCastToFieldDataType, skipExternalID, prefixEachColumnWith, isMapFieldToDataType, isCoalesceLookup, false);
    }

    /**
     * Fields are projected in id order, so new fields with null ids come first.
     */
    public String getAllFieldsPostgresSQLProjections(boolean isTypeCastBooleanToText, boolean skipID, boolean isCastToFieldDataType, boolean skipExternalID, String prefixEachColumnWith, boolean isMapFieldToDataType, boolean isCoalesceLookup, boolean isCoalesceIsDeleted) {

        // Audit fields are always dropped; skipID removes fields reporting isInternalID, which
        // need not match the enum used by getIDField.
        return getSortedFields()
                .stream()
                .filter(structFieldPersisted -> !skipID || !structFieldPersisted.isInternalID())
                .filter(structFieldPersisted -> !skipExternalID || !structFieldPersisted.isExternalID())
                .filter(structFieldPersisted -> !structFieldPersisted.isAuditField())
                .map(structFieldPersisted -> structFieldPersisted.getPostgresSQLProjection(isTypeCastBooleanToText, isCastToFieldDataType, isMapFieldToDataType, prefixEachColumnWith, isCoalesceLookup, isCoalesceIsDeleted))
                .collect(Collectors.joining(","));
    }
    /**
     * Fragments are concatenated with no separator, so each join fragment must bring its own
     * spacing.
     */
    @JsonIgnore
    public String getAllLookupFieldRefTableLeftJoinsForImport() {

        return  getSortedFields()
                .stream()
                .filter(StructFieldPersisted::isLookUpReferencedTableContainsExternalID)
                .map(structFieldPersisted -> structFieldPersisted.getLeftJoinForLookUp())
                .collect(Collectors.joining());
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public List<String> getImportableFieldNames() {
        return getImportableFields()
                .stream()
                .map(structFieldPersisted -> structFieldPersisted.getColumnNameForStaging())
                .collect(Collectors.toList());
    }

    /**
     * Lookup fields whose referenced struct has an external ID appear twice: as themselves, then
     * as clones with negated ids.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public List<StructFieldPersisted> getImportableFields() {
        // The ID field is excluded only when an external ID field exists; otherwise it stays among
        // the importable fields.
        Stream<StructFieldPersisted> allSelfFieldsExceptID = isContainsExternalID() ? getFieldsExceptID() : getSortedFields().stream();
        Stream<StructFieldPersisted> allFieldsExceptIdAndAudit = allSelfFieldsExceptID
                .filter(field -> !field.getDataType().getDataTypeEnum().isAuditField());

        // For fields id 1, name 2, lookup 3 and external ID 4 (none of them audit), the result is
        // name, lookup, external ID, then the lookup clone with id -3.
        List<StructFieldPersisted> allLookUpFieldsWithReferencedStructsThatHaveExternalId = getAllLookUpFieldsWithReferencedStructsThatHaveExternalId();
        // The result is a new list, so callers may change it without affecting the struct.
        return  Stream.concat(allFieldsExceptIdAndAudit, allLookUpFieldsWithReferencedStructsThatHaveExternalId.stream())
                .collect(Collectors.toList());
    }

    /**
     * Drops the ID field itself, so new fields whose ids are still null stay. With no ID field,
     * every field is returned in id order.
     */
    @JsonIgnore
    public Stream<StructFieldPersisted> getFieldsExceptID() {
        if(!isContainsID()) {
            return getSortedFields().stream();
        }
        StructFieldPersisted idField = getIDField();
        return getSortedFields()
                .stream()
                .filter(field -> field != idField);
    }


}
