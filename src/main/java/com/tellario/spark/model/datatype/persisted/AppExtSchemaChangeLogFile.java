package com.tellario.spark.model.datatype.persisted;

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

    public AppExtLogFileType getAppExtLogFileType() {
        return appExtLogFileType;
    }

    public void setAppExtLogFileType(AppExtLogFileType appExtLogFileType) {
        this.appExtLogFileType = appExtLogFileType;
    }

    /**
     * The Liquibase change-log formats.
     */
    public enum AppExtLogFileType { XML, YAML, JSON, SQL }
}
