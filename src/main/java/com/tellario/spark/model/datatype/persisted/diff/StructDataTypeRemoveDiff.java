/*
 * Turns the removal of a persisted struct type into Liquibase changes. toLiquibaseChange picks the
 * physical table or tables for the struct's storage kind and hands each one to
 * getChangesOnStructRemove. That method either emits only a foreign-key drop or, for a full
 * removal, drops the staging tables, drops the primary-key and unique constraints, and renames the
 * table aside with a suffix and a random code. The schema name is read from the static context in
 * DataTypePersistedDiffLog, so that context must be set before the changes are built.
 */
package com.tellario.spark.model.datatype.persisted.diff;

import com.tellario.spark.model.datatype.persisted.StructTypePersisted;
import com.tellario.spark.model.datatype.persisted.diff.change.DropAllConstraintsChange;
import com.tellario.spark.model.datatype.persisted.diff.change.DropTableIfExistsChange;
import com.tellario.spark.model.datatype.persisted.diff.core.DataTypePersistedDiff;
import com.tellario.spark.model.datatype.persisted.diff.core.DataTypePersistedDiffLog;
import com.tellario.util.RandomString;

import java.text.MessageFormat;
import java.util.stream.Stream;

import liquibase.change.Change;
import liquibase.change.core.RenameTableChange;
import liquibase.change.custom.CustomChangeWrapper;
import liquibase.exception.CustomChangeException;

public class StructDataTypeRemoveDiff extends DataTypePersistedDiff {

    private final StructTypePersisted structTypePersisted;
    /**
     * When true, the diff only drops foreign-key constraints and leaves the table, its other
     * constraints and the staging tables in place; when false, it performs the full removal.
     */
    private final boolean isRemoveOnlyForeignKeyConstraints;

    /**
     * A renamed table gets this suffix plus a random code, so "orders" becomes "orders___deleted"
     * followed by the code, and its rows are kept under the new name.
     */
    public static final String STRUCT_TYPE_DELETED_SUFFIX = "___deleted";

    public StructDataTypeRemoveDiff(StructTypePersisted structTypePersisted, boolean isRemoveOnlyForeignKeyConstraints) {
        this.structTypePersisted = structTypePersisted;
        this.isRemoveOnlyForeignKeyConstraints = isRemoveOnlyForeignKeyConstraints;
    }

    @Override
    public int getApplyOrder() {
        return DataTypePersistedDiffPriorities.REMOVE_STRUCT_TYPE;
    }

    @Override
    public Stream<Change> toLiquibaseChange() {
        String tableNameToBeRenamed;

        // Plain structs, with none of the four flags set, use getName() rather than
        // getTableName(). Bi-temporal kinds handle both the revisions table and the versioned base
        // table, and each of the two gets the full set of changes, including its own staging-table
        // drops.
        if (!structTypePersisted.isVersionedBiTemporal()
                && !structTypePersisted.isBiTemporal()
                && !structTypePersisted.isCompleteSnapshot()
                && !structTypePersisted.isIncrementalSnapshot()
        ) {
            tableNameToBeRenamed = structTypePersisted.getName();

            return getChangesOnStructRemove(tableNameToBeRenamed);
        } else if (!structTypePersisted.isCompleteSnapshot() && !structTypePersisted.isIncrementalSnapshot()){
            //Only bi-temporal and versioned bi-temporal tables reach here
            return Stream.of(
                    structTypePersisted.getStructTypePersistedConventionBasedNames().getRevisionsTableName(),
                    structTypePersisted.getStructTypePersistedConventionBasedNames().getVersionedBaseTableName()
            ).flatMap(this::getChangesOnStructRemove);
        }

        /*
         * If Incremental and Complete Snapshot enter here
         */
        tableNameToBeRenamed = structTypePersisted.getTableName();
        // Snapshot kinds use getTableName(). A struct flagged both bi-temporal and snapshot also
        // lands here, because the middle branch excludes snapshots.
        return getChangesOnStructRemove(tableNameToBeRenamed);
    }

