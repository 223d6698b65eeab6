/*
 * Builds all record validators for one struct write. The constructor maps a fixed list of four
 * generator classes to their public (StructTypePersisted, String, Map) constructors and
 * instantiates each one with the same struct, operation id and properties.
 * generateStructRecordValidators then flattens the validators from every generator into one
 * stream. The generators are kept in a lazy Stream, so the reflective lookup and construction
 * happen only when the returned stream is consumed, and any failure appears then as a
 * RuntimeException wrapping the cause.
 */
package com.tellario.spark.model.datatype.sparkwrite.validators;

import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class AppObjectWriteValidator {
    /**
     * Each listed class must declare a public constructor with exactly these three parameter
     * types, or getConstructor fails. The list order is the order in which generators are built
     * and their validators are emitted.
     */
    public static List<Class<? extends StructRecordBaseValidationGenerator>>
            validationGeneratorClasses =
            Arrays.asList(NullCheckValidationGenerator.class, DataTypeCheckValidationGenerator.class,
                                                        RefCheckValidationGenerator.class,
                                                        ExternalIdUniquenessValidationGenerator.class);
    private final Stream<? extends StructRecordBaseValidationGenerator> validationGenerators;


    public AppObjectWriteValidator(final StructTypePersisted structTypePersisted, final String operationId, final Map<String, String> additionalProps) {


        this.validationGenerators =
                validationGeneratorClasses.stream()
                        .map(AppObjectWriteValidator::getConstructor)
                        .map(constructor -> getStructRecordBaseValidationGenerator(structTypePersisted, operationId, additionalProps, constructor));

    }

    private static StructRecordBaseValidationGenerator getStructRecordBaseValidationGenerator(final StructTypePersisted
                                                                                                  structTypePersisted, final String operationId, final Map<String, String> additionalProps, final Constructor<? extends StructRecordBaseValidationGenerator> constructor) {
        try {
            // Reflective failures, including an exception thrown inside a generator's constructor,
            // are rethrown unchecked because a checked exception cannot escape the stream's
            // mapping lambda.
            return constructor.newInstance(structTypePersisted, operationId, additionalProps);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    private static Constructor<? extends StructRecordBaseValidationGenerator>
    getConstructor(Class<? extends StructRecordBaseValidationGenerator> validationGeneratorClass) {
        try {
            return validationGeneratorClass.getConstructor(StructTypePersisted.class, String.class, Map.class);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }


    public Stream<StructRecordBaseValidator> generateStructRecordValidators() {
        // This consumes the stored stream, so each instance can produce its validators only once;
        // a second call throws IllegalStateException.
        return this.validationGenerators.flatMap(StructRecordBaseValidationGenerator::generate);
    }
}
