package com.tellario.core.model;

/**
 * The database engines a data source can push SQL down to.
 */
public enum DBEngineType {
    APP_OBJECT_POSTGRES
}
