/*
 * Holds a tag name and a release-or-branch type on an entity. JSON sees only the int type value,
 * because the enum getter and setter are hidden and the value pair converts through the enum's
 * lookup.
 */
package com.tellario.spark.model.context.versioning;

import com.tellario.core.model.Entity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

/**
 * The name a version is released or branched under. The type travels as its int value.
 */
public class VersionTag extends Entity {

    private String tagName;
    private VersionTagType versionTagType;

    public VersionTag() {
    }

    public VersionTag(Long id, String tagName, VersionTagType versionTagType) {
        super(id);
        this.tagName = tagName;
        this.versionTagType = versionTagType;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    @JsonIgnore
    public VersionTagType getVersionTagType() {
        return versionTagType;
    }

    @JsonIgnore
    public void setVersionTagType(VersionTagType versionTagType) {
        this.versionTagType = versionTagType;
    }

    /**
     * Throws NullPointerException while no type is set, as on an instance built with the
     * no-argument constructor; a branch gives 2.
     */
    public int getVersionTagTypeValue() {
        return versionTagType.getValue();
    }

    /**
     * An unlisted int such as 5 sets the type to null, and the next getVersionTagTypeValue call
     * then throws.
     */
    public void setVersionTagTypeValue(int versionTagType) {
        setVersionTagType(VersionTagType.valueOf(versionTagType));
    }

    public enum VersionTagType {
        RELEASE(1),
        BRANCH(2);

        /**
         * Built in the static block after the constants exist, mapping 1 to RELEASE and 2 to
         * BRANCH. A duplicate value would keep only the last constant.
         */
        private static final Map<Integer, VersionTagType> map = new HashMap<>();
        static {
            for (VersionTagType versionTagType : VersionTagType.values()) {
                map.put(versionTagType.value, versionTagType);
            }
        }

        /**
         * Returns null for an unlisted value.
         */
        public static VersionTagType valueOf(int value) {
            return map.get(value);
        }

        public int getValue() {
            return value;
        }

        final int value;
        VersionTagType(int value) {
            this.value = value;
        }
    }
}
