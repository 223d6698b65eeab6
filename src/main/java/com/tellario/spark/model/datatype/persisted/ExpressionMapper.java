/*
 * Holds an expression mapper record, an entity id plus the time it was created, which can be set
 * through the constructor, the setter or the public field directly.
 */
package com.tellario.spark.model.datatype.persisted;

import com.tellario.core.model.Entity;

import java.time.OffsetDateTime;

/**
 * Expression Mapper Generic class
 */
public class ExpressionMapper extends Entity {
    public OffsetDateTime getMapperCreatedOn() {
        return mapperCreatedOn;
    }

    public void setMapperCreatedOn(OffsetDateTime mapperCreatedOn) {
        this.mapperCreatedOn = mapperCreatedOn;
    }

    public OffsetDateTime mapperCreatedOn;

    public ExpressionMapper(Long mappedId, OffsetDateTime mapperCreatedOn) {
        super(mappedId);
        this.mapperCreatedOn = mapperCreatedOn;
    }

    public ExpressionMapper() {
    }


}
