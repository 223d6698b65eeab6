package com.tellario.spark.model.datatype.persisted.diff.change;

import liquibase.change.custom.CustomSqlChange;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Base of the custom SQL changes: they need no set-up, no files and no validation of their own.
 */
public abstract class BaseCustomSqlChange implements CustomSqlChange {

    @Override
    public void setUp() {
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
    }

    @Override
    public ValidationErrors validate(Database database) {
        return new ValidationErrors();
    }
}
