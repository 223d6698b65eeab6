/*
 * Checks ApplicationTypePersisted in four areas. It builds schema names from the current
 * principal's tenant, enforces the name rule, keeps extension change-log files by web content id
 * and copies them through DataTypeDTO, and links struct mappings to their structs and application.
 */
package com.tellario.spark.model.datatype.persisted;

import static com.tellario.spark.model.ModelFixtures.customer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellario.core.model.identity.BasePrincipal;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ApplicationTypePersistedTest {

    @Test
    void conventionSchemaNamesHoldTheLowerCasedCodeTenantInstanceAndIdWithoutGrouping() {
        // Tenant 12345 goes into the schema names. The finally block removes this principal so
        // other tests start without it.
        BasePrincipal.setCurrentPrincipal(new BasePrincipal(12345L));
        try {
            ApplicationTypePersisted application = new ApplicationTypePersisted(5000L, "SaLes", List.of(), "sales", 1L, null, null, null, false);
            ApplicationGroupInstance applicationGroupInstance = new ApplicationGroupInstance(3L, "agi");
            // The parts are joined with underscores: the lower-cased "sales", tenant 12345 without
            // digit grouping, group instance 3, and application id 5000. The extension name adds
            // "ext_" after "app_".
            assertEquals("app_sales_12345_3_5000", application.getConventionBasedSchemaName(applicationGroupInstance));
            assertEquals("app_ext_sales_12345_3_5000", application.getConventionBasedExtSchemaName(applicationGroupInstance));
        } finally {
            BasePrincipal.removeCurrentPrincipal();
        }
    }

    @Test
    void nameMustBeAlphaNumericWithUnderscores() {
        // "sales_2" yields no errors, while the hyphen in "sales-2" yields a single error with
        // code 4019.
        assertEquals(List.of(), new ApplicationTypePersisted(1L, "a", List.of(), "sales_2", 1L, null, null, null, false).validate().collect(Collectors.toList()));
        assertEquals(List.of(4019L), new ApplicationTypePersisted(1L, "a", List.of(), "sales-2", 1L, null, null, null, false).validate()
                .map(error -> error.getErrorCode()).collect(Collectors.toList()));
    }

    @Test
    void extensionChangeLogFilesTravelAsJsonAndEachWebContentIsListedOnce() {
        ApplicationTypePersisted application = new ApplicationTypePersisted(1L, "a", List.of(), "sales", 1L, null, true, "", false);
        assertTrue(application.addAppExtSchemaChangeLongFile(70L, AppExtSchemaChangeLogFile.AppExtLogFileType.XML));
        assertTrue(application.addAppExtSchemaChangeLongFile(71L, AppExtSchemaChangeLogFile.AppExtLogFileType.SQL));
        // A second file with web content id 70 is refused even though its type differs, and the
        // first entry keeps its XML type.
        assertFalse(application.addAppExtSchemaChangeLongFile(70L, AppExtSchemaChangeLogFile.AppExtLogFileType.SQL));

        // Copied through DataTypeDTO, the files keep their insertion order and the
        // extension-schema flag stays true. The no-argument constructor leaves that flag false.
        ApplicationTypePersisted copy = new ApplicationTypePersisted(new DataTypeDTO(application), List.of());
        assertEquals(List.of("70 XML", "71 SQL"), copy.getAppExtSchemaChangeLogFileCollection().stream()
                .map(file -> file.getWebContentId() + " " + file.getAppExtLogFileType()).collect(Collectors.toList()));
        assertTrue(copy.isCustomApplicationExtensionSchemaNeeded());
        assertFalse(new ApplicationTypePersisted().isCustomApplicationExtensionSchemaNeeded());
    }

    @Test
    void structMappingsAreLinkedToTheirStructsAndApplication() {
        StructTypePersisted customer = customer();
        // The mapping refers to its struct only by id 10 until setApplicationStructRelationships
        // links it to the struct object and back to the application.
        ApplicationStructMapping mapping = new ApplicationStructMapping(80L, 1L, customer.getId(), false);
        ApplicationTypePersisted application = new ApplicationTypePersisted(1L, "a", List.of(mapping), "sales", 1L, null, null, null, false);
        application.setApplicationStructRelationships(Map.of(customer.getId(), customer));

        assertSame(customer, mapping.getStructDataType());
        assertSame(application, mapping.getPartOfApplicationDataType());
        assertSame(customer, application.getContainedStructById(10L).orElseThrow());
        // Id 11 belongs to a field of customer, not to a struct, so no struct is found.
        assertTrue(application.getContainedStructById(11L).isEmpty());
    }
}
