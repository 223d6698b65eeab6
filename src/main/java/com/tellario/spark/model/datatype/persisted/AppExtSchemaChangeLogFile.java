/*
 * Points at a change-log file by its web content id and records its format. JSON carries the
 * format only as an int, because the enum getter and setter are hidden and the value pair converts
 * through the enum's int-to-constant lookup.
 */
package com.tellario.spark.model.datatype.persisted;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

/**
 * One change-log file of an application's extension schema, kept as web content.
 */
public class AppExtSchemaChangeLogFile {

    private long webContentId;
    private AppExtLogFileType appExtLogFileType;

    public AppExtSchemaChangeLogFile() {
    }

    public AppExtSchemaChangeLogFile(long webContentId, AppExtLogFileType appExtLogFileType) {
        this.webContentId = webContentId;
        this.appExtLogFileType = appExtLogFileType;
    }

    public long getWebContentId() {
        return webContentId;
    }

    public void setWebContentId(long webContentId) {
        this.webContentId = webContentId;
    }

    @JsonIgnore
    public AppExtLogFileType getAppExtLogFileType() {
        return appExtLogFileType;
    }

    @JsonIgnore
    public void setAppExtLogFileType(AppExtLogFileType appExtLogFileType) {
        this.appExtLogFileType = appExtLogFileType;
    }

    /**
     * Throws NullPointerException while no format is set; SQL gives 4.
     */
    public int getAppExtLogFileTypeValue() {
        return appExtLogFileType.getValue();
    }

    /**
     * An unlisted int such as 7 leaves the format null, so the next getAppExtLogFileTypeValue call
     * throws.
     */
    public void setAppExtLogFileTypeValue(int appExtLogFileType) {
        setAppExtLogFileType(AppExtLogFileType.valueOf(appExtLogFileType));
    }

    /**
     * The Liquibase change-log formats, persisted as their int value.
     */
    public enum AppExtLogFileType {
        XML(1),
        YAML(2),
        JSON(3),
        SQL(4);

        /**
         * Filled by the static block once every constant exists, mapping keys 1 to 4 to XML, YAML,
         * JSON and SQL.
         */
        private static final Map<Integer, AppExtLogFileType> map = new HashMap<>();
        static {
            for (AppExtLogFileType appExtLogFileType : AppExtLogFileType.values()) {
                map.put(appExtLogFileType.value, appExtLogFileType);
            }
        }

        /**
         * Returns null for an unlisted value.
         */
        public static AppExtLogFileType valueOf(int value) {
            // Autoboxes the int for the lookup, so 3 gives JSON.
            return map.get(value);
        }

        public int getValue() {
            return value;
        }

        final int value;
        AppExtLogFileType(int value) {
            this.value = value;
        }
    }
}
