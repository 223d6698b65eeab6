/*
 * Holds the struct, operation id and additional properties, and leaves generate to subclasses. The
 * shown subclasses filter the struct's importable fields and build one validator per field that
 * passes, handing these same three values to each validator.
 */
package com.tellario.spark.model.datatype.sparkwrite.validators;

import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Generates the validators of one kind for the records a write stages for a struct.
 */
public abstract class StructRecordBaseValidationGenerator {

    private final StructTypePersisted structTypePersisted;
    private final String operationId;
    private final Map<String, String> additionalProps;

    public StructRecordBaseValidationGenerator(final StructTypePersisted structTypePersisted,
                                               final String operationId,
                                               final Map<String, String> additionalProps) {
        this.structTypePersisted = structTypePersisted;
        this.operationId = operationId;
        this.additionalProps = additionalProps;
    }

    /**
     * In the shown subclasses the returned stream is lazy: the field filters run only when it is
     * consumed.
     */
    public abstract Stream<StructRecordBaseValidator> generate();

    public StructTypePersisted getStructTypePersisted() {
        return structTypePersisted;
    }

    public String getOperationId() {
        return operationId;
    }

    public Map<String, String> getAdditionalProps() {
        return additionalProps;
    }
}
