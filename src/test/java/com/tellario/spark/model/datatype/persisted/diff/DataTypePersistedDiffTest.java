/*
 * Turns differences between an old and a new DataTypePersistedCollection into Liquibase changes
 * and checks the PostgreSQL SQL they generate. getDiffFrom compares the new collection with the
 * old one for a given application-group instance. Each diff's toLiquibaseChange stream is then
 * expanded into SQL statements. A second test builds a removal diff by hand for a temporal struct,
 * setting the schema context through DataTypePersistedDiffLog first.
 */
package com.tellario.spark.model.datatype.persisted.diff;

import static com.tellario.spark.model.ModelFixtures.customer;
import static com.tellario.spark.model.ModelFixtures.orders;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellario.core.model.ValidationException;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.spark.model.datatype.persisted.ApplicationTypePersisted;
import com.tellario.spark.model.datatype.persisted.DataTypePersisted;
import com.tellario.spark.model.datatype.persisted.StructLookUpTypePersisted;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;
import com.tellario.spark.model.datatype.persisted.diff.core.DataTypePersistedCollection;
import com.tellario.spark.model.datatype.persisted.diff.core.DataTypePersistedDiff;
import com.tellario.spark.model.datatype.persisted.diff.core.DataTypePersistedDiffLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import liquibase.change.Change;
import liquibase.change.core.RenameTableChange;
import liquibase.database.core.PostgresDatabase;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import org.junit.jupiter.api.Test;

class DataTypePersistedDiffTest {

    private final PostgresDatabase database = new PostgresDatabase();

    /**
     * Expands one change into SQL strings. Each generated statement can produce several Sql
     * objects, so they are flattened in order.
     */
    private List<String> sql(Change change) {
        return Arrays.stream(change.generateStatements(database))
                .flatMap(statement -> Arrays.stream(SqlGeneratorFactory.getInstance().generateSql(statement, database)))
                .map(Sql::toSql)
                .collect(Collectors.toList());
    }

    @Test
    void removedFieldsAndStructsBecomeOrderedLiquibaseChangesWithPostgresSql() {
        StructTypePersisted oldCustomer = customer();
        StructTypePersisted oldOrders = orders(oldCustomer);
        // The lookup type comes from the old orders field and is added to the old collection as a
        // data type of its own.
        StructLookUpTypePersisted oldLookUp = (StructLookUpTypePersisted) oldOrders.getFields().get(5).getDataType();
        StructTypePersisted newOrders = orders(oldCustomer);
        // The new collection keeps only orders, minus its active field. Customer and the other old
        // types are therefore absent from the new side.
        newOrders.getFields().removeIf(field -> field.getName().equals("active"));

        List<DataTypePersistedDiff> diffs = new DataTypePersistedCollection<DataTypePersisted>(List.of(newOrders))
                .getDiffFrom(new DataTypePersistedCollection<>(List.of(oldCustomer, oldOrders, oldLookUp,
                        new ApplicationTypePersisted(5000L, "a", List.of(), "sales", 1L, null, null, null, false))), new ApplicationGroupInstance(3L, "agi_schema"))
                .collect(Collectors.toList());

        List<String> statements = diffs.stream().flatMap(DataTypePersistedDiff::toLiquibaseChange).flatMap(change -> sql(change).stream())
                .collect(Collectors.toList());
        // Three diffs are expected: one field removal, then two struct removals. The application
        // in the old collection produces no diff in this list.
        assertEquals(List.of(StructDataTypeRemoveFieldDiff.class, StructDataTypeRemoveDiff.class, StructDataTypeRemoveDiff.class),
                diffs.stream().map(Object::getClass).collect(Collectors.toList()));
        // The six statements are: the column drop first, then for customer a foreign-key lookup,
        // the drops of both staging tables, a key lookup, and the rename.
        assertEquals(6, statements.size());
        assertEquals("ALTER TABLE orders DROP COLUMN active", statements.get(0));
        assertTrue(statements.get(1).contains("where table_schema = 'agi_schema'\n                   and table_name = 'customer'\n                    and constraint_type IN ('FOREIGN KEY')"));
        assertEquals("DROP TABLE IF EXISTS agi_schema.customer__10__staging", statements.get(2));
        assertEquals("DROP TABLE IF EXISTS agi_schema.customer__10__staging_errors", statements.get(3));
        assertTrue(statements.get(4).contains("and constraint_type IN ('PRIMARY KEY', 'UNIQUE')"));
        // The renamed table name ends in ten random lower-case letters or digits, so it is matched
        // by pattern. The message shows the actual SQL when it fails.
        assertTrue(statements.get(5).matches("ALTER TABLE customer RENAME TO customer___deleted[a-z0-9]{10}"), statements.get(5));
    }

    @Test
    void temporalStructsRenameBothTablesAndKeepTheirExternalId() {
        StructTypePersisted versioned = customer();
        versioned.setVersioningEnabled(true);
        versioned.setValidTimelineEnabled(true);
        versioned.setTransactionTimelineEnabled(true);
        // Sets the schema context that toLiquibaseChange reads, since this diff is not created
        // through getDiffFrom.
        DataTypePersistedDiffLog.setDbChangeSetGeneratorContextProperties(new DataTypePersistedDiffLog.DbChangeSetGeneratorContextProperties(new ApplicationGroupInstance(3L, "agi_schema")));

        List<String> renamedTables = new StructDataTypeRemoveDiff(versioned, false).toLiquibaseChange()
                .filter(RenameTableChange.class::isInstance)
                .map(change -> ((RenameTableChange) change).getOldTableName())
                .collect(Collectors.toList());
        // With versioning and both timelines, removing the struct renames two tables, revisions
        // first and then the versioned base.
        assertEquals(List.of("customer__revisions", "customer__versioned_base"), renamedTables);

        StructDataTypeRemoveFieldDiff<StructTypePersisted> externalIdRemoval = new StructDataTypeRemoveFieldDiff<>(versioned.getExternalIDField(), versioned);
        // Removing the external-ID field of this temporal struct is refused with a
        // ValidationException when its changes are generated.
        assertThrows(ValidationException.class, externalIdRemoval::toLiquibaseChange);
    }
}
