package standin;

import com.tellario.core.model.SerDeHelper;
import com.tellario.core.model.User;
import com.tellario.core.model.context.DAGContext;
import com.tellario.core.model.context.versioning.CommitPacketVO;
import com.tellario.core.model.identity.IdentityEnrollmentRoles;
import com.tellario.spark.model.context.versioning.CreateVersionTagVO;
import com.tellario.spark.model.context.versioning.Version;
import com.tellario.spark.model.context.versioning.VersionTag;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.spark.model.datatype.ApplicationGroupInstanceUpgradeVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectSparkWriteState;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWritePartitionVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWriteStateEnum;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWriteVO;
import com.tellario.spark.model.marketplace.AssetTenantSubscription;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
 * STAND-IN, not the platform: a small replacement for the platform's web API and for Bitbucket's
 * REST 2.0 API, serving only the paths this project calls, from the state loaded out of a data
 * file in stubs/data and from what callers post. It listens on 127.0.0.1 only.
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
    private final Map<Long, AssetTenantSubscription> subscriptions = new LinkedHashMap<>();
    private final Map<Long, AppObjectSparkWriteState> writeStates = new LinkedHashMap<>();
    private final Map<Long, AppObjectWritePartitionVO> writePartitions = new LinkedHashMap<>();
    private final Map<Long, Boolean> committedPartitions = new HashMap<>();

    public PlatformStandIn(Path dataFile, int httpPort) throws IOException {
        data = SerDeHelper.readValue(Files.readString(dataFile), StandInData.class);
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        httpServer.createContext("/", this::handle);
        addUserRoutes();
        addVersionRoutes();
        addApplicationGroupRoutes();
        addAppObjectWriteRoutes();
        addBitbucketRoutes();
        httpServer.start();
    }

    /**
     * Starts on the given port (0: a free one) with the given data file, prints the TOKEN and
     * SESSION_STRING to use, and stops by itself after the given minutes.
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
        Map<String, String> token = Map.of("hostName", getHostName(), "wsHostName", getHostName().replace("http", "ws"), "refreshToken", refreshToken);
        return Base64.getEncoder().encodeToString(SerDeHelper.writeValueAsString(token).getBytes(StandardCharsets.UTF_8));
    }

    public StandInData getData() {
        return data;
    }

    @Override
    public void close() {
        httpServer.stop(0);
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
            subscription.setSubscribedToInstanceId(request.pathLong(1));
            subscriptions.put(subscription.getId(), subscription);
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

    // ---- app-object writes (data type base path)

    private void addAppObjectWriteRoutes() {
        platformRoute("POST", "/datatype/app-api/app-object/write/start", request -> {
            AppObjectWriteVO write = request.body(AppObjectWriteVO.class);
            long writeStateId = nextId.incrementAndGet();
            writeStates.put(writeStateId, new AppObjectSparkWriteState(write.getStructTypeId(), AppObjectWriteStateEnum.STARTED,
                    write.getNumPartitions(), write.getQueryId(), write.getStructTypeId(), null));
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
            long partitionStateId = request.body(AppObjectWritePartitionVO.class).getAppObjectWritePartitionStateId();
            if (!writePartitions.containsKey(partitionStateId)) {
                throw new NotFound("write partition " + partitionStateId);
            }
            committedPartitions.put(partitionStateId, true);
            return 1;
        });
        platformRoute("POST", "/datatype/app-api/app-object/write/validate/(\\d+)", request -> {
            writeState(request.pathLong(1)).setWriteState(AppObjectWriteStateEnum.VALIDATED);
            return "{\"errorCount\": " + countInvalidRecords(request.pathLong(1)) + "}";
        });
        platformRoute("POST", "/datatype/app-api/app-object/write/commit(/versioned)?/(\\d+)", request -> {
            long writeStateId = request.pathLong(2);
            writeState(writeStateId).setWriteState(AppObjectWriteStateEnum.COMMITTED);
            return (int) committedPartitionsOf(writeStateId).count();
        });
    }

    private AppObjectSparkWriteState writeState(long writeStateId) {
        return Optional.ofNullable(writeStates.get(writeStateId)).orElseThrow(() -> new NotFound("write state " + writeStateId));
    }

    private java.util.stream.Stream<Long> committedPartitionsOf(long writeStateId) {
        return writePartitions.entrySet().stream()
                .filter(partition -> partition.getValue().getAppObjectWriteStateId() == writeStateId && committedPartitions.containsKey(partition.getKey()))
                .map(Map.Entry::getKey);
    }

    /** The staged records of the write that fail validation; no records are staged yet. */
    private long countInvalidRecords(long writeStateId) {
        return 0;
    }

    // ---- Bitbucket REST 2.0

    private void addBitbucketRoutes() {
        route("GET", "/2.0/repositories/([^/]+)/([^/]+)/commits", request -> {
            List<String> hashes = repository(request).branches.get(request.query("include"));
            if (hashes == null) {
                throw new NotFound("branch " + request.query("include"));
            }
            return Map.of("values", hashes.stream().map(hash -> Map.of("hash", hash)).collect(Collectors.toList()));
        });
        route("POST", "/2.0/repositories/([^/]+)/([^/]+)/refs/tags", request -> {
            StandInData.Repository repository = repository(request);
            Map<?, ?> tag = request.body(Map.class);
            String hash = (String) ((Map<?, ?>) tag.get("target")).get("hash");
            if (repository.branches.values().stream().noneMatch(hashes -> hashes.contains(hash))) {
                return new Reply(400, "{\"error\": {\"message\": \"unknown commit " + hash + "\"}}");
            }
            repository.tags.put((String) tag.get("name"), hash);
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
        } catch (RuntimeException e) {
            reply = new Reply(500, String.valueOf(e));
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (Route route : routes) {
            Matcher matcher = route.pathPattern.matcher(path);
            if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                if (route.isPlatform && !getAuthToken().equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    return new Reply(401, "not signed in");
                }
                Object answer = route.handler.handle(new Request(matcher, query(exchange.getRequestURI().getRawQuery()),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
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
        Object handle(Request request) throws IOException;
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

        Request(Matcher matcher, Map<String, String> queryParams, String requestBody) {
            this.matcher = matcher;
            this.queryParams = queryParams;
            this.requestBody = requestBody;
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
