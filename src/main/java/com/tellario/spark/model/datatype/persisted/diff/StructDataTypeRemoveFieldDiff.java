/*
 * Turns the removal of one field from a persisted struct into a Liquibase drop-column change on
 * the struct's table. Its apply order, REMOVE_STRUCT_FIELDS, sorts field drops ahead of
 * whole-struct removals.
 */
package com.tellario.spark.model.datatype.persisted.diff;

import com.tellario.core.model.ValidationException;
import com.tellario.spark.model.datatype.persisted.DataTypeEnum;
import com.tellario.spark.model.datatype.persisted.DataTypePersisted;
import com.tellario.spark.model.datatype.persisted.StructFieldPersisted;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;
import com.tellario.spark.model.datatype.persisted.diff.core.DataTypePersistedDiff;

import java.text.MessageFormat;
import java.util.stream.Stream;

import liquibase.change.Change;
import liquibase.change.core.DropColumnChange;

public class StructDataTypeRemoveFieldDiff<T extends DataTypePersisted> extends DataTypePersistedDiff {

    private final StructFieldPersisted removedField;
    private final StructTypePersisted partOfStruct;

    @Override
    public int getApplyOrder() {
        return DataTypePersistedDiffPriorities.REMOVE_STRUCT_FIELDS;
    }

    public StructDataTypeRemoveFieldDiff(StructFieldPersisted removedField, StructTypePersisted partOfStruct) {
        this.removedField = removedField;
        this.partOfStruct = partOfStruct;
    }

    @Override
    public Stream<Change> toLiquibaseChange() {

        // An EXTERNAL_ID field cannot be removed from a versioned bi-temporal, bi-temporal,
        // complete-snapshot or incremental-snapshot struct. The ValidationException is thrown as
        // soon as this method is called, before any change is built. On a struct with none of
        // those flags, the same field is dropped like any other.
        if((partOfStruct.isVersionedBiTemporal() && removedField.getDataType().getDataTypeEnum() == DataTypeEnum.EXTERNAL_ID)
                || (partOfStruct.isBiTemporal() && removedField.getDataType().getDataTypeEnum() == DataTypeEnum.EXTERNAL_ID)
                || (partOfStruct.isCompleteSnapshot() && removedField.getDataType().getDataTypeEnum() == DataTypeEnum.EXTERNAL_ID)
                || (partOfStruct.isIncrementalSnapshot() && removedField.getDataType().getDataTypeEnum() == DataTypeEnum.EXTERNAL_ID)
        ) {
            throw new ValidationException(MessageFormat.format("Can't remove external id {0} for table {1}", removedField.getName(), partOfStruct.getName()));
        }

        var dropColumnChange = new DropColumnChange();
        // The quoted field name is used as the column, while the table comes from getTableName()
        // of the owning struct.
        dropColumnChange.setColumnName(removedField.getNameQuoted());
        dropColumnChange.setTableName(partOfStruct.getTableName());
        return Stream.of(dropColumnChange);
    }

    public StructFieldPersisted getRemovedField() {
        return removedField;
    }

    public StructTypePersisted getPartOfStruct() {
        return partOfStruct;
    }
}
