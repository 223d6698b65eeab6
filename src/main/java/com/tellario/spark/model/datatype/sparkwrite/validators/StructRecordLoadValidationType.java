package com.tellario.spark.model.datatype.sparkwrite.validators;

/**
 * What a record-load validation checks.
 */
public enum StructRecordLoadValidationType {
    NULL,
    DATA_TYPE,
    REFERENCE
}