    private Stream<Change> getChangesOnStructRemove(String tableBeingRemoved) {

        // FK-only mode yields a single change. Full mode yields the staging drops first, then the
        // constraint drop, then the rename, in that stream order.
        if(isRemoveOnlyForeignKeyConstraints){
            return Stream.of(getDropAllConstraints(tableBeingRemoved));
        }
        return Stream.concat(
                getDropStagingTableChangeStream(),
                Stream.of(getDropAllConstraints(tableBeingRemoved), getRenameTableChange(tableBeingRemoved))
            );
    }

    /**
     * Builds a custom change that runs as DropAllConstraintsChange. Each setParam name matches a
     * setter on that class, and values travel as strings, so the flag arrives as "true" or
     * "false".
     */
    private Change getDropAllConstraints(String tableToBeRemoved) {
        var customChangeWrapper = new CustomChangeWrapper();
        var dropAllConstraintsChangeClass = DropAllConstraintsChange.class;
        // The class loader is set before setClass, which loads the change class through it. A
        // CustomChangeException is rethrown unchecked because toLiquibaseChange declares no
        // checked exceptions.
        customChangeWrapper.setClassLoader(dropAllConstraintsChangeClass.getClassLoader());
        try {
            customChangeWrapper.setClass(dropAllConstraintsChangeClass.getName());
        } catch (CustomChangeException e) {
            throw new RuntimeException(e);
        }

        customChangeWrapper.setParam("schemaName", DataTypePersistedDiffLog.getDbChangeSetGeneratorContextProperties().getApplicationGroupInstanceToBeUpgraded().getSchemaName());
        // Lower-cased because DropAllConstraintsChange compares it as a literal with
        // information_schema table names; the rename below keeps the original case.
        customChangeWrapper.setParam("tableName", tableToBeRemoved.toLowerCase());
        customChangeWrapper.setParam("isRemoveOnlyForeignKeyConstraints", String.valueOf(isRemoveOnlyForeignKeyConstraints));
        return customChangeWrapper;
    }

    private RenameTableChange getRenameTableChange(String tableNameToBeRenamed) {
        var renameTableChange = new RenameTableChange();

        // MessageFormat only concatenates the three strings here. The random code makes it
        // unlikely that removing a same-named table twice produces the same new name.
        String newTableName = MessageFormat.format("{0}{1}{2}",
            tableNameToBeRenamed,
            STRUCT_TYPE_DELETED_SUFFIX,
            RandomString.getRandomCode()
        );

        renameTableChange.setOldTableName(tableNameToBeRenamed);
        renameTableChange.setNewTableName(newTableName);
        return renameTableChange;
    }

    /**
     * Emits one drop-if-exists custom change for the staging table and one for the staging error
     * table. The schema is read again for each, and these table names are passed without
     * lower-casing.
     */
    private Stream<Change> getDropStagingTableChangeStream() {
        return Stream.of(
            structTypePersisted.getStagingTableName(),
            structTypePersisted.getStagingErrorTableName()
        ).map(
            removedStagingTable -> {
                var dropTableIfExistsChange = new CustomChangeWrapper();
                try {
                    dropTableIfExistsChange.setClassLoader(DropTableIfExistsChange.class.getClassLoader());
                    dropTableIfExistsChange.setClass(DropTableIfExistsChange.class.getName());
                } catch (CustomChangeException e) {
                    throw new RuntimeException(e);
                }

                String agiSchemaName = DataTypePersistedDiffLog.getDbChangeSetGeneratorContextProperties().getApplicationGroupInstanceToBeUpgraded().getSchemaName();
                dropTableIfExistsChange.setParam("schemaName", agiSchemaName);
                dropTableIfExistsChange.setParam("tableName", removedStagingTable);

                return dropTableIfExistsChange;
            }
        );
    }
}
