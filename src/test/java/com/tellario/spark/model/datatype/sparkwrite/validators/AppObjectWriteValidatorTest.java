/*
 * Runs the SQL predicates of the write validators against staging tables in an in-memory H2
 * database in PostgreSQL mode. Before each test, schema agi is filled with a customer table and
 * two staging tables whose data columns are all text, so that malformed values can be stored.
 * badRecordsByValidator asks AppObjectWriteValidator for its validators. It puts each predicate
 * into a query over the struct's staging table and records which op1 rows match.
 */
package com.tellario.spark.model.datatype.sparkwrite.validators;

import static com.tellario.spark.model.ModelFixtures.customer;
import static com.tellario.spark.model.ModelFixtures.orders;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the validators' predicates against staging tables in H2's PostgreSQL mode.
 */
class AppObjectWriteValidatorTest {

    private Connection connection;

    @BeforeEach
    void createStagingTables() throws SQLException {
        // DATABASE_TO_LOWER folds unquoted names to lower case as PostgreSQL does, so the
        // generated lower-case table and column names resolve.
        connection = DriverManager.getConnection("jdbc:h2:mem:validators;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE");
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA agi");
            statement.execute("CREATE TABLE agi.customer (customer_id bigint, customer_external_id text, name text)");
            statement.execute("INSERT INTO agi.customer VALUES (1, 'c1', 'Ann')");
            statement.execute("CREATE TABLE agi.orders__20__staging (___operation_id text, __record_id bigint, orders_id text, amount text,"
                    + " active text, is_deleted text, customer text, customer_customer_external_id text)");
            // Each row carries one kind of fault. Row 2 has no amount and row 3 has amount 'abc'.
            // Row 4 has active 'maybe' and customer 99 with external id 'zz', neither found in
            // agi.customer. Row 5 has orders_id 'x' and no customer at all. Row 6 has no customer
            // id but external id 'c1', and no check expects it. is_deleted values 'f' and 'yes'
            // are accepted.
            statement.execute("INSERT INTO agi.orders__20__staging VALUES"
                    + " ('op1', 1, NULL, '5', 'true', NULL, '1', 'c1'),"
                    + " ('op1', 2, NULL, NULL, 'false', NULL, '1', 'c1'),"
                    + " ('op1', 3, '7', 'abc', NULL, 'f', '1', 'c1'),"
                    + " ('op1', 4, NULL, '5', 'maybe', NULL, '99', 'zz'),"
                    + " ('op1', 5, 'x', '5', NULL, 'yes', NULL, NULL),"
                    + " ('op1', 6, NULL, '5', NULL, NULL, NULL, 'c1')");
            statement.execute("CREATE TABLE agi.customer__10__staging (___operation_id text, __record_id bigint, customer_external_id text, name text)");
            // c1 occurs twice in op1 (records 1 and 2). c2 occurs once in op1 and once in op2, so
            // only records 1 and 2 break uniqueness within the operation.
            statement.execute("INSERT INTO agi.customer__10__staging VALUES ('op1', 1, 'c1', 'a'), ('op1', 2, 'c1', 'b'), ('op1', 3, 'c2', 'c'), ('op2', 4, 'c2', 'd')");
        }
    }

    @AfterEach
    void dropDatabase() throws SQLException {
        // Every test connects to the same named database, so everything is dropped. The next
        // test's CREATE SCHEMA agi then starts on an empty database.
        connection.createStatement().execute("DROP ALL OBJECTS");
        connection.close();
    }

    /**
     * Each validator, as "class column", with the record ids of the staging rows of operation op1
     * that its predicate finds.
     */
    private Map<String, List<Long>> badRecordsByValidator(StructTypePersisted structTypePersisted) throws SQLException {
        // A TreeMap keeps the keys sorted, so a failing assertion prints both maps in the same
        // order.
        Map<String, List<Long>> badRecords = new TreeMap<>();
        // Casting the stream's iterator method to Iterable lets the validators be walked with a
        // for-each loop, which can throw SQLException.
        for (StructRecordBaseValidator validator : (Iterable<StructRecordBaseValidator>)
                new AppObjectWriteValidator(structTypePersisted, "op1", Map.of("agiSchemaName", "agi")).generateStructRecordValidators()::iterator) {
            List<Long> recordIds = new ArrayList<>();
            // The predicate refers to the alias stagingTable, so the query must give the staging
            // table that alias. Only op1 rows are filtered in.
            try (PreparedStatement statement = connection.prepareStatement("SELECT __record_id FROM agi." + structTypePersisted.getStagingTableName()
                    + " stagingTable WHERE stagingTable.___operation_id = ? AND " + validator.getSqlPredicateFilledIn() + " ORDER BY __record_id")) {
                statement.setString(1, "op1");
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    recordIds.add(resultSet.getLong(1));
                }
            }
            // The key combines the validator class and its staging column, so two validators on
            // the same field stay apart.
            badRecords.put(validator.getClass().getSimpleName() + " " + validator.getStructFieldPersisted().getColumnNameForStaging(), recordIds);
        }
        return badRecords;
    }

    @Test
    void nullDataTypeAndReferenceChecksFindTheBadRows() throws SQLException {
        Map<String, List<Long>> expected = new TreeMap<>(Map.of(
                "NullCheckValidator amount", List.of(2L),
                "NullCheckValidator customer", List.of(5L),
                "DataTypeCheckValidator orders_id", List.of(5L),
                "DataTypeCheckValidator amount", List.of(3L),
                "DataTypeCheckValidator active", List.of(4L),
                "DataTypeCheckValidator is_deleted", List.of(),
                "DataTypeCheckValidator customer", List.of(),
                "RefCheckValidator customer", List.of(4L),
                "RefCheckValidator customer_customer_external_id", List.of(4L)));
        assertEquals(expected, badRecordsByValidator(orders(customer())));
    }

    @Test
    void externalIdsMustBeUniqueWithinTheOperationOfAStandardStruct() throws SQLException {
        assertEquals(Map.of("NullCheckValidator customer_external_id", List.of(), "ExternalIdUniquenessValidator customer_external_id", List.of(1L, 2L)),
                badRecordsByValidator(customer()));
        // The message does not depend on the property map, which is empty here.
        assertEquals("The external id is not unique within the write", new ExternalIdUniquenessValidator(customer(), customer().getExternalIDField(), "op1", Map.of()).getValidationMessage());
    }
}
