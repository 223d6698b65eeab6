/*
 * Persisted form of an application data type, holding its struct mappings, an optional custom web
 * content id, a nullable extension-schema flag, an asset flag and a collection of extension-schema
 * change-log files. The change-log collection is kept as an object but crosses the constructor and
 * DTO boundary as a string: `setAppExtSchemaChangLogFiles` parses it with `SerDeHelper` and
 * `getAppExtSchemaChangLogFiles` writes it back. Once all data types are loaded,
 * `setApplicationStructRelationships` must run to attach the struct objects to each mapping before
 * `getContainedStructById` is used. Schema names combine the entity code, the current principal's
 * tenant, a group instance id and this type's id.
 */
package com.tellario.spark.model.datatype.persisted;

import com.tellario.core.model.ErrorCodes;
import com.tellario.core.model.SerDeHelper;
import com.tellario.core.model.ValidationError;
import com.tellario.core.model.identity.BasePrincipal;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

public class ApplicationTypePersisted extends DataTypePersisted {
    private List<ApplicationStructMapping> applicationStructs;
    private Long applicationDataTypeCustomWebAppContentId;
    private Boolean isCustomAppExtensionSchemaNeeded;
    private boolean isAsset;
    /**
     * Starts as an empty collection, so an object made with the no-arg constructor serializes its
     * change-log files as the empty collection rather than an empty string.
     */
    private AppExtSchemaChangeLogFileCollection appExtSchemaChangeLogFileCollection = new AppExtSchemaChangeLogFileCollection();

    public ApplicationTypePersisted() {
    }

    public ApplicationTypePersisted(Long id, String entityCode, List<ApplicationStructMapping> applicationStructs, String name, Long displayContextId, Long applicationDataTypeCustomWebAppContentId, Boolean isCustomAppExtensionSchemaNeeded,String appExtSchemaChangLogFiles, boolean isAsset) {
        super(id, entityCode, name, displayContextId);
        this.applicationStructs = applicationStructs;
        this.applicationDataTypeCustomWebAppContentId = applicationDataTypeCustomWebAppContentId;
        this.isCustomAppExtensionSchemaNeeded = isCustomAppExtensionSchemaNeeded;
        this.isAsset = isAsset;
        // Goes through the string setter, so a blank or null string becomes an empty collection
        // and any other string is parsed by `SerDeHelper`.
        setAppExtSchemaChangLogFiles(appExtSchemaChangLogFiles);
    }
    /**
     * Copies the DTO's fields and parses its change-log string; the struct mappings are supplied
     * separately because the DTO carries none.
     */
    public ApplicationTypePersisted(DataTypeDTO dataTypeDTO, List<ApplicationStructMapping> applicationStructs) {
        this(dataTypeDTO.getId(),dataTypeDTO.getEntityCode(), applicationStructs, dataTypeDTO.getName(), dataTypeDTO.getDisplayContextId(), dataTypeDTO.getApplicationDataTypeCustomWebAppContentId(), dataTypeDTO.getCustomAppExtensionSchemaNeeded(), dataTypeDTO.getAppExtSchemaChangLogFiles(), dataTypeDTO.isAsset());
    }

    public List<ApplicationStructMapping> getApplicationStructs() {
        return this.applicationStructs;
    }

    public void setApplicationStructs(List<ApplicationStructMapping> applicationStructs) {
        this.applicationStructs = applicationStructs;
    }

    /**
     * Returns the resolved struct of the first mapping whose `structDataTypeId` equals the given
     * id; the primitive id is boxed so `Long.equals` compares values. For example, id 42 matches a
     * mapping with `structDataTypeId` 42, and later duplicates are ignored. A null id returns
     * empty without touching the list, but any other id needs `applicationStructs` to be non-null.
     */
    @JsonIgnore
    public Optional<StructTypePersisted> getContainedStructById(Long structDataTypeId) {
        if (structDataTypeId == null) {
            return Optional.empty();
        }
        return applicationStructs.stream()
                .filter(applicationStructMapping -> structDataTypeId.equals(applicationStructMapping.getStructDataTypeId()))
                .map(ApplicationStructMapping::getStructDataType)
                .findFirst();
    }

    /**
     * For each mapping, looks up its struct id in the map, casts the result to
     * `StructTypePersisted` and stores it, then back-links the mapping to this application. The
     * asserts run only when assertions are enabled. Without them, a missing id stores null as the
     * struct, and a non-struct type fails at the cast with `ClassCastException`.
     */
    @JsonIgnore
    public void setApplicationStructRelationships(Map<Long, DataTypePersisted> dataTypePersistedById) {
        getApplicationStructs().forEach(applicationStructMapping -> {
            assert dataTypePersistedById.containsKey(applicationStructMapping.getStructDataTypeId());
            DataTypePersisted mappedStruct = dataTypePersistedById.get(applicationStructMapping.getStructDataTypeId());
            assert mappedStruct.getDataTypeEnum().equals(DataTypeEnum.STRUCT);
            applicationStructMapping.setStructDataType((StructTypePersisted) mappedStruct);
            assert this.getId().equals(applicationStructMapping.getPartOfApplicationDataTypeId());
            applicationStructMapping.setPartOfApplicationDataType(this);
        });
    }

