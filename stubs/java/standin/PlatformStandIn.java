package standin;

import com.tellario.core.model.SerDeHelper;
import com.tellario.core.model.context.DAGContext;
import com.tellario.core.model.context.versioning.CommitPacketVO;
import com.tellario.spark.model.context.versioning.CreateVersionTagVO;
import com.tellario.spark.model.context.versioning.Version;
import com.tellario.spark.model.context.versioning.VersionTag;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.spark.model.datatype.ApplicationGroupInstanceUpgradeVO;
import com.tellario.spark.model.datatype.persisted.ApplicationTypePersisted;
import com.tellario.spark.model.datatype.persisted.ApplicationTypePersistedInstanceSchema;
import com.tellario.spark.model.datatype.persisted.DataTypeDTO;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectSparkWriteState;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWritePartitionVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWriteStateEnum;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWriteVO;
import com.tellario.spark.model.marketplace.AssetTenantSubscription;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * STAND-IN, not the platform: a small replacement for the platform's web API and websocket and for
 * Bitbucket's REST 2.0 API, serving only the paths this project calls, from the state loaded out of
 * a data file in stubs/data and from what callers post; app objects live in H2 (AppObjectDatabase).
 * It listens on 127.0.0.1 only.
 * Platform paths are /s/{session}/{base path}/..., and need the Bearer auth token it issued.
 */
public class PlatformStandIn implements AutoCloseable {

    private final StandInData data;
    private final HttpServer httpServer;
    private final String sessionString = "session-" + UUID.randomUUID().toString().substring(0, 8);
    private final String refreshToken = UUID.randomUUID().toString();
    private final String authToken = UUID.randomUUID().toString();
    private final AtomicLong nextId = new AtomicLong(10_000);
    private final List<Route> routes = new ArrayList<>();
    private final Map<Long, AppObjectSparkWriteState> writeStates = new LinkedHashMap<>();
    private final Map<Long, AppObjectWritePartitionVO> writePartitions = new LinkedHashMap<>();
    private final AppObjectDatabase database;
    private final StandInWebSockets webSockets;

    public PlatformStandIn(Path dataFile, int httpPort) throws IOException, SQLException {
        data = SerDeHelper.readValue(Files.readString(dataFile), StandInData.class);
        database = new AppObjectDatabase(data);
        webSockets = StandInWebSockets.start(this, database, this::instanceOfAppInstance);
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        httpServer.createContext("/", this::handle);
        addUserRoutes();
        addVersionRoutes();
        addApplicationGroupRoutes();
        addDataTypeRoutes();
        addAppObjectWriteRoutes();
        addBitbucketRoutes();
        httpServer.start();
    }

    /**
     * Starts on the given port (0: a free one) with the given data file, prints the TOKEN and
     * SESSION_STRING to use, and stops by itself after the given minutes; its websocket listens on
     * a free port.
     * Arguments: [dataFile [httpPort [minutes]]].
     */
    public static void main(String[] args) throws Exception {
        Path dataFile = Path.of(args.length > 0 ? args[0] : "stubs/data/platform.json");
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        long minutes = args.length > 2 ? Long.parseLong(args[2]) : 30;
        try (PlatformStandIn standIn = new PlatformStandIn(dataFile, httpPort)) {
            System.out.println("Platform stand-in on " + standIn.getHostName() + " for " + minutes + " minutes");
            System.out.println("TOKEN=" + standIn.getToken());
            System.out.println("SESSION_STRING=" + standIn.getSessionString());
            Thread.sleep(minutes * 60_000);
        }
    }

    public String getHostName() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    public String getSessionString() {
        return sessionString;
    }

    /** The auth token, as the Authorization header carries it. */
    public String getAuthToken() {
        return "Bearer " + authToken;
    }

    /** A TOKEN: Base64 of the JSON of this host, its websocket host and a refresh token. */
    public String getToken() {
        Map<String, String> token = Map.of("hostName", getHostName(), "wsHostName", webSockets.getWsHostName(), "refreshToken", refreshToken);
        return Base64.getEncoder().encodeToString(SerDeHelper.writeValueAsString(token).getBytes(StandardCharsets.UTF_8));
    }

