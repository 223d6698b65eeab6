/*
 * Holds one version of the persisted data types as a read-only list with an id index, and computes
 * both the diffs from an older version and the validation errors of this one. getDiffFrom first
 * sets the shared static context in DataTypePersistedDiffLog. It then joins each type's own diffs
 * with removal diffs for structs missing from this version, and sorts all of them by apply order.
 * validate gathers collection-wide duplicate and reserved-name checks, then each struct's and each
 * application's own checks, into one ValidationErrorCollection.
 */
package com.tellario.spark.model.datatype.persisted.diff.core;

import com.tellario.core.model.Entity;
import com.tellario.core.model.ErrorCodes;
import com.tellario.core.model.ValidationError;
import com.tellario.core.model.ValidationErrorCollection;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.spark.model.datatype.persisted.ApplicationTypePersisted;
import com.tellario.spark.model.datatype.persisted.DataTypeEnum;
import com.tellario.spark.model.datatype.persisted.DataTypePersisted;
import com.tellario.spark.model.datatype.persisted.StructFieldPersisted;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;
import com.tellario.spark.model.datatype.persisted.diff.StructDataTypeRemoveDiff;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class DataTypePersistedCollection<T extends DataTypePersisted> extends AbstractList<T> {

    private final List<T> dataTypePersistedList;
    /**
     * Built once in the constructor from the given list. If that list changes afterwards, lookups
     * by id and the list drift apart.
     */
    private final Map<Long, T> dataTypePersistedById;

    public DataTypePersistedCollection(Iterable<T> dataTypePersistedIterable) {
        this(iterableToList(dataTypePersistedIterable));
    }

    /**
     * Copies any Iterable into a new list, in iteration order, so the list constructor can index
     * it.
     */
    protected static <U extends DataTypePersisted> List<U> iterableToList(Iterable<U> dataTypePersistedIterable)  {
        return StreamSupport
                .stream(dataTypePersistedIterable.spliterator(), false)
                .collect(Collectors.toList());
    }

    public DataTypePersistedCollection(List<T> dataTypePersistedList) {
        this.dataTypePersistedList = dataTypePersistedList;
        // Collectors.toMap throws IllegalStateException when two types share an id, so ids must be
        // unique within one version.
        dataTypePersistedById = dataTypePersistedList
                .stream()
                .collect(Collectors.toMap(Entity::getId, dataTypePersisted -> dataTypePersisted));
    }

    /**
     * An id is found only if a type carrying it was in the constructor's list; otherwise the
     * result is empty.
     */
    public Optional<T> getById(long id){
        if(dataTypePersistedById.containsKey(id)){
            return Optional.of(dataTypePersistedById.get(id));
        }
        return Optional.empty();
    }

    public Stream<DataTypePersistedDiff> getDiffFrom(DataTypePersistedCollection<T> oldVersionCollection, ApplicationGroupInstance applicationGroupInstance){
        // Set before any stream is built because the diffs read the schema from this static
        // context. Every stream here is lazy, so the context must still hold this application
        // group instance when the result is consumed and when changes are generated.
        DataTypePersistedDiffLog.setDbChangeSetGeneratorContextProperties(new DataTypePersistedDiffLog.DbChangeSetGeneratorContextProperties(applicationGroupInstance));

        var diffListForModifiedDataTypesInThisVersion = this.stream()
                .flatMap(
                        newVersionDataTypePersisted ->
                                newVersionDataTypePersisted.getDiffFrom(oldVersionCollection, applicationGroupInstance)
                );

        // A null old collection yields no removal diffs here; only the per-type diffs above
        // receive the null.
        var diffListForDataTypesRemovedInThisVersion =
                getRemovedDataTypePersistedDiffStream(oldVersionCollection);

        // Sorted ascending by apply order. Stream.sorted is stable on this ordered stream, so
        // diffs with equal order keep their concatenation order.
        return Stream
                .concat(diffListForModifiedDataTypesInThisVersion, diffListForDataTypesRemovedInThisVersion)
                .sorted(Comparator.comparingInt(DataTypePersistedDiff::getApplyOrder));
    }

    protected Stream<DataTypePersistedDiff> getRemovedDataTypePersistedDiffStream(DataTypePersistedCollection<T> oldVersionCollection) {
        if (oldVersionCollection == null) {
            return Stream.of();
        }

        // Removed means the old id is absent from this collection. Only structs have tables to
        // remove. Collected to a list because it is streamed twice below.
        List<StructTypePersisted> structsToBeRemoved = oldVersionCollection
                .stream()
                .filter(oldVersionDataType -> getById(oldVersionDataType.getId()).isEmpty())
                .filter(oldVersionDataType -> oldVersionDataType.getDataTypeEnum() == DataTypeEnum.STRUCT)
                .map(oldVersionDataType -> (StructTypePersisted) oldVersionDataType)
                .collect(Collectors.toUnmodifiableList());

        // Example: old types A(1), B(2), C(3), where B and C are structs, and a new version
        // holding only A. This gives FK-only diffs for B and C, followed by full removals of B and
        // C. All of them share REMOVE_STRUCT_TYPE, so after the stable sort every foreign key of
        // the removed structs is dropped before any of their primary keys go or their tables are
        // renamed.
        Stream<StructDataTypeRemoveDiff> lookupsToBeRemoved = structsToBeRemoved
                .stream()
                .map(oldVersionDataType -> new StructDataTypeRemoveDiff(oldVersionDataType, true));

        Stream<StructDataTypeRemoveDiff> structsUnderlyingTablesToBeRemoved = structsToBeRemoved
                .stream()
                .map(oldVersionDataType -> new StructDataTypeRemoveDiff(oldVersionDataType, false));

        return Stream.concat(lookupsToBeRemoved, structsUnderlyingTablesToBeRemoved);
    }

    @Override
    public T get(int index) {
        // get and size delegate to the backing list, which is all AbstractList needs for iteration
        // and stream(). add and set are not overridden, so they stay unsupported.
        return dataTypePersistedList.get(index);
    }

    @Override
    public int size() {
        return dataTypePersistedList.size();
    }

    private Stream<StructTypePersisted> getStructTypes() {
        return this
                .stream()
                .filter(dataType -> dataType instanceof StructTypePersisted)
                .map(dataType -> (StructTypePersisted) dataType);
    }

    /**
     * The errors in the result follow the concatenation order below: collection-wide checks first,
     * then per-struct and per-application checks in list order.
     */
    public ValidationErrorCollection validate() {
        Stream<ValidationError> validationErrorStream = Stream.empty();

        validationErrorStream = Stream.concat(validationErrorStream, getDuplicateStructNameErrors());
        validationErrorStream = Stream.concat(validationErrorStream, getDuplicateStructAPINameErrors());
        validationErrorStream = Stream.concat(validationErrorStream, getDuplicateStructNameAndAPIErrors());

        /*
            Note this method also contains the error for field name starting with __
         */
        validationErrorStream = Stream.concat(validationErrorStream, getSystemGeneratedNameError());

        validationErrorStream = Stream.concat(validationErrorStream, getDuplicateApplicationNameErrors());


        Stream<ValidationError> structErrors = getStructTypes().flatMap(StructTypePersisted::validate);
        validationErrorStream = Stream.concat(validationErrorStream, structErrors);

        Stream<ValidationError> appErrors = getApplicationTypes().flatMap(ApplicationTypePersisted::validate);
        validationErrorStream = Stream.concat(validationErrorStream, appErrors);

        // Collecting is the terminal step; none of the checks runs before this line.
        List<ValidationError> validationErrors = validationErrorStream.collect(Collectors.toUnmodifiableList());
        return new ValidationErrorCollection(validationErrors);
    }

    /**
     * Produces one error 4044 per struct, naming only its first offending field. A field offends
     * if its name starts with "__", or if its lower-cased name is in SYSTEM_NAMES and its type is
     * not an audit or is-deleted type. The map repeats the filter's predicate, so findFirst always
     * finds a field. Example: a struct with fields "__tmp" then "__x" gets one error naming
     * "__tmp".
     */
    private Stream<ValidationError> getSystemGeneratedNameError() {
        return getStructTypes()
                .filter(st -> {
                    return st
                            .getFields()
                            .stream()
                            .anyMatch(field ->
                                    field
                                            .getName()
                                            .startsWith("__") ||
                                            (
                                                    StructFieldPersisted.SYSTEM_NAMES.contains(field
                                                            .getName()
                                                            .toLowerCase())
                                                            && !field.getDataType().getDataTypeEnum().isAuditOrIsDeleteField()
                                            )
                            );
                })
                .map(st ->
                        ErrorCodes.getError(
                                4044L,
                                st
                                        .getFields()
                                        .stream()
                                        .filter(field ->
                                                field
                                                        .getName()
                                                        .startsWith("__") ||
                                                        (
                                                                StructFieldPersisted.SYSTEM_NAMES.contains(field
                                                                        .getName()
                                                                        .toLowerCase())
                                                                        && !field.getDataType().getDataTypeEnum().isAuditOrIsDeleteField()
                                                        )
                                        )
                                        .findFirst()
                                        .get().getName()
                        )
                )
                ;
    }

    /**
     * Names are compared with underscores removed and case ignored, so "Order_Item" and
     * "orderitem" collide. Error 4009 is raised once per colliding group and reports the
     * normalized key "orderitem".
     */
    private Stream<ValidationError> getDuplicateStructNameErrors() {
        Map<String, List<StructTypePersisted>> groupedByName = getStructTypes().collect(
                Collectors.groupingBy(t -> t.getName().replace("_", "").toLowerCase())
        );

        return groupedByName.entrySet()
                .stream()
                .filter(structsByName -> structsByName.getValue().size() > 1)
                .map(Map.Entry::getKey)
                .map(duplicateName -> ErrorCodes.getError(
                        4009L,
                        duplicateName
                ));
    }

    /**
     * Names and API names share one pool under the same normalization, so any struct name clashing
     * with any API name gives error 4057. A struct whose own name and API name normalize alike,
     * such as "Order" and "order", lands twice in one group and is also reported. Name-to-name
     * clashes already reported as 4009 appear here again.
     */
    private Stream<ValidationError> getDuplicateStructNameAndAPIErrors() {
        List<StructTypePersisted> structTypes = getStructTypes().collect(Collectors.toUnmodifiableList());

        Stream<String> structNames = structTypes.stream().map(DataTypePersisted::getName);

        Stream<String> structAPINames = structTypes
                .stream()
                .map(StructTypePersisted::getApiName);

        Stream<String> structNameAndApiNames = Stream.concat(structNames, structAPINames);

        Map<String, List<String>> groupedByName = structNameAndApiNames.collect(
                Collectors.groupingBy(structNameOrStructApiName -> structNameOrStructApiName.replace("_", "").toLowerCase())
        );

        return groupedByName.entrySet()
                .stream()
                .filter(structsByName -> structsByName.getValue().size() > 1)
                .map(Map.Entry::getKey)
                .map(duplicateName -> ErrorCodes.getError(
                        4057L,
                        duplicateName
                ));
    }


    /**
     * Applies the same underscore-and-case normalization to API names; each colliding group gives
     * one error 4015 with the normalized key.
     */
    private Stream<ValidationError> getDuplicateStructAPINameErrors() {
        Map<String, List<StructTypePersisted>> groupedByName = getStructTypes().collect(
                Collectors.groupingBy(t -> t.getApiName().replace("_", "").toLowerCase())
        );

        return groupedByName.entrySet()
                .stream()
                .filter(structsByName -> structsByName.getValue().size() > 1)
                .map(Map.Entry::getKey)
                .map(duplicateName -> ErrorCodes.getError(
                        4015L,
                        duplicateName
                ));
    }

    /**
     * Applies the same normalization to application type names; each colliding group gives one
     * error 4018.
     */
    private Stream<ValidationError> getDuplicateApplicationNameErrors() {
        Map<String, List<ApplicationTypePersisted>> groupedByName = getApplicationTypes().collect(
                Collectors.groupingBy(t -> t.getName().replace("_", "").toLowerCase())
        );

        return groupedByName.entrySet()
                .stream()
                .filter(appsByName -> appsByName.getValue().size() > 1)
                .map(Map.Entry::getKey)
                .map(duplicateName -> ErrorCodes.getError(
                        4018L,
                        duplicateName
                ));
    }

    /**
     * Application types are picked by instanceof, in the same way getStructTypes picks structs.
     */
    private Stream<ApplicationTypePersisted> getApplicationTypes() {
        return this
                .stream()
                .filter(applicationType -> applicationType instanceof ApplicationTypePersisted)
                .map(applicationType -> (ApplicationTypePersisted) applicationType);
    }
}
