/*
 * Emits one uniqueness validator on the struct's external ID field, but only for versioned
 * bi-temporal, bi-temporal, or standard-with-external-ID structs. Every other struct kind gets an
 * empty stream, so no uniqueness check is added to the validators built for the write.
 */
package com.tellario.spark.model.datatype.sparkwrite.validators;

import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.util.Map;
import java.util.stream.Stream;

public class ExternalIdUniquenessValidationGenerator extends StructRecordBaseValidationGenerator {
    public ExternalIdUniquenessValidationGenerator(final StructTypePersisted structTypePersisted,
                                                   final String operationId,
                                                   final Map<String, String> additionalProps) {
        super(structTypePersisted, operationId, additionalProps);
    }


    @Override
    public Stream<StructRecordBaseValidator> generate() {
        var structTypePersisted = this.getStructTypePersisted();
        return structTypePersisted.isVersionedBiTemporal() || structTypePersisted.isBiTemporal() || structTypePersisted.isStandardWithExternalId() ?
                Stream.of(new ExternalIdUniquenessValidator(structTypePersisted, structTypePersisted.getExternalIDField(), this.getOperationId(), this.getAdditionalProps())) : Stream.empty();
    }
}
