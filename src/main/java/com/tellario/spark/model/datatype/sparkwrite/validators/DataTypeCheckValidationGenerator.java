package com.tellario.spark.model.datatype.sparkwrite.validators;

import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.util.Map;
import java.util.stream.Stream;

/**
 * A data type check for each importable column whose text must parse as its field's type: the
 * numeric and boolean fields, and lookups by internal id.
 */
public class DataTypeCheckValidationGenerator extends StructRecordBaseValidationGenerator {
    public DataTypeCheckValidationGenerator(final StructTypePersisted structTypePersisted,
                                            final String operationId,
                                            final Map<String, String> additionalProps) {
        super(structTypePersisted, operationId, additionalProps);
    }

    @Override
    public Stream<StructRecordBaseValidator> generate() {
        var structTypePersisted = this.getStructTypePersisted();
        return structTypePersisted.getImportableFields()
                .stream()
                .filter(field -> !field.isClonedLookup() && DataTypeCheckValidator.VALUE_PATTERN_BY_PG_DATA_TYPE.containsKey(field.getPgDataType()))
                .map(field -> new DataTypeCheckValidator(structTypePersisted, field, this.getOperationId(), this.getAdditionalProps()));
    }
}
