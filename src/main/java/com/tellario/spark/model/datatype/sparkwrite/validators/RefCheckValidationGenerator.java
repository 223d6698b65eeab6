package com.tellario.spark.model.datatype.sparkwrite.validators;

import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.util.Map;
import java.util.stream.Stream;

/**
 * A reference check for each importable lookup column: its internal id, or for a cloned lookup its
 * external id, must name a record of the referenced struct.
 */
public class RefCheckValidationGenerator extends StructRecordBaseValidationGenerator {
    public RefCheckValidationGenerator(final StructTypePersisted structTypePersisted,
                                       final String operationId,
                                       final Map<String, String> additionalProps) {
        super(structTypePersisted, operationId, additionalProps);
    }

    @Override
    public Stream<StructRecordBaseValidator> generate() {
        var structTypePersisted = this.getStructTypePersisted();
        return structTypePersisted.getImportableFields()
                .stream()
                .filter(field -> Boolean.TRUE.equals(field.isLookUp()))
                .map(field -> new RefCheckValidator(structTypePersisted, field, this.getOperationId(), this.getAdditionalProps()));
    }
}
