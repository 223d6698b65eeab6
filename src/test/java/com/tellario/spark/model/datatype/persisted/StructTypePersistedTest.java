/*
 * Checks the SQL fragments, column lists and table names that StructTypePersisted derives from its
 * fields. The orders fixture, whose customer field looks up the customer fixture, is the main
 * subject. JUnit builds a new test instance for each test method, so the mode changes made in one
 * test do not reach the others. The tests cover staging imports, plain projections, importable
 * columns and help text, temporal and snapshot naming, and the idempotent adding of system fields.
 */
package com.tellario.spark.model.datatype.persisted;

import static com.tellario.spark.model.ModelFixtures.customer;
import static com.tellario.spark.model.ModelFixtures.field;
import static com.tellario.spark.model.ModelFixtures.orders;
import static com.tellario.spark.model.ModelFixtures.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StructTypePersistedTest {

    private final StructTypePersisted orders = orders(customer());

    @Test
    void stagingProjectionCastsCoalescesLookupAndIsDeletedAndLeavesOutAuditFields() {
        // Staging columns are cast to their types. is_deleted falls back to false when blank. The
        // lookup column falls back to the customer_id found through the external-id join. Audit
        // fields are left out.
        assertEquals("stagingTable.orders_id::bigint,stagingTable.amount::bigint,stagingTable.active::boolean,"
                        + "coalesce(stagingTable.is_deleted::boolean, false) as is_deleted,"
                        + "coalesce(stagingTable.customer::bigint, customer_customer.customer_id) as customer",
                orders.getAllFieldsPostgresSQLProjectionsWithFieldCastToDataTypeWithStagingTableAliasPrefixed());
        // The join alias is the field name plus the referenced table, customer_customer. It
        // matches the staging column customer_customer_external_id against the referenced table's
        // external id.
        assertEquals("LEFT JOIN customer customer_customer ON customer_customer.customer_external_id = customer_customer_external_id\n",
                orders.getAllLookupFieldRefTableLeftJoinsForImport());
    }

    @Test
    void projectionsTurnBooleansToTextOrMapFieldsToTypesAndSkipIds() {
        // With the first flag, only the boolean columns get ::text.
        assertEquals("orders_id,amount,active::text,is_deleted::text,customer",
                orders.getAllFieldsPostgresSQLProjections(true, false, false));
        // Here columns are paired with their types and prefixed with "t.", and orders_id is
        // skipped.
        assertEquals("t.amount bigint,t.active boolean,t.is_deleted boolean,t.customer bigint",
                orders.getAllFieldsPostgresSQLProjections(false, true, false, false, "t.", true));
        // This combination of flags is refused with IllegalStateException rather than producing
        // SQL.
        assertThrows(IllegalStateException.class, () -> orders.getAllFieldsPostgresSQLProjections(false, false, true, false, null, true));
        // With an external id, the staging projection leaves out the struct's own id.
        assertEquals("stagingTable.customer_external_id::text,stagingTable.name::text",
                customer().getAllFieldsPostgresSQLProjectionsWithFieldCastToDataTypeWithStagingTableAliasPrefixed());
    }

    @Test
    void importableFieldsAddAnExternalIdColumnForEachLookupAndDropAuditFields() {
        // Each lookup adds an external-id column, named from the field and the referenced table,
        // after the regular fields.
        assertEquals(List.of("orders_id", "amount", "active", "is_deleted", "customer", "customer_customer_external_id"),
                orders.getImportableFieldNames());
        assertEquals("customer_external_id,name", customer().getImportableFieldNamesAsCommaSeparatedList());
        // The "WithoutExternalId" variant drops customer_external_id and leaves only name.
        assertEquals("name", customer().getImportableFieldNamesAsCommaSeparatedListWithoutExternalId());
        // Each help text is "Required." or "Optional." plus the expected type. The ID column adds
        // the insert/update instruction, and lookup columns say whether they take the internal or
        // the external identifier.
        assertEquals(List.of("Optional.Expected Type: LONG.Leave this blank for inserts or remove the column if all rows are to be inserted. Provide a valid number for updates",
                        "Required.Expected Type: LONG.",
                        "Optional.Expected Type: BOOLEAN.",
                        "Optional.Expected Type: BOOLEAN.",
                        "Required.Expected Type: ID.Lookup internal identifier.",
                        "Required.Expected Type: ID.Lookup external identifier."),
                orders.getImportableFields().stream().map(StructFieldPersisted::getCSVImportHelpText).collect(Collectors.toList()));
    }

    @Test
    void namesFollowTheTemporalAndSnapshotModes() {
        // The staging and error tables share the __20__ infix. Without temporal modes, the table
        // and the application view both use the plain struct name.
        assertEquals("orders__20__staging", orders.getStagingTableName());
        assertEquals("orders__20__staging_errors", orders.getStagingErrorTableName());
        assertEquals("orders", orders.getTableName());
        assertEquals("orders", orders.getApplicationViewName());

        // The test needs versioning and both timelines switched on to get the __revisions table
        // and the __versioned_view.
        orders.setVersioningEnabled(true);
        orders.setValidTimelineEnabled(true);
        orders.setTransactionTimelineEnabled(true);
        assertEquals("orders__revisions", orders.getTableName());
        assertEquals("orders__versioned_view", orders.getApplicationViewName());

        StructTypePersisted snapshot = customer();
        // A complete snapshot alone is enough for the __snapshot table and the versioned view.
        snapshot.setCompleteSnapshot(true);
        assertEquals("customer__snapshot", snapshot.getTableName());
        assertEquals("customer__versioned_view", snapshot.getApplicationViewName());
    }

    @Test
    void systemFieldsAreAddedOnce() {
        StructTypePersisted versioned = struct(40, "item", false, field(41, "label", new AtomicDataTypePersisted.StringTypePersisted(), true),
                new StructFieldPersisted(null, null, "buyer", new StructLookUpTypePersisted(30L, "l30", "customer_lookup", 1L, customer()), false, true, 40, "buyer", null, null, false));
        versioned.setVersioningEnabled(true);
        // Running every adder twice checks that the second pass adds nothing. New fields go after
        // the existing ones, in call order.
        for (int i = 0; i < 2; i++) {
            versioned.addNewIDFieldIfNotExists();
            versioned.addNewExternalIDFieldIfNotExists();
            versioned.addNewIsDeletedFieldIfNotExists();
            versioned.addNewCreatedByFieldIfNotExists();
            versioned.addNewCreatedOnFieldIfNotExists();
            versioned.addNewModifiedByIfNotExists();
            versioned.addNewModifiedOnFieldIfNotExists();
        }
        // ID and external-ID fields are named from the struct name "item". The audit and
        // is_deleted fields keep fixed names.
        assertEquals(List.of("label", "buyer", "item_id", "item_external_id", "is_deleted", "created_by", "created_on", "modified_by", "modified_on"),
                versioned.getFields().stream().map(StructFieldPersisted::getName).collect(Collectors.toList()));
        assertEquals("item_external_id", versioned.getExternalIDField().getName());
        // New fields have null ids until persisted; only the ID field and audit fields are left out.
        assertEquals(List.of("buyer", "item_external_id", "is_deleted", "label", "buyer_customer_external_id"), versioned.getImportableFieldNames());
        // The lookup field "buyer" gets its join alias buyer_customer by the same naming rule as
        // in the orders case.
        assertEquals("LEFT JOIN customer buyer_customer ON buyer_customer.customer_external_id = buyer_customer_external_id\n",
                versioned.getAllLookupFieldRefTableLeftJoinsForImport());

        StructTypePersisted plain = struct(50, "plain", false);
        // Here versioning is off and the struct has no fields, and the call adds no external-ID
        // field.
        plain.addNewExternalIDFieldIfNotExists();
        assertEquals(List.of(), plain.getFields());
    }
}