    public StandInWebSockets getWebSockets() {
        return webSockets;
    }

    public StandInData getData() {
        return data;
    }

    @Override
    public void close() throws InterruptedException, SQLException {
        httpServer.stop(0);
        webSockets.stop();
        database.close();
    }

    // ---- users and roles (orgs base path)

    private void addUserRoutes() {
        platformRoute("GET", "/orgs/auth/roles", request -> {
            Integer entityType = request.queryInt("entityType");
            Long entityId = request.queryLong("entityId");
            return data.roleUniverses.stream()
                    .filter(universe -> entityType == null || (universe.entityType == entityType && Objects.equals(universe.entityId, entityId)))
                    .flatMap(universe -> universe.roles.stream())
                    .collect(Collectors.toCollection(TreeSet::new));
        });
        platformRoute("GET", "/orgs/user/enrollment-roles", request -> data.enrollments.stream()
                .filter(enrollment -> Objects.equals(enrollment.getUserId(), request.queryLong("userId"))
                        && Objects.equals(enrollment.getInstanceId(), request.queryLong("instanceId"))
                        && Objects.equals(enrollment.getConsumerAppId(), request.queryLong("consumerAppId")))
                .findFirst().orElseThrow(() -> new NotFound("enrollment")));
        platformRoute("GET", "/orgs/user/([^/]+)", request -> data.users.stream()
                .filter(user -> user.getUserName().equals(request.path(1)))
                .findFirst().orElseThrow(() -> new NotFound("user " + request.path(1))));
        platformRoute("GET", "/orgs/refresh/user/ts-cli-token", request -> getToken());
        route("GET", "/s/" + sessionString + "/orgs/refresh/user/auth-token", request ->
                String.valueOf(request.header("Cookie")).contains("refresh=" + refreshToken) ? authToken : new Reply(401, "not signed in"));
        platformRoute("GET", "/context/dag-context/app-groups", request -> data.appGroups);
    }

    // ---- versions and tags, marketplace (context base path)

    private void addVersionRoutes() {
        platformRoute("POST", "/context/version/commit/internal", request -> {
            CommitPacketVO commitPacket = request.body(CommitPacketVO.class);
            if (commitPacket.getDraftVersionId() != null) {
                data.versions.remove(draft(commitPacket.getDraftVersionId()));
            }
            Version version = new Version(nextId.incrementAndGet(), commitPacket.getRootDAGContextId(), commitPacket.getCommitMessage(), false, null);
            data.versions.add(version);
            return version;
        });
        platformRoute("POST", "/context/version/discard/(\\d+)", request -> data.versions.remove(draft(request.pathLong(1))) ? 1 : 0);
        platformRoute("GET", "/context/version/tag", request -> data.versions.stream()
                .filter(version -> version.getVersionTag() != null)
                .filter(version -> request.queryLong("rootDAGContextId") == null || version.getRootDAGContextId() == request.queryLong("rootDAGContextId"))
                .filter(version -> request.queryInt("tagType") == null || version.getVersionTag().getVersionTagTypeValue() == request.queryInt("tagType"))
                .collect(Collectors.toList()));
        platformRoute("GET", "/context/version/current", request -> request.headerLong("versionId") != null
                ? find(data.versions, request.headerLong("versionId"), "version")
                : taggedVersion(request.headerLong("versionTagId")));
        platformRoute("GET", "/context/version/current/tag", request -> taggedVersion(currentInstance(request.queryLong("rootDAGContextId")).getVersionTagId()));
        platformRoute("GET", "/context/version/tag-by-id", request -> taggedVersion(request.queryLong("versionTagId")));
        platformRoute("POST", "/context/version/create-(release|branch)/(\\d+)", request -> {
            Version version = find(data.versions, request.pathLong(2), "version");
            VersionTag.VersionTagType tagType = request.path(1).equals("release") ? VersionTag.VersionTagType.RELEASE : VersionTag.VersionTagType.BRANCH;
            version.setVersionTag(new VersionTag(nextId.incrementAndGet(), request.body(CreateVersionTagVO.class).getTagName(), tagType));
            return version;
        });
        platformRoute("POST", "/context/market-place/(\\d+)/subscribe-internal", request -> {
            find(data.instances, request.pathLong(1), "instance");
            AssetTenantSubscription subscription = request.body(AssetTenantSubscription.class);
            subscription.setId(nextId.incrementAndGet());
            return subscription.getId();
        });
    }

