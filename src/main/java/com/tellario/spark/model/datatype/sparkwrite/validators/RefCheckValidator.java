/*
 * Builds the SQL predicate that flags staged lookup values naming no record of the referenced
 * struct. The search runs in that struct's application view, inside the schema given by the
 * agiSchemaName property.
 */
package com.tellario.spark.model.datatype.sparkwrite.validators;

import com.tellario.core.model.StringResources;
import com.tellario.spark.model.datatype.persisted.StructFieldPersisted;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.util.Map;

public class RefCheckValidator extends StructRecordBaseValidator {

    public RefCheckValidator(final StructTypePersisted structTypePersisted,
                             final StructFieldPersisted structFieldPersisted,
                             final String operationId,
                             final Map<String, String> additionalProps) {
        super(structTypePersisted, structFieldPersisted, operationId, additionalProps);
    }

    @Override
    public String getSqlPredicate() {
        StructFieldPersisted lookUpField = getStructFieldPersisted();
        StructTypePersisted referencedStruct = lookUpField.getDataTypeAsLookUp().getReferencedStructType();
        // A cloned lookup is matched against the referenced struct's external id field, and any
        // other lookup against its internal id field.
        String referencedFieldName = lookUpField.isClonedLookup()
                ? referencedStruct.getExternalIDField().getName()
                : referencedStruct.getIDField().getName();
        // The referenced column is cast to text to compare with the staged value, so a staged '7'
        // matches a referenced id 7. Null staged values pass here and are left to the null check.
        // The subquery alias appends _r_c to the staging alias so it differs from the outer alias.
        return "${stagingTableAlias}.${fieldName} IS NOT NULL AND NOT EXISTS (SELECT *\n" +
                "               FROM ${agiSchemaName}." + referencedStruct.getApplicationViewName() + " ${stagingTableAlias}_r_c\n" +
                "               WHERE CAST(${stagingTableAlias}_r_c." + referencedFieldName + " AS text) = ${stagingTableAlias}.${fieldName})";
    }

    @Override
    public StructRecordLoadValidationType getStructRecordLoadValidationType() {
        return StructRecordLoadValidationType.REFERENCE;
    }

    @Override
    public String getValidationMessage() {
        return StringResources.getString("REF_CHECK_FAILED_VALIDATION_MESSAGE");
    }
}
