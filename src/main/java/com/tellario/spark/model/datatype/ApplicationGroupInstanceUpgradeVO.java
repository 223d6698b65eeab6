/*
 * Names an application group instance and the version tag to move it to, both as primitive ids,
 * which read 0 until they are set.
 */
package com.tellario.spark.model.datatype;

/**
 * Asks to move an application group instance to another version tag.
 */
public class ApplicationGroupInstanceUpgradeVO {

    private long applicationGroupInstanceId;
    private long toVersionTagId;

    public ApplicationGroupInstanceUpgradeVO() {
    }

    /**
     * Takes the instance id first and the target tag id second; both are long, so swapping them
     * still compiles.
     */
    public ApplicationGroupInstanceUpgradeVO(long applicationGroupInstanceId, long toVersionTagId) {
        this.applicationGroupInstanceId = applicationGroupInstanceId;
        this.toVersionTagId = toVersionTagId;
    }

    public long getApplicationGroupInstanceId() {
        return applicationGroupInstanceId;
    }

    public void setApplicationGroupInstanceId(long applicationGroupInstanceId) {
        this.applicationGroupInstanceId = applicationGroupInstanceId;
    }

    public long getToVersionTagId() {
        return toVersionTagId;
    }

    public void setToVersionTagId(long toVersionTagId) {
        this.toVersionTagId = toVersionTagId;
    }
}
