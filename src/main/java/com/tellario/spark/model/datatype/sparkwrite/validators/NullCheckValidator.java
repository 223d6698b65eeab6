/*
 * Builds the SQL predicate that flags staged rows lacking a value for a required field, and
 * reports them with the null-check failure message.
 */
package com.tellario.spark.model.datatype.sparkwrite.validators;

import com.tellario.core.model.StringResources;
import com.tellario.spark.model.datatype.persisted.StructFieldPersisted;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.util.Map;

public class NullCheckValidator extends StructRecordBaseValidator {

    public NullCheckValidator(final StructTypePersisted structTypePersisted,
                              final StructFieldPersisted structFieldPersisted,
                              final String operationId,
                              final Map<String, String> additionalProps) {
        super(structTypePersisted, structFieldPersisted, operationId, additionalProps);
    }

    /**
     * A lookup whose referenced struct has an external id may be given by either column, so it
     * fails only when both are null.
     */
    @Override
    public String getSqlPredicate() {
        StructFieldPersisted field = getStructFieldPersisted();
        // The partner column is the staging column of a copy of this lookup cloned with its id
        // negated. A field with id 12 pairs with the clone's column for id -12, and a null id
        // stays null.
        if (field.isLookUpReferencedTableContainsExternalID()) {
            return "${stagingTableAlias}.${fieldName} IS NULL AND ${stagingTableAlias}."
                    + field.cloneLookUpWithNewID(field.getId() == null ? null : -field.getId()).getColumnNameForStaging() + " IS NULL";
        }
        // Only SQL NULL fails here; an empty string is not treated as missing.
        return "${stagingTableAlias}.${fieldName} IS NULL";
    }

    @Override
    public StructRecordLoadValidationType getStructRecordLoadValidationType() {
        return StructRecordLoadValidationType.NULL;
    }

    @Override
    public String getValidationMessage() {
        return StringResources.getString("NULL_CHECK_FAILED_VALIDATION_MESSAGE");
    }
}
