/*
 * Liquibase custom change that drops constraints of one table by running a single PostgreSQL DO
 * block. The block loops over information_schema.table_constraints for the given schema and table,
 * and issues ALTER TABLE ... DROP CONSTRAINT for each row whose type is in the chosen set. Its
 * three properties arrive as strings through the setters, which StructDataTypeRemoveDiff fills
 * with setParam.
 */
package com.tellario.spark.model.datatype.persisted.diff.change;

import java.util.HashMap;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

import org.apache.commons.text.StringSubstitutor;

public class DropAllConstraintsChange extends BaseCustomSqlChange {

    private String schemaName;
    private String tableName;
    /**
     * Kept as text. getConstraintTypesToDrop reads it with Boolean.parseBoolean, so null or
     * anything other than a case-insensitive "true" selects the primary-key and unique set.
     */
    private String isRemoveOnlyForeignKeyConstraints;

    @Override
    public SqlStatement[] generateStatements(Database database) throws CustomChangeException {

        String constraintTypesToDrop = getConstraintTypesToDrop();

        // The type list is spliced in by plain concatenation between two text blocks, giving for
        // example "constraint_type IN ('FOREIGN KEY')" followed by a newline. The ${...}
        // placeholders are filled below, and $body$ has no braces, so the substitutor leaves it
        // alone.
        String dropAllConstraintsSqlFormat = """
                DO
                $body$
                    DECLARE
                        r record;
                    BEGIN
                        FOR r IN SELECT table_name, constraint_name, constraint_type
                                 from information_schema.table_constraints
                                 where table_schema = '${schemaName}'
                                   and table_name = '${tableName}'
                                    and constraint_type IN (""" + constraintTypesToDrop + ")\n" + """
                        LOOP
                            EXECUTE 'ALTER TABLE ' || quote_ident(r.table_name)|| ' DROP CONSTRAINT '|| quote_ident(r.constraint_name) || ';';
                        END LOOP;
                    END
                $body$;""";

        HashMap<String, String> stringMap = new HashMap<>();
        stringMap.put("schemaName", getSchemaName());
        stringMap.put("tableName", getTableName());

        // Schema and table are inserted inside quoted literals and the table match is exact, so
        // the name must already be in the case that information_schema stores.
        StringSubstitutor strSubstitutor = new StringSubstitutor(stringMap);
        String dropAllConstraintsSql = strSubstitutor.replace(dropAllConstraintsSqlFormat);

        // The whole block is one raw statement, so every matching constraint is dropped by a
        // single execution of it.
        return new SqlStatement[]{new RawSqlStatement(dropAllConstraintsSql)};
    }

    private String getConstraintTypesToDrop() {
        if(Boolean.parseBoolean(isRemoveOnlyForeignKeyConstraints)){
            return "'FOREIGN KEY'";
        }
        return "'PRIMARY KEY', 'UNIQUE'";
    }

    @Override
    public String getConfirmationMessage() {
        return "Dropped all ('PRIMARY KEY', 'FOREIGN KEY', 'UNIQUE') constraints for table  " + getTableName();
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

    public String getIsRemoveOnlyForeignKeyConstraints() {
        return isRemoveOnlyForeignKeyConstraints;
    }

    public void setIsRemoveOnlyForeignKeyConstraints(String isRemoveOnlyForeignKeyConstraints) {
        this.isRemoveOnlyForeignKeyConstraints = isRemoveOnlyForeignKeyConstraints;
    }
}
