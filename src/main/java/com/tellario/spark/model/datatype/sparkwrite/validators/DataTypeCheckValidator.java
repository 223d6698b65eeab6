/*
 * Builds the SQL predicate that flags staged rows whose non-null value, trimmed and lower-cased,
 * does not match the pattern for its field's PostgreSQL type. The matching generator creates it
 * only for fields whose type has a pattern, so the lookup in getSqlPredicate finds one.
 */
package com.tellario.spark.model.datatype.sparkwrite.validators;

import com.tellario.core.model.StringResources;
import com.tellario.spark.model.datatype.persisted.StructFieldPersisted;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.util.Map;

public class DataTypeCheckValidator extends StructRecordBaseValidator {

    /**
     * The text forms each checked PostgreSQL type accepts, as regular expressions over the
     * lower-cased value.
     */
    static final Map<String, String> VALUE_PATTERN_BY_PG_DATA_TYPE = Map.of(
            "bigint", "^[-+]?[0-9]+$",
            "boolean", "^(true|false|t|f|yes|no|y|n|on|off|1|0)$");

    public DataTypeCheckValidator(final StructTypePersisted structTypePersisted,
                                  final StructFieldPersisted structFieldPersisted,
                                  final String operationId,
                                  final Map<String, String> additionalProps) {
        super(structTypePersisted, structFieldPersisted, operationId, additionalProps);
    }

    @Override
    public String getSqlPredicate() {
        // The ~ operator is PostgreSQL's case-sensitive regex match, which is why the value is
        // lower-cased first. For a boolean field, ' TRUE ' becomes 'true' and passes. For a bigint
        // field, ' -42 ' passes and '4.2' fails.
        return "${stagingTableAlias}.${fieldName} IS NOT NULL AND NOT (lower(trim(${stagingTableAlias}.${fieldName})) ~ '"
                + VALUE_PATTERN_BY_PG_DATA_TYPE.get(getStructFieldPersisted().getPgDataType()) + "')";
    }

    @Override
    public StructRecordLoadValidationType getStructRecordLoadValidationType() {
        return StructRecordLoadValidationType.DATA_TYPE;
    }

    @Override
    public String getValidationMessage() {
        return StringResources.getString("DATA_TYPE_CHECK_FAILED_VALIDATION_MESSAGE");
    }
}
