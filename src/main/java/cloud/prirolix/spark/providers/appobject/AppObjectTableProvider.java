/*
 * Spark data source that reads and writes application objects held by a remote web service. Spark
 * first calls inferSchema, which runs initTableProvider. That step makes sure a current principal
 * exists, turns group, application and object names into ids when the ids are not all given, loads
 * the current app instance and the persisted struct type, and derives the schema. The fields
 * schema, appObjectDataSourceVO, webBaseUrl and currentAppInstance are shared by getTable and the
 * push-down methods; getSqlTableExpressions and executePushDown re-run the same initialisation
 * from their own options. executePushDown runs a fixed sequence: write start, partition start, SQL
 * execution, partition commit, validate and commit.
 */
package cloud.prirolix.spark.providers.appobject;

import cloud.prirolix.spark.providers.CustomTableProvider;
import cloud.prirolix.spark.providers.PushDownSqlGeneratingTableProvider;
import cloud.prirolix.spark.providers.PushDownSqlWritingTableProvider;
import cloud.prirolix.spark.providers.appobject.write.AppInstanceSqlExecutor;
import cloud.prirolix.spark.schema.SparkStructType;

import com.tellario.core.model.DBEngineType;
import com.tellario.core.model.ImmutableWebBaseUrl;
import com.tellario.core.model.SerDeHelper;
import com.tellario.core.model.SparkWebVersionedBaseUrl;
import com.tellario.core.model.ValidationException;
import com.tellario.core.model.WebBaseUrl;
import com.tellario.core.model.context.DAGContext;
import com.tellario.core.model.identity.AlphaPrincipal;
import com.tellario.core.model.identity.BasePrincipal;
import com.tellario.core.model.identity.MapPrincipalCustomProperties;
import com.tellario.spark.model.TsCliToken;
import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.spark.model.datatype.persisted.ApplicationTypePersisted;
import com.tellario.spark.model.datatype.persisted.ApplicationTypePersistedInstanceSchema;
import com.tellario.spark.model.datatype.persisted.DataTypeDTO;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectDataSourceVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWritePartitionVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWriteVO;
import com.tellario.spark.model.exec.ws.messaging.AppExtensionCustomScript;
import com.tellario.spark.web.client.AppObjectReadResourceClient;
import com.tellario.spark.web.client.AppObjectWriteResourceClient;
import com.tellario.spark.web.client.ApplicationGroupInstanceClient;
import com.tellario.spark.web.client.ApplicationInstanceResourceClient;
import com.tellario.spark.web.client.DAGContextClient;
import com.tellario.spark.web.client.DataTypeResourceClient;
import com.tellario.spark.web.client.LoginResourceClient;

import com.tellario.util.RandomString;
import com.tellario.util.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.spark.sql.connector.catalog.Table;
import org.apache.spark.sql.connector.catalog.TableProvider;
import org.apache.spark.sql.connector.expressions.Transform;
import org.apache.spark.sql.sources.DataSourceRegister;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.util.CaseInsensitiveStringMap;
import org.jetbrains.annotations.NotNull;

public class AppObjectTableProvider implements TableProvider, DataSourceRegister, CustomTableProvider, PushDownSqlGeneratingTableProvider, PushDownSqlWritingTableProvider {

    /**
     * Set by initTableProvider; getTable expects Spark to hand back this exact instance.
     */
    private StructType schema = null;
    /**
     * Parsed data source options; supplies the struct type id and the read/write mode used by
     * every other method.
     */
    private AppObjectDataSourceVO appObjectDataSourceVO = null;
    /**
     * The principal's base URL, rebased to the data type path and carrying an appInstanceId header
     * for the current app instance.
     */
    private WebBaseUrl webBaseUrl;
    /**
     * Stays null until initTableProvider runs, so getPushDownParams and
     * getAccessNeededToAppInstanceIds depend on an earlier initialisation.
     */
    private ApplicationTypePersistedInstanceSchema currentAppInstance;

    /**
     * Contacts the service on every call, because each call re-runs the full initialisation before
     * returning the freshly built schema.
     */
    @Override
    public StructType inferSchema(CaseInsensitiveStringMap options) {
        initTableProvider(options);
        return schema;
    }

    @Override
    public Table getTable(StructType schema, Transform[] partitioning, Map<String, String> properties) {
        // This is a reference comparison, so it holds only for the object built by inferSchema on
        // this provider, and it is checked only when assertions are enabled.
        assert this.schema == schema;
        return new AppObjectTable(schema, appObjectDataSourceVO, webBaseUrl);
    }

