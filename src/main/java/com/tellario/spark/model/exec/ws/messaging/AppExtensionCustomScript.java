/*
 * Message body carrying a SQL script, the id of the app instance it targets, whether it only
 * reads, and the id of the write operation it belongs to, along with a slot for the script's
 * output. It extends the websocket message body type, so it can travel inside a websocket message.
 * Every field is plain state behind a getter and setter, and nothing here checks the values.
 */
package com.tellario.spark.model.exec.ws.messaging;

import com.tellario.core.model.ws.messaging.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * A SQL script to run on an app instance's database, for the write operation it belongs to; the
 * platform answers with what the script reported.
 */
public class AppExtensionCustomScript extends Models.WebSocketMessageBody {

    private long appInstanceId;
    private String script;
    /**
     * The field is named isReadOnly, so its getter is isReadOnly and its setter is setReadOnly.
     * The no-argument constructor leaves it false.
     */
    private boolean isReadOnly;
    private String operationId;
    /**
     * Starts as an empty mutable list, so callers can add ids without a null check. The setter
     * replaces the list with whatever it is given, null included.
     */
    private List<Long> accessNeededToAppInstanceIds = new ArrayList<>();
    /**
     * Null until set, because neither constructor fills it.
     */
    private String scriptOutput;

    public AppExtensionCustomScript() {
    }

    /**
     * Leaves operationId and scriptOutput null and the access list empty.
     */
    public AppExtensionCustomScript(long appInstanceId, String script, boolean isReadOnly) {
        this.appInstanceId = appInstanceId;
        this.script = script;
        this.isReadOnly = isReadOnly;
    }

    public long getAppInstanceId() {
        return appInstanceId;
    }

    public void setAppInstanceId(long appInstanceId) {
        this.appInstanceId = appInstanceId;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public List<Long> getAccessNeededToAppInstanceIds() {
        return accessNeededToAppInstanceIds;
    }

    public void setAccessNeededToAppInstanceIds(List<Long> accessNeededToAppInstanceIds) {
        this.accessNeededToAppInstanceIds = accessNeededToAppInstanceIds;
    }

    public String getScriptOutput() {
        return scriptOutput;
    }

    public void setScriptOutput(String scriptOutput) {
        this.scriptOutput = scriptOutput;
    }
}