    private Version draft(long draftVersionId) {
        return data.versions.stream().filter(version -> version.getId() == draftVersionId && version.isDraft())
                .findFirst().orElse(null);
    }

    private Version taggedVersion(Long versionTagId) {
        return data.versions.stream().filter(version -> version.getVersionTag() != null && version.getVersionTag().getId().equals(versionTagId))
                .findFirst().orElseThrow(() -> new NotFound("version tag " + versionTagId));
    }

    // ---- application groups and their instances (data type base path)

    private void addApplicationGroupRoutes() {
        platformRoute("POST", "/datatype/application-instance/preview-ag-instance/(\\d+)/(\\d+)", request ->
                newInstance(find(data.appGroups, request.pathLong(1), "application group").getId(), taggedVersion(request.pathLong(2)).getVersionTag().getId()));
        platformRoute("POST", "/datatype/application-group-admin/app-group-create-preview-instance", request -> {
            Version trunkVersion = request.body(Version.class);
            return newInstance(find(data.appGroups, trunkVersion.getRootDAGContextId(), "application group").getId(),
                    trunkVersion.getVersionTag() == null ? 0L : trunkVersion.getVersionTag().getId());
        });
        platformRoute("GET", "/datatype/application-group-admin/ag-instance", request -> currentInstance(request.queryLong("rootDAGContextId")));
        platformRoute("GET", "/datatype/application-group-admin/ag-instance/all-current", request -> data.appGroups.stream()
                .map(appGroup -> currentInstance(appGroup.getId()))
                .filter(instance -> request.queryLong("rootDAGContextId") == null || instance.getRootDAGContextId() == request.queryLong("rootDAGContextId"))
                .filter(instance -> request.queryLong("agiId") == null || instance.getId().equals(request.queryLong("agiId")))
                .collect(Collectors.toList()));
        platformRoute("POST", "/datatype/application-group-admin/upgrade-ag-instance", request -> {
            ApplicationGroupInstanceUpgradeVO upgrade = request.body(ApplicationGroupInstanceUpgradeVO.class);
            taggedVersion(upgrade.getToVersionTagId());
            find(data.appGroupInstances, upgrade.getApplicationGroupInstanceId(), "application group instance").setUpgradeToVersionTagId(upgrade.getToVersionTagId());
            return 1;
        });
        platformRoute("POST", "/datatype/application-group-admin/ag-instance/edit", request -> {
            ApplicationGroupInstance edited = request.body(ApplicationGroupInstance.class);
            ApplicationGroupInstance instance = find(data.appGroupInstances, edited.getId(), "application group instance");
            instance.setSchemaName(edited.getSchemaName());
            if (Boolean.parseBoolean(request.query("updateVersionTag"))) {
                instance.setVersionTagId(taggedVersion(edited.getVersionTagId()).getVersionTag().getId());
            }
            return 1;
        });
        platformRoute("POST", "/datatype/application-group-admin/ack-ag-instance-upgrade", request -> {
            ApplicationGroupInstance instance = find(data.appGroupInstances, request.body(ApplicationGroupInstance.class).getId(), "application group instance");
            if (instance.getUpgradeToVersionTagId() == null) {
                return 0;
            }
            instance.setVersionTagId(instance.getUpgradeToVersionTagId());
            instance.setUpgradeToVersionTagId(null);
            return 1;
        });
        platformRoute("POST", "/datatype/application-group-admin/app-group", request -> {
            DAGContext appGroup = request.body(DAGContext.class);
            appGroup.setId(nextId.incrementAndGet());
            data.appGroups.add(appGroup);
            return appGroup.getId();
        });
    }

