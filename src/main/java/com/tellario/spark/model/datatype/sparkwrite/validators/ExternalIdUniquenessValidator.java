/*
 * Marks a staged record as failing when another record of the same operation in the same staging
 * table has the same value in the checked field, using a message taken from string resources.
 */
package com.tellario.spark.model.datatype.sparkwrite.validators;

import com.tellario.core.model.StringResources;
import com.tellario.spark.model.datatype.persisted.StructFieldPersisted;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.util.Map;

public class ExternalIdUniquenessValidator extends StructRecordBaseValidator {

    public ExternalIdUniquenessValidator(final StructTypePersisted structTypePersisted,
                                         final StructFieldPersisted structFieldPersisted,
                                         final String operationId,
                                         final Map<String, String> additionalProps) {
        super(structTypePersisted, structFieldPersisted, operationId, additionalProps);
    }

    @Override
    public String getSqlPredicate() {
        // This is a SQL template with ${...} placeholders. The aliased self-join requires a
        // different __record_id, so a row never matches itself, and every row of a duplicate pair
        // is flagged, not only the later one. Because the comparison uses =, null values never
        // equal each other, so rows whose field is null are not flagged.
        return "EXISTS (SELECT *\n" +
                "               FROM ${agiSchemaName}.${stagingTableName} ${stagingTableAlias}_f_e_u\n" +
                "               WHERE ${stagingTableAlias}_f_e_u.__record_id <> ${stagingTableAlias}.__record_id\n" +
                "                 AND ${stagingTableAlias}_f_e_u.${operationIdColumnName} = '${operationId}'\n" +
                "                 AND ${stagingTableAlias}_f_e_u.${fieldName} = ${stagingTableAlias}.${fieldName})";
    }

    @Override
    public StructRecordLoadValidationType getStructRecordLoadValidationType() {
        return StructRecordLoadValidationType.NULL;
    }

    @Override
    public String getValidationMessage() {
        return StringResources.getString("EXTERNAL_ID_UNIQUENESS_FAILED_VALIDATION_MESSAGE");
    }
}
