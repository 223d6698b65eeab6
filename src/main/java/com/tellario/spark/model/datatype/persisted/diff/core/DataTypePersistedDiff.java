/*
 * Base for diffs between two versions of a persisted data type. Each subclass turns itself into
 * Liquibase changes and states its place in the apply order, and DataTypePersistedCollection sorts
 * the diffs by that order.
 */
package com.tellario.spark.model.datatype.persisted.diff.core;

import com.tellario.spark.model.datatype.persisted.DataTypePersisted;

import java.util.stream.Stream;

import liquibase.change.Change;

public abstract class DataTypePersistedDiff {
    private DataTypePersisted appliesTo;

    public abstract Stream<Change> toLiquibaseChange();
    /**
     * Subclasses that do not override this method sort at DEFAULT, which is 300.
     */
    public int getApplyOrder(){
        return DataTypePersistedDiffPriorities.DEFAULT;
    }

    public DataTypePersisted getAppliesTo() {
        return appliesTo;
    }

    public void setAppliesTo(DataTypePersisted appliesTo) {
        this.appliesTo = appliesTo;
    }

    /**
     * Diffs are sorted ascending by these values. Removals (100 to 250) therefore come before new
     * structs (280), default diffs, field additions and renames, and the always-run steps. For
     * example, a field drop at 220 precedes its struct's removal at 250.
     */
    public static class DataTypePersistedDiffPriorities {

        public static final int REMOVE_STRUCT_FROM_APP = 100;
        public static final int REMOVE_ALWAYS_STRUCT_VERSIONED_VIEWS = 200;

        public static final int REMOVE_STRUCT_FIELDS = 220;

        public static final int REMOVE_STRUCT_TYPE = 250;
        public static final int CREATE_NEW_STRUCT_TYPE = 280;

        public static final int DEFAULT = 300;

        public static final int ADD_NEW_ATOMIC_FIELD = 400;
        public static final int ADD_NEW_REF_FIELD = 500;
        public static final int RENAME_FIELD = 550;
        public static final int RUN_ALWAYS_STG_DDL = 650;
        public static final int RUN_ALWAYS_VIEWS = 700;
        public static final int RUN_ALWAYS_DML = 800;
        public static final int ADD_NEW_STRUCT_TO_APP = 900;

        public static final int IS_DELETED_EXTERNAL_ID_PARTIAL_INDEX = 1000;
    }


}