    /** The first instance made for a root DAG context; later ones are previews. */
    private ApplicationGroupInstance currentInstance(Long rootDAGContextId) {
        return data.appGroupInstances.stream().filter(instance -> Objects.equals(instance.getRootDAGContextId(), rootDAGContextId))
                .findFirst().orElseThrow(() -> new NotFound("application group instance of " + rootDAGContextId));
    }

    private long newInstance(long rootDAGContextId, long versionTagId) {
        ApplicationGroupInstance instance = new ApplicationGroupInstance(nextId.incrementAndGet(), null);
        instance.setSchemaName("agi_" + instance.getId());
        instance.setRootDAGContextId(rootDAGContextId);
        instance.setVersionTagId(versionTagId);
        data.appGroupInstances.add(instance);
        return instance.getId();
    }

    // ---- data types, app instances and app-object SQL (data type base path)

    private void addDataTypeRoutes() {
        platformRoute("GET", "/datatype/application-instance/current", request -> {
            ApplicationGroupInstance instance = currentInstance(request.queryLong("rootDAGContextId"));
            long applicationDataTypeId = request.queryLong("applicationDataTypeId");
            return data.appInstances.stream().filter(app -> app.applicationGroupInstanceId == instance.getId() && app.applicationDataTypeId == applicationDataTypeId)
                    .findFirst().map(app -> new ApplicationTypePersistedInstanceSchema(app.id, app.applicationDataTypeId, instance))
                    .orElseThrow(() -> new NotFound("app instance of application " + applicationDataTypeId));
        });
        platformRoute("GET", "/datatype/data-type/application/all-current", request -> database.applications(request.headerLong("rootDAGContextId"), request.headerLong("versionTagId"))
                .toArray(ApplicationTypePersisted[]::new));
        platformRoute("GET", "/datatype/data-type/dto/all-current", request -> database.dataTypes(request.headerLong("rootDAGContextId"), request.headerLong("versionTagId"))
                .stream().map(DataTypeDTO::new).collect(Collectors.toList()));
        platformRoute("GET", "/datatype/data-type/struct/(\\d+)", request -> database.dataTypes(request.headerLong("rootDAGContextId"), request.headerLong("versionTagId"))
                .stream().filter(dataType -> dataType.getId() == request.pathLong(1) && dataType instanceof StructTypePersisted)
                .findFirst().orElseThrow(() -> new NotFound("struct type " + request.pathLong(1))));
        platformRoute("GET", "/datatype/app-api/app-object-read-sql/(\\d+)", request -> {
            ApplicationGroupInstance instance = instanceOfAppInstance(request.headerLong("appInstanceId"));
            return database.readSql(instance, database.struct(instance, request.pathLong(1)));
        });
        platformRoute("GET", "/datatype/app-api/app-object-write-sql/(\\d+)", request -> {
            ApplicationGroupInstance instance = instanceOfAppInstance(request.headerLong("appInstanceId"));
            return database.insertToStagingSql(instance, database.struct(instance, request.pathLong(1)));
        });
    }

    /** The application group instance an app instance is deployed in. */
    private ApplicationGroupInstance instanceOfAppInstance(Long appInstanceId) {
        return data.appInstances.stream().filter(app -> Objects.equals(app.id, appInstanceId)).findFirst()
                .map(app -> find(data.appGroupInstances, app.applicationGroupInstanceId, "application group instance"))
                .orElseThrow(() -> new NotFound("app instance " + appInstanceId));
    }

    // ---- app-object writes (data type base path)