    public Long getApplicationDataTypeCustomWebAppContentId() {
        return applicationDataTypeCustomWebAppContentId;
    }

    public void setApplicationDataTypeCustomWebAppContentId(Long applicationDataTypeCustomWebAppContentId) {
        this.applicationDataTypeCustomWebAppContentId = applicationDataTypeCustomWebAppContentId;
    }

    /**
     * The `{n,number,#}` patterns print plain digits with no grouping separator, so entity code
     * "HR", tenant 7, group instance 3 and id 1234 give "app_hr_7_3_1234" rather than "1,234". A
     * current principal must be set, or `getCurrent()` cannot supply the tenant.
     */
    @JsonIgnore
    public String getConventionBasedSchemaName(ApplicationGroupInstance applicationGroupInstance) {
        return MessageFormat.format("app_{0}_{1,number,#}_{2,number,#}_{3,number,#}",
                this.getEntityCode().toLowerCase(), BasePrincipal.getCurrent().getTenantId(), applicationGroupInstance.getId(), this.getId());
    }

    /**
     * Same pattern as the base schema name but with the "app_ext_" prefix, so the same inputs give
     * "app_ext_hr_7_3_1234".
     */
    @JsonIgnore
    public String getConventionBasedExtSchemaName(ApplicationGroupInstance applicationGroupInstance) {
        return MessageFormat.format("app_ext_{0}_{1,number,#}_{2,number,#}_{3,number,#}",
                this.getEntityCode().toLowerCase(), BasePrincipal.getCurrent().getTenantId(), applicationGroupInstance.getId(), this.getId());
    }

    /**
     * Yields an empty stream when the name passes `isAlphaNumericWithUnderscore`, otherwise a
     * single error with code 4019 carrying the name; like any stream, the result can be consumed
     * only once.
     */
    @JsonIgnore
    public Stream<? extends ValidationError> validate() {
        Stream<ValidationError> validationErrorStream = Stream.of();
        if (!StringUtils.isAlphaNumericWithUnderscore(this.getName())) {
            ValidationError appNameNotValidError = ErrorCodes.getError(4019L, this.getName()); // application name not valid
            validationErrorStream = Stream.concat(validationErrorStream, Stream.of(appNameNotValidError));
        }
        return validationErrorStream;
    }

    public Boolean getCustomAppExtensionSchemaNeeded() {
        return isCustomAppExtensionSchemaNeeded;
    }

    public void setCustomAppExtensionSchemaNeeded(Boolean customAppExtensionSchemaNeeded) {
        isCustomAppExtensionSchemaNeeded = customAppExtensionSchemaNeeded;
    }

    /**
     * Treats a null flag as false, so callers get a plain `boolean`.
     */
    @JsonIgnore
    public boolean isCustomApplicationExtensionSchemaNeeded() {
        return Objects.requireNonNullElse(getCustomAppExtensionSchemaNeeded(), false);
    }
    /**
     * Returns "" only when the collection is null; an empty collection is still serialized.
     */
    public String getAppExtSchemaChangLogFiles() {
        if(getAppExtSchemaChangeLogFileCollection() == null) {
            return "";
        }
        return SerDeHelper.writeValueAsString(getAppExtSchemaChangeLogFileCollection());
    }
    /**
     * Blank input, including null, resets to a fresh empty collection instead of being parsed.
     */
    public void setAppExtSchemaChangLogFiles(String appExtSchemaChangLogFiles) {
        if(StringUtils.isBlank(appExtSchemaChangLogFiles)) {
            setAppExtSchemaChangeLogFileCollection(new AppExtSchemaChangeLogFileCollection());
        }
        else{
            setAppExtSchemaChangeLogFileCollection(SerDeHelper.readValue(appExtSchemaChangLogFiles, AppExtSchemaChangeLogFileCollection.class));
        }
    }

    @JsonIgnore
    public AppExtSchemaChangeLogFileCollection getAppExtSchemaChangeLogFileCollection() {
        return appExtSchemaChangeLogFileCollection;
    }

    /**
     * This private overload takes a collection as is, while the public one below builds a new
     * collection from a list.
     */
    @JsonIgnore
    private void setAppExtSchemaChangeLogFileCollection(AppExtSchemaChangeLogFileCollection appExtSchemaChangeLogFileCollection) {
        this.appExtSchemaChangeLogFileCollection = appExtSchemaChangeLogFileCollection;
    }

    @JsonIgnore
    public void setAppExtSchemaChangeLogFileCollection(List<AppExtSchemaChangeLogFile> appExtSchemaChangeLogFileCollection) {
        this.appExtSchemaChangeLogFileCollection = new AppExtSchemaChangeLogFileCollection(appExtSchemaChangeLogFileCollection);
    }

    /**
     * Delegates to the collection's `add` and returns whatever boolean it reports.
     */
    @JsonIgnore
    public boolean addAppExtSchemaChangeLongFile(long webContentId, AppExtSchemaChangeLogFile.AppExtLogFileType appExtLogFileType) {
        return this.getAppExtSchemaChangeLogFileCollection().add(webContentId, appExtLogFileType);
    }

    public boolean isAsset() {
        return isAsset;
    }

    public void setAsset(boolean asset) {
        isAsset = asset;
    }
}
