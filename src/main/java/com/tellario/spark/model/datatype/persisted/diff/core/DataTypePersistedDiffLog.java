/*
 * Keeps, separately for each thread, a holder naming the application group instance being
 * upgraded. A caller sets it before generating change sets, and code later on the same thread
 * reads it back. A thread that never set it reads null.
 */
package com.tellario.spark.model.datatype.persisted.diff.core;

import com.tellario.spark.model.datatype.ApplicationGroupInstance;

/**
 * The context of the change sets being generated on this thread: the application group instance
 * whose schema they upgrade.
 */
public class DataTypePersistedDiffLog {

    /**
     * Because this is a ThreadLocal, concurrent generations on different threads each see their
     * own context. A value stays on its thread until it is set again, including when it is set to
     * null.
     */
    private static final ThreadLocal<DbChangeSetGeneratorContextProperties> CONTEXT_PROPERTIES = new ThreadLocal<>();

    public static DbChangeSetGeneratorContextProperties getDbChangeSetGeneratorContextProperties() {
        return CONTEXT_PROPERTIES.get();
    }

    public static void setDbChangeSetGeneratorContextProperties(DbChangeSetGeneratorContextProperties contextProperties) {
        CONTEXT_PROPERTIES.set(contextProperties);
    }

    /**
     * Immutable: the instance to upgrade is fixed at construction.
     */
    public static class DbChangeSetGeneratorContextProperties {

        private final ApplicationGroupInstance applicationGroupInstanceToBeUpgraded;

        public DbChangeSetGeneratorContextProperties(ApplicationGroupInstance applicationGroupInstanceToBeUpgraded) {
            this.applicationGroupInstanceToBeUpgraded = applicationGroupInstanceToBeUpgraded;
        }

        public ApplicationGroupInstance getApplicationGroupInstanceToBeUpgraded() {
            return applicationGroupInstanceToBeUpgraded;
        }
    }
}