    private void addAppObjectWriteRoutes() {
        platformRoute("POST", "/datatype/app-api/app-object/write/start", request -> {
            AppObjectWriteVO write = request.body(AppObjectWriteVO.class);
            ApplicationGroupInstance instance = instanceOfAppInstance(request.headerLong("appInstanceId"));
            StructTypePersisted struct = database.struct(instance, write.getStructTypeId());
            long writeStateId = nextId.incrementAndGet();
            writeStates.put(writeStateId, new AppObjectSparkWriteState(write.getStructTypeId(), AppObjectWriteStateEnum.STARTED, write.getNumPartitions(),
                    write.getQueryId(), write.getStructTypeId(), struct.getImportableFieldNamesAsCommaSeparatedList(), instance.getSchemaName(), struct.getName()));
            return writeStateId;
        });
        platformRoute("POST", "/datatype/app-api/app-object/write/part/start", request -> {
            AppObjectWritePartitionVO partition = request.body(AppObjectWritePartitionVO.class);
            writeState(partition.getAppObjectWriteStateId());
            long partitionStateId = nextId.incrementAndGet();
            writePartitions.put(partitionStateId, partition);
            return partitionStateId;
        });
        platformRoute("POST", "/datatype/app-api/app-object/write/part/commit", request -> {
            writePartition(request.body(AppObjectWritePartitionVO.class).getAppObjectWritePartitionStateId());
            return 1;
        });
        platformRoute("GET", "/datatype/app-api/app-object/write/part-url/(\\d+)", request -> {
            writePartition(request.pathLong(1));
            return getHostName() + "/s/" + sessionString + "/datatype/app-api/app-object/write/part/" + request.pathLong(1) + "/upload";
        });
        platformRoute("POST", "/datatype/app-api/app-object/write/part/(\\d+)/upload", request -> {
            AppObjectSparkWriteState writeState = writeState(writePartition(request.pathLong(1)).getAppObjectWriteStateId());
            if (writeState.getWriteState() == AppObjectWriteStateEnum.COMMITTED) {
                return new Reply(409, "the write is committed");
            }
            ApplicationGroupInstance instance = instanceOfSchema(writeState.getAgiSchemaName());
            return String.valueOf(database.stageCsv(instance, database.struct(instance, writeState.getStructBeingWritten()), writeState.getQueryId(), request.requestBody));
        });
        platformRoute("POST", "/datatype/app-api/app-object/write/validate/(\\d+)", request -> {
            AppObjectSparkWriteState writeState = writeState(request.pathLong(1));
            ApplicationGroupInstance instance = instanceOfSchema(writeState.getAgiSchemaName());
            long errorCount = database.validate(instance, database.struct(instance, writeState.getStructBeingWritten()), writeState.getQueryId());
            writeState.setWriteState(AppObjectWriteStateEnum.VALIDATED);
            return "{\"errorCount\": " + errorCount + "}";
        });
        platformRoute("POST", "/datatype/app-api/app-object/write/commit(/versioned)?/(\\d+)", request -> {
            AppObjectSparkWriteState writeState = writeState(request.pathLong(2));
            ApplicationGroupInstance instance = instanceOfSchema(writeState.getAgiSchemaName());
            int rowsCommitted = database.commit(instance, database.struct(instance, writeState.getStructBeingWritten()), writeState.getQueryId());
            writeState.setWriteState(AppObjectWriteStateEnum.COMMITTED);
            return rowsCommitted;
        });
    }

    private AppObjectSparkWriteState writeState(long writeStateId) {
        return Optional.ofNullable(writeStates.get(writeStateId)).orElseThrow(() -> new NotFound("write state " + writeStateId));
    }

    private AppObjectWritePartitionVO writePartition(long partitionStateId) {
        return Optional.ofNullable(writePartitions.get(partitionStateId)).orElseThrow(() -> new NotFound("write partition " + partitionStateId));
    }

    private ApplicationGroupInstance instanceOfSchema(String schemaName) {
        return data.appGroupInstances.stream().filter(instance -> instance.getSchemaName().equals(schemaName)).findFirst().orElseThrow();
    }

    // ---- Bitbucket REST 2.0

