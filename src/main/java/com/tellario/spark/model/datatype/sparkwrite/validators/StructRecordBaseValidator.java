package com.tellario.spark.model.datatype.sparkwrite.validators;

import com.tellario.spark.model.datatype.persisted.StructFieldPersisted;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

/**
 * One check of one staged column. Its SQL predicate is true for the staging rows that fail it.
 */
public abstract class StructRecordBaseValidator {

    private final StructTypePersisted structTypePersisted;
    private final StructFieldPersisted structFieldPersisted;
    private final String operationId;
    private final Map<String, String> additionalProps;

    public StructRecordBaseValidator(final StructTypePersisted structTypePersisted,
                                     final StructFieldPersisted structFieldPersisted,
                                     final String operationId,
                                     final Map<String, String> additionalProps) {
        this.structTypePersisted = structTypePersisted;
        this.structFieldPersisted = structFieldPersisted;
        this.operationId = operationId;
        this.additionalProps = additionalProps;
    }

    /**
     * The predicate over the staging table aliased ${stagingTableAlias}, with placeholders for the
     * schema, table, operation and column names.
     */
    public abstract String getSqlPredicate();

    public abstract StructRecordLoadValidationType getStructRecordLoadValidationType();

    public abstract String getValidationMessage();

    /**
     * The predicate with its placeholders filled in. The schema name is the additional property
     * "agiSchemaName"; the others come from the struct, the field and the operation.
     */
    public String getSqlPredicateFilledIn() {
        Map<String, String> values = new HashMap<>(additionalProps);
        values.put("stagingTableName", structTypePersisted.getStagingTableName());
        values.put("stagingTableAlias", structTypePersisted.getStagingTableAlias());
        values.put("operationIdColumnName", structTypePersisted.getBulkOperationIdColumnName());
        values.put("operationId", operationId);
        values.put("fieldName", structFieldPersisted.getColumnNameForStaging());
        return new StringSubstitutor(values).replace(getSqlPredicate());
    }

    public StructTypePersisted getStructTypePersisted() {
        return structTypePersisted;
    }

    public StructFieldPersisted getStructFieldPersisted() {
        return structFieldPersisted;
    }
}
