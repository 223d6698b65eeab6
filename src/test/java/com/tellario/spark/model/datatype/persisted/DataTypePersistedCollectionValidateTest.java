/*
 * Checks the errors that DataTypePersistedCollection.validate reports for mixes of structs and
 * applications built from ModelFixtures. Each test sets the current principal before validating,
 * because the marketplace rules change with it, and the AfterEach hook removes it again. The
 * errors helper turns every error into a sorted "code message" string, so one assertEquals
 * compares the full set of findings at once. The expected lists also record each rule's wording
 * and how names are normalized.
 */
package com.tellario.spark.model.datatype.persisted;

import static com.tellario.spark.model.ModelFixtures.customer;
import static com.tellario.spark.model.ModelFixtures.field;
import static com.tellario.spark.model.ModelFixtures.orders;
import static com.tellario.spark.model.ModelFixtures.setCurrentPrincipal;
import static com.tellario.spark.model.ModelFixtures.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellario.core.model.identity.BasePrincipal;
import com.tellario.spark.model.datatype.persisted.diff.core.DataTypePersistedCollection;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DataTypePersistedCollectionValidateTest {

    @AfterEach
    void removePrincipal() {
        // Without this, a principal set by one test, such as setCurrentPrincipal(true) for the
        // marketplace case, would remain current and change the prefix checks of the tests after
        // it.
        BasePrincipal.removeCurrentPrincipal();
    }

    /**
     * Sorting makes the result independent of the order validate emits errors in. Because the code
     * comes first, errors sort by code and then by message, e.g. "4009 ..." before "4057 ...".
     */
    private static List<String> errors(DataTypePersisted... dataTypes) {
        return new DataTypePersistedCollection<>(List.of(dataTypes)).validate().getErrors().stream()
                .map(error -> error.getErrorCode() + " " + error.getErrorMessage())
                .sorted()
                .collect(Collectors.toList());
    }

    private static ApplicationTypePersisted application(long id, String name) {
        // Only the id and the name vary. The second argument is "a" plus the id, so
        // application(60, "sales") gets "a60".
        return new ApplicationTypePersisted(id, "a" + id, List.of(), name, 1L, null, null, null, false);
    }

    private static StructFieldPersisted id(long id) {
        // Builds an ID-typed field named "id" plus the id, e.g. id(2) is "id2". Giving each struct
        // one keeps error 4016 (no ID field) out of the tests that are about other rules.
        return field(id, "id" + id, new AtomicDataTypePersisted.IDTypePersisted(), true);
    }

    @Test
    void validCollectionHasNoErrors() {
        setCurrentPrincipal(false);
        StructTypePersisted customer = customer();
        // Orders holds a lookup to customer, so both go in the same collection. The empty result
        // shows that this lookup, the two structs and an application raise no error together.
        assertEquals(List.of(), errors(customer, orders(customer), application(60, "sales")));
    }

    @Test
    void namesClashAcrossStructsAndApplicationsIgnoringUnderscoresAndCase() {
        setCurrentPrincipal(false);
        // "Order_Item" and "orderitem" count as one name, and so do "My_App" and "myapp". The
        // messages report the lower-case form without underscores, so names are compared ignoring
        // underscores and case. The clash of struct names also yields an API-name clash
        // (orderitemapi), and 4057 is reported for each shared name.
        assertEquals(List.of(
                        "4009 More than one struct is named orderitem",
                        "4015 More than one struct has the API name orderitemapi",
                        "4018 More than one application is named myapp",
                        "4057 The name orderitem is used more than once among struct names and API names",
                        "4057 The name orderitemapi is used more than once among struct names and API names"),
                errors(struct(1, "Order_Item", false, id(2)), struct(3, "orderitem", false, id(4)),
                        application(5, "My_App"), application(6, "myapp")));
    }

    @Test
    void structFieldAndApplicationRulesEachGiveTheirError() {
        setCurrentPrincipal(false);
        // Each field breaks one rule. "Amount" and "amount" clash ignoring case, "a b" has a
        // space, and created_by is a String field using a reserved name. modified_by uses the
        // ModifiedByPersisted type, and no 4044 is expected for it, so a reserved name paired with
        // its system type passes. "bad name" itself is invalid and has no ID field.
        StructTypePersisted badStruct = struct(1, "bad name", true,
                field(2, "Amount", new AtomicDataTypePersisted.LongTypePersisted(), true),
                field(3, "amount", new AtomicDataTypePersisted.LongTypePersisted(), true),
                field(4, "a b", new AtomicDataTypePersisted.StringTypePersisted(), true),
                field(5, "created_by", new AtomicDataTypePersisted.StringTypePersisted(), true),
                field(6, "modified_by", new AtomicDataTypePersisted.ModifiedByPersisted(), true));
        // Differing from "bad name" only by case and the space counts as the same name, so this
        // API name gives 4013 and 4014 and the shared name gives 4057.
        badStruct.setApiName("Bad Name");
        // "x__y" and "y__api" contain a double underscore without the acme prefix, giving 4061 for
        // the struct name and 4062 for the API name.
        StructTypePersisted doubleUnderscores = struct(7, "x__y", false, id(8));
        doubleUnderscores.setApiName("y__api");
        assertEquals(List.of(
                        "4010 The struct name bad name is not valid: use only letters, digits and underscores",
                        "4011 More than one field is named amount",
                        "4012 The field name a b is not valid: use only letters, digits and underscores",
                        "4013 The API name Bad Name must differ from the struct name",
                        "4014 The API name Bad Name is not valid: use only letters, digits and underscores",
                        "4016 The struct bad name has no ID field",
                        "4017 The struct bad name needs an external ID field",
                        "4019 The application name bad app is not valid: use only letters, digits and underscores",
                        "4044 The field name created_by is reserved for system fields",
                        "4057 The name bad name is used more than once among struct names and API names",
                        "4061 A struct name may contain __ only when it starts with acme",
                        "4062 An API name may contain __ only when it starts with acme"),
                errors(badStruct, doubleUnderscores, application(9, "bad app")));
    }

    @Test
    void marketplaceStructsNeedTheInstancePrefixUnlessAssetsWhoseOwnFieldsNeedIt() {
        // With setCurrentPrincipal(true) the marketplace rules apply. "plain" fails both the name
        // rule (4063) and the API-name rule (4064).
        setCurrentPrincipal(true);
        StructTypePersisted asset = struct(3, "acme_kit", false, id(4), field(5, "note", new AtomicDataTypePersisted.StringTypePersisted(), true));
        // As an asset, "acme_kit" is exempt from 4063 and 4064. Its fields still need the prefix
        // unless they are flagged as asset fields themselves.
        asset.setAsset(true);
        // Only the first field, id4, is flagged, so just "note" is reported, and 4065 appears
        // once.
        asset.getFields().get(0).setAsset(true);
        assertEquals(List.of(
                        "4063 A struct created from the marketplace must have a name starting with acme",
                        "4064 A struct created from the marketplace must have an API name starting with acme",
                        "4065 Each field added to an asset must have a name starting with acme"),
                errors(struct(1, "plain", false, id(2)), asset));
    }
}
