/*
 * Clients for the data type API. Instance methods call under the base URL given to the
 * constructor. The static struct lookup instead builds its own versioned URL from an application
 * group instance and closes the client it opens. Every call goes through the inherited getUrl or
 * getGenericUrl, which throw on a failing status rather than hand back empty output.
 */
package com.tellario.spark.web.client;

import com.tellario.core.model.SparkWebVersionedBaseUrl;
import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.identity.BasePrincipal;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.spark.model.datatype.persisted.ApplicationTypePersisted;
import com.tellario.spark.model.datatype.persisted.DataTypeDTO;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;

import java.net.URI;
import java.util.List;

import javax.ws.rs.core.GenericType;

/**
 * The data types of the version its base URL is scoped to.
 */
public class DataTypeResourceClient extends WebClient {

    public DataTypeResourceClient(WebBaseUrl webBaseUrl) {
        // Points the given base URL at the data type base path.
        super(webBaseUrl.createNewWithUpdatedBasePath(WebBaseUrl.DATA_TYPE_BASE_PATH));
    }

    /**
     * The struct type, with its fields' data types, in the version the application group instance
     * runs.
     */
    public static StructTypePersisted getStructTypePersistedInAGI(long structTypeId, ApplicationGroupInstance applicationGroupInstance) {
        // Starts from the current principal's base URL and scopes it to the group's root DAG
        // context and version tag, so the lookup sees the struct as it is in that version.
        WebBaseUrl versionedBaseUrl = new SparkWebVersionedBaseUrl(BasePrincipal.getCurrent().getWebBaseUrl(),
                applicationGroupInstance.getRootDAGContextId(), applicationGroupInstance.getVersionTagId());
        // Try-with-resources closes the JAX-RS client even when the call throws.
        try (DataTypeResourceClient dataTypeResourceClient = new DataTypeResourceClient(versionedBaseUrl)) {
            String url = "/data-type/struct/{structTypeId}";
            return dataTypeResourceClient.getUrl(url, StructTypePersisted.class, getSinglePathParam("structTypeId", structTypeId), null).getOutput();
        }
    }

    public List<ApplicationTypePersisted> getAllCurrentApplicationDataTypes() {
        String url = "/data-type/application/all-current";
        // The anonymous GenericType carries the element type, so each list entry is deserialized
        // as ApplicationTypePersisted.
        return getGenericUrl(url, new GenericType<List<ApplicationTypePersisted>>() {}, null, null).getOutput();
    }

    public List<DataTypeDTO> getAllCurrentDataTypeDTOListForRoot() {
        String url = "/data-type/dto/all-current";
        return getGenericUrl(url, new GenericType<List<DataTypeDTO>>() {}, null, null).getOutput();
    }

    /**
     * Where a partition of a write posts its CSV.
     */
    public URI getAppObjectWritePartUrl(long appObjectWritePartitionStateId) {
        String url = "/app-api/app-object/write/part-url/{appObjectWritePartitionStateId}";
        // The answer is read as a raw String and parsed by URI.create, which throws
        // IllegalArgumentException if the text is not a valid URI.
        return URI.create(getUrl(url, String.class, getSinglePathParam("appObjectWritePartitionStateId", appObjectWritePartitionStateId), null).getOutput());
    }
}
