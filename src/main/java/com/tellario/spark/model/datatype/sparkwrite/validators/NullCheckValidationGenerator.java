package com.tellario.spark.model.datatype.sparkwrite.validators;

import com.tellario.spark.model.datatype.persisted.DataTypeEnum;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.util.Map;
import java.util.stream.Stream;

/**
 * A null check for each importable field that the CSV import help calls required: not nullable,
 * not the internal ID and not is_deleted. A lookup's external id column is checked with the lookup.
 */
public class NullCheckValidationGenerator extends StructRecordBaseValidationGenerator {
    public NullCheckValidationGenerator(final StructTypePersisted structTypePersisted,
                                        final String operationId,
                                        final Map<String, String> additionalProps) {
        super(structTypePersisted, operationId, additionalProps);
    }

    @Override
    public Stream<StructRecordBaseValidator> generate() {
        var structTypePersisted = this.getStructTypePersisted();
        return structTypePersisted.getImportableFields()
                .stream()
                .filter(field -> !field.isNullable() && !field.isInternalID() && field.getDataType().getDataTypeEnum() != DataTypeEnum.IS_DELETED)
                .filter(field -> !field.isClonedLookup())
                .map(field -> new NullCheckValidator(structTypePersisted, field, this.getOperationId(), this.getAdditionalProps()));
    }
}
