package com.tellario.spark.model.datatype.persisted;

import java.util.ArrayList;
import java.util.List;

/**
 * The change-log files of an application's extension schema, in the order they apply; a web
 * content is listed once.
 */
public class AppExtSchemaChangeLogFileCollection extends ArrayList<AppExtSchemaChangeLogFile> {

    public AppExtSchemaChangeLogFileCollection() {
    }

    public AppExtSchemaChangeLogFileCollection(List<AppExtSchemaChangeLogFile> appExtSchemaChangeLogFiles) {
        super(appExtSchemaChangeLogFiles);
    }

    /**
     * False, and nothing added, when the web content is already listed.
     */
    public boolean add(long webContentId, AppExtSchemaChangeLogFile.AppExtLogFileType appExtLogFileType) {
        if (stream().anyMatch(file -> file.getWebContentId() == webContentId)) {
            return false;
        }
        return add(new AppExtSchemaChangeLogFile(webContentId, appExtLogFileType));
    }
}
