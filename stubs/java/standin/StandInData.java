package standin;

import com.tellario.core.model.Instance;
import com.tellario.core.model.User;
import com.tellario.core.model.context.DAGContext;
import com.tellario.core.model.identity.IdentityEnrollmentRoles;
import com.tellario.spark.model.context.versioning.Version;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.spark.model.datatype.persisted.DataTypePersisted;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in only: the platform state the stand-in starts from, read from a JSON file in stubs/data.
 */
public class StandInData {
    public long tenantId;
    public List<Instance> instances = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<RoleUniverse> roleUniverses = new ArrayList<>();
    public List<IdentityEnrollmentRoles> enrollments = new ArrayList<>();
    public List<DAGContext> appGroups = new ArrayList<>();
    public List<ApplicationGroupInstance> appGroupInstances = new ArrayList<>();
    public List<Version> versions = new ArrayList<>();
    public List<Repository> repositories = new ArrayList<>();
    public List<DataTypeVersion> dataTypeVersions = new ArrayList<>();
    public List<AppInstance> appInstances = new ArrayList<>();
    public List<Rows> rows = new ArrayList<>();

    /** The data types of an application group in one version tag. */
    public static class DataTypeVersion {
        public long rootDAGContextId;
        public long versionTagId;
        public List<DataTypePersisted> dataTypes;
    }

    /** An application deployed in an application group instance. */
    public static class AppInstance {
        public long id;
        public long applicationDataTypeId;
        public long applicationGroupInstanceId;
    }

    /** Records an app object starts with in an application group instance, as text in the given columns. */
    public static class Rows {
        public long applicationGroupInstanceId;
        public long structTypeId;
        public List<String> columns;
        public List<List<String>> values;
    }

    /** The roles that can be granted on one entity. */
    public static class RoleUniverse {
        public int entityType;
        public long entityId;
        public List<String> roles;
    }

    /** A git repository: each branch's commit hashes, newest first, and its tags. */
    public static class Repository {
        public String workspace;
        public String name;
        public Map<String, List<String>> branches;
        public Map<String, String> tags = new java.util.TreeMap<>();
    }
}
