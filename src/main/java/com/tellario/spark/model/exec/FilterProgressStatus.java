package com.tellario.spark.model.exec;

/**
 * Steps of a filter's execution that it reports.
 */
public enum FilterProgressStatus {
    FLOW_EXECUTION_EFFECTIVE_CONFIG
}