    private void addBitbucketRoutes() {
        // The Bitbucket routes here check no credentials at all, while Bitbucket asks for them on
        // private repositories.
        route("GET", "/2.0/repositories/([^/]+)/([^/]+)/commits", request -> {
            List<String> hashes = repository(request).branches.get(request.query("include"));
            if (hashes == null) {
                throw new NotFound("branch " + request.query("include"));
            }
            // The reply holds only values, each commit reduced to its hash and all on one page;
            // Bitbucket's paginated replies also carry fields such as pagelen and next and give
            // each commit many more fields.
            return Map.of("values", hashes.stream().map(hash -> Map.of("hash", hash)).collect(Collectors.toList()));
        });
        route("POST", "/2.0/repositories/([^/]+)/([^/]+)/refs/tags", request -> {
            StandInData.Repository repository = repository(request);
            Map<?, ?> tag = request.body(Map.class);
            String hash = (String) ((Map<?, ?>) tag.get("target")).get("hash");
            if (repository.branches.values().stream().noneMatch(hashes -> hashes.contains(hash))) {
                // The error body has only error.message, without the type field that Bitbucket
                // puts on its error objects.
                return new Reply(400, "{\"error\": {\"message\": \"unknown commit " + hash + "\"}}");
            }
            repository.tags.put((String) tag.get("name"), hash);
            // The created tag is answered with the posted JSON as it came; Bitbucket answers with
            // its own tag object, with fields such as links and the full target commit.
            return new Reply(201, SerDeHelper.writeValueAsString(tag));
        });
    }

    private StandInData.Repository repository(Request request) {
        return data.repositories.stream().filter(repository -> repository.workspace.equals(request.path(1)) && repository.name.equals(request.path(2)))
                .findFirst().orElseThrow(() -> new NotFound("repository " + request.path(2)));
    }

    // ---- routing

    private <T extends com.tellario.core.model.Entity> T find(List<T> entities, Long id, String what) {
        return entities.stream().filter(entity -> entity.getId().equals(id)).findFirst().orElseThrow(() -> new NotFound(what + " " + id));
    }

    private void route(String method, String pathPattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathPattern), false, handler));
    }

    /** A route of the platform: under /s/{session}, and only with the auth token. */
    private void platformRoute(String method, String pathPattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile("/s/" + sessionString + pathPattern), true, handler));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (NotFound notFound) {
            reply = new Reply(404, notFound.getMessage() + " does not exist");
        } catch (RuntimeException | SQLException e) {
            reply = new Reply(500, String.valueOf(e));
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws IOException, SQLException {
        String path = exchange.getRequestURI().getPath();
        for (Route route : routes) {
            Matcher matcher = route.pathPattern.matcher(path);
            if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                if (route.isPlatform && !getAuthToken().equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    return new Reply(401, "not signed in");
                }
                Object answer = route.handler.handle(new Request(matcher, query(exchange.getRequestURI().getRawQuery()),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), exchange.getRequestHeaders()));
                return answer instanceof Reply ? (Reply) answer
                        : new Reply(200, answer instanceof String ? (String) answer : SerDeHelper.writeValueAsString(answer));
            }
        }
        return new Reply(404, "no such path " + path);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                String[] nameAndValue = parameter.split("=", 2);
                query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    interface Handler {
        Object handle(Request request) throws IOException, SQLException;
    }

    static class Route {
        final String method;
        final Pattern pathPattern;
        final boolean isPlatform;
        final Handler handler;

        Route(String method, Pattern pathPattern, boolean isPlatform, Handler handler) {
            this.method = method;
            this.pathPattern = pathPattern;
            this.isPlatform = isPlatform;
            this.handler = handler;
        }
    }

    static class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    static class Request {
        final Matcher matcher;
        final Map<String, String> queryParams;
        final String requestBody;
        final Headers headers;

        Request(Matcher matcher, Map<String, String> queryParams, String requestBody, Headers headers) {
            this.matcher = matcher;
            this.queryParams = queryParams;
            this.requestBody = requestBody;
            this.headers = headers;
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        Long headerLong(String name) {
            return header(name) == null ? null : Long.valueOf(header(name));
        }

        String path(int group) {
            return matcher.group(group);
        }

        long pathLong(int group) {
            return Long.parseLong(matcher.group(group));
        }

        String query(String name) {
            return queryParams.get(name);
        }

        Long queryLong(String name) {
            return queryParams.containsKey(name) ? Long.valueOf(queryParams.get(name)) : null;
        }

        Integer queryInt(String name) {
            return queryParams.containsKey(name) ? Integer.valueOf(queryParams.get(name)) : null;
        }

        <T> T body(Class<T> type) {
            return SerDeHelper.readValue(requestBody, type);
        }
    }

    static class NotFound extends RuntimeException {
        NotFound(String what) {
            super(what);
        }
    }
}
