package com.tellario.spark.model.exec;

import com.tellario.core.model.BaseCoreEntity;

/**
 * A job to trigger when another finishes, named by its job definition code.
 */
public class NextJobVO extends BaseCoreEntity {

    private String jdCode;

    public String getJdCode() {
        return jdCode;
    }

    public void setJdCode(String jdCode) {
        this.jdCode = jdCode;
    }
}
