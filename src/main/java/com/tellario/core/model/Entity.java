package com.tellario.core.model;

import java.io.Serializable;

/**
 * An entity identified by its id; a null id means it has not been persisted yet.
 */
public class Entity extends BaseCoreEntity implements Serializable {

    private Long id;

    public Entity() {
    }

    public Entity(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
