/*
 * A Liquibase custom change that issues a single raw DROP TABLE IF EXISTS for the schema and table
 * given through its setters, so running it after the table is gone does not fail.
 */
package com.tellario.spark.model.datatype.persisted.diff.change;

import liquibase.database.Database;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

/**
 * Drops one table of a schema when it exists.
 */
public class DropTableIfExistsChange extends BaseCustomSqlChange {

    private String schemaName;
    private String tableName;

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // With schema s and table t the statement reads DROP TABLE IF EXISTS s.t; the names are
        // inserted as given, without quoting.
        return new SqlStatement[]{new RawSqlStatement(String.format("DROP TABLE IF EXISTS %s.%s", getSchemaName(), getTableName()))};
    }

    @Override
    public String getConfirmationMessage() {
        return "Dropped table if it existed " + getTableName();
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