    @Override
    public String shortName() {
        return "app-object";
    }

    /**
     * The principal must exist before name resolution, because the clients used there read their
     * URL from BasePrincipal.getCurrent().
     */
    private void initTableProvider(CaseInsensitiveStringMap options) {
        setWebBaseUrlInBasePrincipalIfNotExists(options);
        // Null here means all three ids were already present in the options, so they are used as
        // given.
        CaseInsensitiveStringMap modifiedOptions = mapOptionNamesToIdsIfRequired(options);
        if (modifiedOptions != null) {
            if (options.equals(modifiedOptions)) {
                options = modifiedOptions;
            }
            else {
                // Copies the user options and overlays the resolved ids, so an id entry replaces
                // any entry with the same key while the other options are kept.
                HashMap<String, String> optionsMutableStringMap = new HashMap<>(options);
                HashMap<String, String> modifiedOptionsMutableStringMap = new HashMap<>(modifiedOptions);
                optionsMutableStringMap.putAll(modifiedOptionsMutableStringMap);
                options = new CaseInsensitiveStringMap(optionsMutableStringMap);
            }
        }

        // The lookup uses the merged options, which by now hold the ids rather than only names.
        currentAppInstance = new ApplicationInstanceResourceClient()
                .getCurrentAppInstance(options);
        webBaseUrl = BasePrincipal.getCurrent().getWebBaseUrl()
                .createNewWithUpdatedBasePath(WebBaseUrl.DATA_TYPE_BASE_PATH)
                .createNewWithAddedHeader(Map.of("appInstanceId", String.valueOf(currentAppInstance.getId())));
        appObjectDataSourceVO = new AppObjectDataSourceVO(options);
        // The struct type is loaded within the application group instance that the current app
        // instance belongs to.
        StructTypePersisted structType = DataTypeResourceClient.getStructTypePersistedInAGI(appObjectDataSourceVO.getStructTypeId(), currentAppInstance.getApplicationGroupInstance());
        SparkStructType sparkStructType = new SparkStructType(structType, appObjectDataSourceVO.getAppObjectReadWriteMode());
        // The mode stored in the data source options decides which fields the schema keeps; see
        // getSchema.
        schema = getSchema(sparkStructType, structType);
    }

    /**
     * Acts only when no principal is set; an existing principal and its URL are left untouched.
     * Otherwise it refreshes the token, installs a principal with empty identity values, and
     * stores the refreshed URL under a custom property.
     */
    private void setWebBaseUrlInBasePrincipalIfNotExists(CaseInsensitiveStringMap options) {
        if (BasePrincipal.getCurrent() == null) {
            ImmutableWebBaseUrl immutableWebBaseUrl = getImmutableWebBaseUrl(options);
            ImmutableWebBaseUrl refreshedWebBaseUrl = LoginResourceClient.refreshAuthToken(immutableWebBaseUrl);
            BasePrincipal.setCurrentPrincipal(new AlphaPrincipal("",
                    "", "",  "", null, null,
                    null, null, new MapPrincipalCustomProperties(), null));
            BasePrincipal.getCurrent().setProperty("zsaws.webBaseUrl", refreshedWebBaseUrl);
        }
    }

    @NotNull
    private ImmutableWebBaseUrl getImmutableWebBaseUrl(CaseInsensitiveStringMap options) {
        // Lookup order is the option, then the JVM system property TOKEN, then the environment
        // variable TOKEN; the session string follows the same order with SESSION_STRING.
        String token = (options.get("token") != null ? options.get("token") : (System.getProperty("TOKEN") != null ? System.getProperty("TOKEN") : System.getenv("TOKEN")));
        String sessionString = (options.get("sessionString") != null ? options.get("sessionString") : (System.getProperty("SESSION_STRING") != null ? System.getProperty("SESSION_STRING") : System.getenv("SESSION_STRING")));
        if (StringUtils.isBlank(token)) {
            throw new ValidationException("The token must be either be explicitly provided or must be set in the environment variable. It must not be empty");
        }
        if (StringUtils.isBlank(sessionString)) {
            throw new ValidationException("The sessionString must be either be explicitly provided or must be set in the environment variable. It must not be empty");
        }

        // The token is decoded from Base64 into a TsCliToken, which supplies the host name, the
        // web socket host name and the refresh token.
        TsCliToken tsCliToken = SerDeHelper.fromBase64Encoded(token, TsCliToken.class);
        String orgsBaseUri = WebBaseUrl.getOrgsBaseUri(tsCliToken.getHostName(), sessionString);
        Map<String, String> cookiesMap = new HashMap<>();
        // The refresh token travels as a cookie named refresh; the header map starts empty.
        cookiesMap.put("refresh", tsCliToken.getRefreshToken());
        return new ImmutableWebBaseUrl(null, orgsBaseUri, tsCliToken.getWsHostName(), new HashMap(), cookiesMap);
    }

