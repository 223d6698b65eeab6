/*
 * Flat transfer object carrying every field any kind of data type might use: lookup, array and map
 * references, struct naming and timeline flags, and application extension settings. The copy
 * constructor fills a kind-specific field only when the source is the matching persisted subclass,
 * leaving it null or false otherwise, so readers must check the data type kind before trusting
 * those fields. In JSON the kind travels as an int through `getDataTypeEnumValue` and
 * `setDataTypeEnumValue`, while the enum accessors are ignored. The change-log files stay a raw
 * string here and are parsed back into a collection by `ApplicationTypePersisted`.
 */
package com.tellario.spark.model.datatype.persisted;

import com.tellario.core.model.VersionedEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class DataTypeDTO extends VersionedEntity {

    /**
     * Serialized only as its int value; the enum accessors are hidden from JSON.
     */
    private DataTypeEnum dataTypeEnum;
    private Long displayContextId;

    /**
     * Computed from the kind only by the full constructor; `setDataTypeEnum` does not update it,
     * so after deserialization it holds whatever value the input carried.
     */
    private boolean isAtomic;
    private String name;

    /**
     * Set by the copy constructor only for a `StructLookUpTypePersisted` source; null for every
     * other kind.
     */
    private Long referencedStructTypeId;
    /**
     * Set only for an `ArrayTypePersisted` source.
     */
    private Long arrayElementTypeId;
    /**
     * This field and the next are both filled only from a `MapTypePersisted` source.
     */
    private Long mapKeyTypeId;
    private Long mapValueTypeId;

    /**
     * These naming fields are copied only from a `StructTypePersisted` source and are null
     * otherwise.
     */
    private String apiName;
    private String displayName;
    private String pluralDisplayName;
    private String recordName;
    private String description;

    /**
     * These flags are copied only from a `StructTypePersisted` source and default to false for
     * every other kind.
     */
    private boolean isVersioningEnabled;
    private boolean isValidTimelineEnabled;
    private boolean isTransactionTimelineEnabled;
    private boolean isExternalIdNeeded;
    private String externalIdFieldName;
    private boolean isTransactional;
    private boolean isCompleteSnapshot;
    private boolean isIncrementalSnapshot;

    /**
     * These application fields are copied only from an `ApplicationTypePersisted` source.
     */
    private Long applicationDataTypeCustomWebAppContentId;
    /**
     * Boxed so that an unset value can be null; `ApplicationTypePersisted` reads null as false.
     */
    private Boolean isCustomAppExtensionSchemaNeeded;
    /**
     * Serialized form of the application's change-log collection; an application source always
     * yields a string here, empty only if its collection was null.
     */
    private String appExtSchemaChangLogFiles;
    /**
     * The copy constructor reads this only when the source is a `StructTypePersisted`; for any
     * other source it is false.
     */
    private boolean isAsset;



    public DataTypeDTO() {
    }

    /**
     * `dataTypeEnum` must be non-null because `isAtomic` is derived from it here; `isDeleted` is
     * handed to `VersionedEntity` with the id and entity code.
     */
    public DataTypeDTO(Long id, String entityCode, DataTypeEnum dataTypeEnum, Long displayContextId, String name, boolean isDeleted,
                       Long referencedStructTypeId, Long arrayElementTypeId, Long mapKeyTypeId, Long mapValueTypeId, String apiName, String displayName, String pluralDisplayName,
                       String recordName, String description, boolean isVersioningEnabled, boolean isValidTimelineEnabled, boolean isTransactionTimelineEnabled,
                       boolean isExternalIdNeeded, String externalIdFieldName, boolean isTransactional, Long applicationDataTypeCustomWebAppContentId, Boolean isCustomAppExtensionSchemaNeeded,String appExtSchemaChangLogFiles, boolean isCompleteSnapshot, boolean isIncrementalSnapshot, boolean isAsset) {
        super(id, entityCode, isDeleted);
        this.dataTypeEnum = dataTypeEnum;
        this.displayContextId = displayContextId;
        this.isAtomic = dataTypeEnum.isAtomic();
        this.name = name;
        this.referencedStructTypeId = referencedStructTypeId;
        this.arrayElementTypeId = arrayElementTypeId;
        this.mapKeyTypeId = mapKeyTypeId;
        this.mapValueTypeId = mapValueTypeId;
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
        this.applicationDataTypeCustomWebAppContentId = applicationDataTypeCustomWebAppContentId;
        this.isCustomAppExtensionSchemaNeeded = isCustomAppExtensionSchemaNeeded;
        this.appExtSchemaChangLogFiles = appExtSchemaChangLogFiles;
        this.isCompleteSnapshot = isCompleteSnapshot;
        this.isIncrementalSnapshot = isIncrementalSnapshot;
        this.isAsset = isAsset;
    }
    /**
     * Picks each kind-specific value with an `instanceof` check and a cast. For example, an
     * `ArrayTypePersisted` source yields its element type id, null map, lookup and struct fields,
     * and false for every struct flag. For an application source, the change-log collection is
     * serialized to a string through `getAppExtSchemaChangLogFiles`.
     */
    public DataTypeDTO(DataTypePersisted dataTypePersisted) {
        this(
                dataTypePersisted.getId(),
                dataTypePersisted.getEntityCode(),
                dataTypePersisted.getDataTypeEnum(),
                dataTypePersisted.getDisplayContextId(),
                dataTypePersisted.getName(),
                dataTypePersisted.isDeleted(),
                dataTypePersisted instanceof StructLookUpTypePersisted ? ((StructLookUpTypePersisted) dataTypePersisted).getReferencedStructTypeId() : null,
                dataTypePersisted instanceof ArrayTypePersisted ? ((ArrayTypePersisted) dataTypePersisted).getElementTypeId() : null,
                dataTypePersisted instanceof MapTypePersisted ? ((MapTypePersisted) dataTypePersisted).getKeyTypeId() : null,
                dataTypePersisted instanceof MapTypePersisted ? ((MapTypePersisted) dataTypePersisted).getValueTypeId() : null,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).getApiName() : null,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).getDisplayName() : null,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).getPluralDisplayName() : null,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).getRecordName() : null,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).getDescription() : null,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).isVersioningEnabled() : false,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).isValidTimelineEnabled() : false,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).isTransactionTimelineEnabled() : false,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).isExternalIdNeeded() : false,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).getExternalIdFieldName() : null,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).isTransactional() : false,
                dataTypePersisted instanceof ApplicationTypePersisted ? ((ApplicationTypePersisted) dataTypePersisted).getApplicationDataTypeCustomWebAppContentId() : null,
                dataTypePersisted instanceof ApplicationTypePersisted ? ((ApplicationTypePersisted) dataTypePersisted).getCustomAppExtensionSchemaNeeded() : null,
                dataTypePersisted instanceof ApplicationTypePersisted ? ((ApplicationTypePersisted) dataTypePersisted).getAppExtSchemaChangLogFiles() : null,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).isCompleteSnapshot() : false,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).isIncrementalSnapshot() : false,
                dataTypePersisted instanceof StructTypePersisted ? ((StructTypePersisted) dataTypePersisted).isAsset() : false
        );
    }

    /**
     * Hidden from JSON so the kind is carried only by the int accessors below.
     */
    @JsonIgnore
    public DataTypeEnum getDataTypeEnum() {
        return dataTypeEnum;
    }

    @JsonIgnore
    public void setDataTypeEnum(DataTypeEnum dataTypeEnum) {
        this.dataTypeEnum = dataTypeEnum;
    }

    /**
     * Throws `NullPointerException` if the kind is unset, as after the no-arg constructor.
     */
    public int getDataTypeEnumValue() {
        return this.dataTypeEnum.getValue();
    }

    /**
     * Converts the int back to the enum through `DataTypeEnum.valueOf(int)`; `isAtomic` is not
     * recomputed here.
     */
    public void setDataTypeEnumValue(int dataTypeEnum) {
        this.setDataTypeEnum(DataTypeEnum.valueOf(dataTypeEnum));
    }

    public Long getDisplayContextId() {
        return displayContextId;
    }

    public void setDisplayContextId(Long displayContextId) {
        this.displayContextId = displayContextId;
    }

    /**
     * Holds the value derived at construction or set explicitly; it is not kept in step with later
     * kind changes.
     */
    public boolean isAtomic() {
        return isAtomic;
    }

    public void setAtomic(boolean atomic) {
        isAtomic = atomic;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getReferencedStructTypeId() {
        return referencedStructTypeId;
    }

    public void setReferencedStructTypeId(Long referencedStructTypeId) {
        this.referencedStructTypeId = referencedStructTypeId;
    }

    public Long getArrayElementTypeId() {
        return arrayElementTypeId;
    }

    public void setArrayElementTypeId(Long arrayElementTypeId) {
        this.arrayElementTypeId = arrayElementTypeId;
    }

    public Long getMapKeyTypeId() {
        return mapKeyTypeId;
    }

    public void setMapKeyTypeId(Long mapKeyTypeId) {
        this.mapKeyTypeId = mapKeyTypeId;
    }

    public Long getMapValueTypeId() {
        return mapValueTypeId;
    }

    public void setMapValueTypeId(Long mapValueTypeId) {
        this.mapValueTypeId = mapValueTypeId;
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

    public boolean isTransactionTimelineEnabled() {
        return isTransactionTimelineEnabled;
    }

    public void setTransactionTimelineEnabled(boolean transactionTimelineEnabled) {
        isTransactionTimelineEnabled = transactionTimelineEnabled;
    }

    public boolean isExternalIdNeeded() {
        return isExternalIdNeeded;
    }

    public void setExternalIdNeeded(boolean externalIdNeeded) {
        isExternalIdNeeded = externalIdNeeded;
    }

    public String getExternalIdFieldName() {
        return externalIdFieldName;
    }

    public void setExternalIdFieldName(String externalIdFieldName) {
        this.externalIdFieldName = externalIdFieldName;
    }

    public boolean isTransactional() {
        return isTransactional;
    }

    public void setTransactional(boolean transactional) {
        isTransactional = transactional;
    }

    public Long getApplicationDataTypeCustomWebAppContentId() {
        return applicationDataTypeCustomWebAppContentId;
    }

    public void setApplicationDataTypeCustomWebAppContentId(Long applicationDataTypeCustomWebAppContentId) {
        this.applicationDataTypeCustomWebAppContentId = applicationDataTypeCustomWebAppContentId;
    }

    /**
     * May return null, unlike the primitive flags; callers needing a `boolean` must handle that
     * case.
     */
    public Boolean getCustomAppExtensionSchemaNeeded() {
        return isCustomAppExtensionSchemaNeeded;
    }

    public void setCustomAppExtensionSchemaNeeded(Boolean customAppExtensionSchemaNeeded) {
        isCustomAppExtensionSchemaNeeded = customAppExtensionSchemaNeeded;
    }

    /**
     * Returned unparsed; `ApplicationTypePersisted` turns a blank value into an empty collection
     * and parses any other value.
     */
    public String getAppExtSchemaChangLogFiles() {
        return appExtSchemaChangLogFiles;
    }

    public void setAppExtSchemaChangLogFiles(String appExtSchemaChangLogFiles) {
        this.appExtSchemaChangLogFiles = appExtSchemaChangLogFiles;
    }

    /**
     * Mirrors the source's asset flag only for struct sources;
     * `ApplicationTypePersisted(DataTypeDTO, ...)` reads it back into the application's own flag.
     */
    public boolean isAsset() {
        return isAsset;
    }

    public void setAsset(boolean asset) {
        isAsset = asset;
    }
}
