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

    @Override
    public String getSqlPredicate() {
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