    /**
     * Example: with rootDAGContextId=5, applicationDataTypeId=7 and structTypeId=9 all set, it
     * returns null and no names are needed. If any one of these ids is blank, all three names
     * become mandatory and are looked up on the service.
     */
    private CaseInsensitiveStringMap mapOptionNamesToIdsIfRequired(CaseInsensitiveStringMap options) {
        String rootDAGContextName = options.get("appGroupName");
        String applicationDataTypeName = options.get("appName");
        String applicationObjectName = options.get("objectName");

        String rootDAGContextId = options.get("rootDAGContextId");
        String applicationDataTypeId = options.get("applicationDataTypeId");
        String applicationObjectId = options.get("structTypeId");

        if (!StringUtils.isBlank(rootDAGContextId) && !StringUtils.isBlank(applicationDataTypeId) && !StringUtils.isBlank(applicationObjectId)) {
            return null;
        }

        if (StringUtils.isBlank(rootDAGContextName)) {
            throw new ValidationException("The application group name must be provided and must not be null");
        }

        if (StringUtils.isBlank(applicationDataTypeName)) {
            throw new ValidationException("The application name must be provided and must not be null");
        }

        if (StringUtils.isBlank(applicationObjectName)) {
            throw new ValidationException("The application object name must be provided and must not be null");
        }

        DAGContextClient dagContextClient = new DAGContextClient();
        // Group names are compared exactly, with case, and the first match wins; a group that is
        // not found raises ValidationException.
        DAGContext dagContext = dagContextClient.getApplicationGroups()
                .stream()
                .filter(applicationGroup -> applicationGroup.getName().equals(rootDAGContextName))
                .findFirst()
                .orElseThrow(() -> new ValidationException(MessageFormat.format("The application group {0} does not exist", rootDAGContextName)));

        ApplicationGroupInstanceClient applicationGroupInstanceClient = new ApplicationGroupInstanceClient(BasePrincipal.getCurrent().getWebBaseUrl());
        ApplicationGroupInstance currentApplicationGroupInstance = applicationGroupInstanceClient.getCurrentApplicationGroupInstance(dagContext.getId());

        // The data type client is bound to the group id and to the version tag of its current
        // group instance, so both lookups below see that version.
        DataTypeResourceClient dataTypeClient = new DataTypeResourceClient(new SparkWebVersionedBaseUrl(BasePrincipal.getCurrent().getWebBaseUrl(), dagContext.getId(), Long.valueOf(currentApplicationGroupInstance.getVersionTagId())));
        ApplicationTypePersisted application = dataTypeClient.getAllCurrentApplicationDataTypes()
                .stream()
                .filter(applicationTypePersisted -> applicationTypePersisted.getName().equals(applicationDataTypeName))
                .findFirst()
                .orElseThrow(() -> new ValidationException(MessageFormat.format("The application type {0} does not exist", applicationDataTypeName)));

        // The object name is matched against the data type list for the root context; the first
        // exact match is used.
        DataTypeDTO applicationObject = dataTypeClient.getAllCurrentDataTypeDTOListForRoot()
                .stream()
                .filter(dataTypeDTO -> dataTypeDTO.getName().equals(applicationObjectName))
                .findFirst()
                .orElseThrow(() -> new ValidationException(MessageFormat.format("The application object {0} does not exist", applicationObjectName)));

        System.out.printf("%d %d %d%n", dagContext.getId(), application.getId(), applicationObject.getId());
        // The returned map holds only the three ids; initTableProvider merges them into the
        // original options.
        return new CaseInsensitiveStringMap(Map.of(
                "rootDAGContextId", String.valueOf(dagContext.getId()),
                "applicationDataTypeId", String.valueOf(application.getId()),
                "structTypeId", String.valueOf(applicationObject.getId())));
    }

