/*
 * Base message body carrying the root DAG context id, version tag id and version id. Subclasses
 * such as the job-executing body pass these ids up through the three-argument constructor.
 */
package com.tellario.spark.model.exec.ws.messaging;

import com.tellario.core.model.ws.messaging.Models;

/**
 * A message about an application group in one of its versions.
 */
public class VersionedWebSocketMessageBody extends Models.WebSocketMessageBody {

    /**
     * All three ids are boxed Longs, so any of them may be null, as they are after the no-argument
     * constructor.
     */
    private Long rootDAGContextId;
    private Long versionTagId;
    private Long versionId;

    public VersionedWebSocketMessageBody() {
    }

    /**
     * Stores the ids as given, with no check for null and no check that they agree with each
     * other.
     */
    public VersionedWebSocketMessageBody(Long rootDAGContextId, Long versionTagId, Long versionId) {
        this.rootDAGContextId = rootDAGContextId;
        this.versionTagId = versionTagId;
        this.versionId = versionId;
    }

    public Long getRootDAGContextId() {
        return rootDAGContextId;
    }

    public void setRootDAGContextId(Long rootDAGContextId) {
        this.rootDAGContextId = rootDAGContextId;
    }

    public Long getVersionTagId() {
        return versionTagId;
    }

    public void setVersionTagId(Long versionTagId) {
        this.versionTagId = versionTagId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }
}
