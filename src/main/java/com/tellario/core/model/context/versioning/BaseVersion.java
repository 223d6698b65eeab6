/*
 * Links a version entity, by id, to the root DAG context it belongs to. The id is a primitive
 * long, so an unset one reads as 0.
 */
package com.tellario.core.model.context.versioning;

import com.tellario.core.model.Entity;

/**
 * A version of the data of a root DAG context.
 */
public class BaseVersion extends Entity {

    private long rootDAGContextId;

    public BaseVersion() {
    }

    public BaseVersion(Long id, long rootDAGContextId) {
        super(id);
        this.rootDAGContextId = rootDAGContextId;
    }

    public long getRootDAGContextId() {
        return rootDAGContextId;
    }

    public void setRootDAGContextId(long rootDAGContextId) {
        this.rootDAGContextId = rootDAGContextId;
    }
}