    /**
     * Example in WRITE mode: a transactional or snapshot type with fields id, name and extId,
     * where extId is the external id field, yields id and name. In READ mode every field is kept,
     * and any other mode throws IllegalStateException.
     */
    private StructType getSchema(SparkStructType sparkStructType, StructTypePersisted structTypePersisted) {
        StructType localSchema = null;
        if(appObjectDataSourceVO.getAppObjectReadWriteMode() == AppObjectDataSourceVO.AppObjectReadWriteMode.WRITE) {
            if(structTypePersisted.isTransactional() || structTypePersisted.isCompleteSnapshot() || structTypePersisted.isIncrementalSnapshot()) {
                localSchema = new StructType(Arrays.stream(sparkStructType.toDataType().fields()).filter(field -> !field.name().equals(structTypePersisted.getExternalIdFieldName())).toArray(StructField[]::new));
            }
            else {
                localSchema = sparkStructType.toDataType();
            }
        }
        else {
            if(appObjectDataSourceVO.getAppObjectReadWriteMode() == AppObjectDataSourceVO.AppObjectReadWriteMode.READ) {
                localSchema = sparkStructType.toDataType();
            }
            else {
                throw new IllegalStateException("Invalid mode selected");
            }
        }

        // Every field is rebuilt as nullable whatever its persisted nullability, keeping its name,
        // type and metadata.
        StructField[] modifiedFieldsAsNullable = Arrays
                .stream(localSchema.fields())
                .map(structField -> new StructField(structField.name(), structField.dataType(), true, structField.metadata()))
                .toArray(StructField[]::new);

        return new StructType(modifiedFieldsAsNullable);
    }

    @Override
    public CaseInsensitiveStringMap modifyOptions(Map<String, String> options) {
        // The options are wrapped as given, with no renaming or name-to-id mapping.
        return new CaseInsensitiveStringMap(options);
    }

    @Override
    public Object listObjects(Map<String, String> options) {
        throw new NotImplementedException("");
    }

    @Override
    public boolean canPushDown(DBEngineType dbEngineType) {
        // Push-down reads are offered only for the APP_OBJECT_POSTGRES engine; every other engine
        // returns false.
        return dbEngineType == DBEngineType.APP_OBJECT_POSTGRES;
    }

    @Override
    public Map<String, Object> getPushDownParams(DBEngineType dbEngineType) {
        HashMap<String, Object> map = new HashMap<>();
        // A mutable one-element list holding the current app instance id, which is the shape
        // getAccessNeededToAppInstanceIds later accepts.
        List<Long> appInstanceIdList = new ArrayList<>(Arrays.asList(currentAppInstance.getId()));
        map.put("appInstanceId", appInstanceIdList);

        return map;
    }


    @Override
    public String getSqlTableExpressions(Map<String, String> options) {
        // Re-initialises from these options, replacing all shared state. Only READ mode is served,
        // returning the read SQL that the service generates for the struct type.
        initTableProvider(new CaseInsensitiveStringMap(options));
        switch (appObjectDataSourceVO.getAppObjectReadWriteMode()) {
            case READ:
                return new AppObjectReadResourceClient(webBaseUrl).getStructTypeReadSql(appObjectDataSourceVO.getStructTypeId());
            default:
                throw new ValidationException("The mode " + appObjectDataSourceVO.getAppObjectReadWriteMode().name() + " is not supported");
        }
    }

    @Override
    public boolean canPushDownWrite(DBEngineType dbEngineType) {
        return  dbEngineType == DBEngineType.APP_OBJECT_POSTGRES;
    }

    @Override
    public void executePushDown(DBEngineType dbEngineType, Map<String, String> options, String parentSqlTableExpressions, String parentFilterTableName,
                                Map<String, Object> pushDownParams, Consumer<String> agentLogger, BiConsumer<String, Throwable> agentErrorLogger) {
        // Seeded with a constant, so the int and long passed to the partition below are the same
        // on every call.
        Random random = new Random(10000000L);
        initTableProvider(new CaseInsensitiveStringMap(options));
        List<Long> accessNeededToAppInstanceIds = getAccessNeededToAppInstanceIds(pushDownParams);
        // The mode is forced to WRITE only after initialisation, so the schema still follows the
        // mode from the options, while the write objects built below carry WRITE.
        appObjectDataSourceVO.setAppObjectReadWriteMode(AppObjectDataSourceVO.AppObjectReadWriteMode.WRITE);

        String upsertSql = new AppObjectWriteResourceClient(webBaseUrl).getInsertToStagingTableFromAgentPushDownSql(appObjectDataSourceVO.getStructTypeId());
        // Example: with parent expressions "a AS (SELECT ...)" and server SQL "INSERT ... FROM
        // ###table_name_placeholder###", the script becomes "WITH a AS (SELECT ...) INSERT ...
        // FROM <parentFilterTableName>".
        String upsertSqlWithPlaceholderReplaced = upsertSql.replace("###table_name_placeholder###", parentFilterTableName);
        String sqlToExecute = String.format("WITH %s %s", parentSqlTableExpressions, upsertSqlWithPlaceholderReplaced);
        AppExtensionCustomScript appExtensionCustomScript = new AppExtensionCustomScript(currentAppInstance.getId(), sqlToExecute, false);


        AppObjectWriteResourceClient appObjectWriteResourceClient = new AppObjectWriteResourceClient(webBaseUrl);
        AppObjectWriteVO appObjectWriteVO = new AppObjectWriteVO(appObjectDataSourceVO, RandomString.getRandomCode());

        // The whole push-down is written as a single partition.
        appObjectWriteVO.setNumPartitions(1);

        // The returned state id is needed by the validate and commit calls at the end.
        long appObjectWriteStateId = appObjectWriteResourceClient.appObjectWriteStart(appObjectWriteVO);
        appObjectWriteVO.setAppObjectWriteStateId(appObjectWriteStateId);

        AppObjectWritePartitionVO appObjectWritePartitionVO = new AppObjectWritePartitionVO(appObjectWriteVO,
                random.nextInt(),
                random.nextLong());
        long appObjectWritePartitionStateId = appObjectWriteResourceClient.appObjectWritePartitionStart(appObjectWritePartitionVO);
        appObjectWritePartitionVO.setAppObjectWritePartitionStateId(appObjectWritePartitionStateId);

        // Tags the script with the write's query id, linking the SQL execution to this write
        // operation.
        appExtensionCustomScript.setOperationId(appObjectWriteVO.getQueryId());
        appExtensionCustomScript.setAccessNeededToAppInstanceIds(accessNeededToAppInstanceIds);

        AppInstanceSqlExecutor appInstanceSqlExecutor = new AppInstanceSqlExecutor(agentLogger, agentErrorLogger);
        // The SQL runs before the partition commit; if it throws, none of the later commit calls
        // are reached.
        appInstanceSqlExecutor.executeAppExtensionScript(appExtensionCustomScript, webBaseUrl);

        appObjectWriteResourceClient.appObjectWritePartitionCommit(appObjectWritePartitionVO);

        // Validation must come before the final commit of the write.
        appObjectWriteResourceClient.appObjectWriteValidate(appObjectWriteStateId, appObjectWriteVO);
        appObjectWriteResourceClient.appObjectWriteCommit(appObjectWriteVO.getAppObjectWriteStateId(), appObjectWriteVO);
    }

    /**
     * Example: when the current instance is 3 and the params hold [3, 5, 3], the result is [5].
     * The value is accepted only if it is a non-empty List whose first element is a Long;
     * otherwise an empty mutable list is returned. The filtered list cannot be modified.
     */
    @NotNull
    private List<Long> getAccessNeededToAppInstanceIds(Map<String, Object> pushDownParams) {
        Long currentAppInstanceId = currentAppInstance.getId();
        List<Long> accessNeededToAppInstanceIds;
        if (pushDownParams.containsKey("appInstanceId")) {
            Object appInstanceListObject = pushDownParams.get("appInstanceId");
            if (appInstanceListObject instanceof List && !((List<?>) appInstanceListObject).isEmpty() && ((List<?>) appInstanceListObject).get(0) instanceof Long) {
                List<Long> accessNeededToAppInstanceIdsIncludingSelf = (List<Long>) appInstanceListObject;
                accessNeededToAppInstanceIds = accessNeededToAppInstanceIdsIncludingSelf
                        .stream()
                        .filter(appInstanceId -> !appInstanceId.equals(currentAppInstanceId))
                        .collect(Collectors.toUnmodifiableList());
            } else {
                accessNeededToAppInstanceIds = new ArrayList<>();
            }
        } else {
            accessNeededToAppInstanceIds = new ArrayList<>();
        }
        return accessNeededToAppInstanceIds;
    }
}
