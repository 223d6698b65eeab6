/*
 * Checks the "app-object" Spark data source against standIn's catalog, using a local Spark session
 * that all tests share. Option maps start with standIn's token and session string, then add either
 * names or the ids of root DAG context 100, application 2001 and struct 2102. Each test begins
 * with no current principal, so the data source has to sign in from its options or from system
 * properties. The tests cover schema inference, validation messages, appended rows read back,
 * push-down read and write, and an upload refused with status 409.
 */
package cloud.prirolix.spark.providers.appobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.prirolix.spark.providers.appobject.read.AppObjectPartitionReader;
import cloud.prirolix.spark.providers.appobject.write.AppObjectCSVWriter;

import com.tellario.core.model.DBEngineType;
import com.tellario.core.model.ValidationException;
import com.tellario.core.model.identity.BasePrincipal;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectDataSourceVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWritePartitionVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWriteVO;
import com.tellario.spark.web.client.AppObjectWriteResourceClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.util.CaseInsensitiveStringMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInTest;

/**
 * The app-object data source in Spark's local mode, signed in with the stand-in's TOKEN.
 */
class AppObjectDataSourceTest extends StandInTest {

    /**
     * Created once before all tests and stopped after them, so every test uses the same session.
     */
    private static SparkSession sparkSession;

    @BeforeAll
    static void startSpark() {
        // local[2] runs two worker threads, enough for the two partitions the write test creates,
        // and the Spark UI is turned off. getOrCreate reuses a session already active in this JVM.
        sparkSession = SparkSession.builder().master("local[2]").config("spark.ui.enabled", "false").getOrCreate();
    }

    @AfterAll
    static void stopSpark() {
        sparkSession.stop();
    }

    /**
     * The data source signs in itself, from the TOKEN and SESSION_STRING.
     */
    @BeforeEach
    void signOutForTheDataSource() {
        BasePrincipal.removeCurrentPrincipal();
    }

    /**
     * Starts from token and sessionString, then reads the arguments as key/value pairs, so
     * options("objectName", "orders") adds objectName=orders. A later pair replaces an earlier
     * key, token included, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private Map<String, String> options(String... idsAndMore) {
        Map<String, String> options = new HashMap<>(Map.of("token", standIn.getToken(), "sessionString", standIn.getSessionString()));
        for (int i = 0; i < idsAndMore.length; i += 2) {
            options.put(idsAndMore[i], idsAndMore[i + 1]);
        }
        return options;
    }

    private Map<String, String> ordersByIds(String... more) {
        // Extra pairs, such as "readWriteMode", "write", are appended after the fixed ids.
        List<String> idsAndMore = new ArrayList<>(List.of("rootDAGContextId", "100", "applicationDataTypeId", "2001", "structTypeId", "2102"));
        idsAndMore.addAll(List.of(more));
        return options(idsAndMore.toArray(String[]::new));
    }

    private List<String> readOrders() {
        // Rows come back as strings like "[1,120,true,false,1]" and are sorted, so partition order
        // cannot affect the comparison.
        return sparkSession.read().format("app-object").options(ordersByIds()).load().collectAsList().stream()
                .map(Row::toString).sorted().collect(Collectors.toList());
    }

    @Test
    void sparkSubmitTestReadsAnObjectByNamesWithTheTokenFromTheSystemProperties() {
        // Set before main runs, because main is given only names and reads the sign-in values from
        // these properties.
        System.setProperty("TOKEN", standIn.getToken());
        System.setProperty("SESSION_STRING", standIn.getSessionString());
        PrintStream standardOut = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Autoflush makes sure everything printed reaches the buffer before it is read.
        System.setOut(new PrintStream(output, true));
        try {
            SparkSubmitTest.main(new String[]{"appGroupName", "Sales", "applicationName", "sales", "objectName", "customer"});
        } finally {
            // Restored in finally so a failing main does not leave System.out redirected or the
            // properties set for later tests.
            System.setOut(standardOut);
            System.clearProperty("TOKEN");
            System.clearProperty("SESSION_STRING");
        }
        // The output begins with the ids 100 2001 2101, followed by a table of customer rows that
        // includes a non-ASCII name.
        assertTrue(output.toString().startsWith("100 2001 2101\n"), output.toString());
        assertTrue(output.toString().contains("|          2|                  c2| Bob|"), output.toString());
        assertTrue(output.toString().contains("|          3|                  c3|Cléo|"), output.toString());
    }

    @Test
    void readByIdsWithTheShortNameHasTheStructsFieldsAllNullable() {
        StructType schema = sparkSession.read().format("app-object").options(ordersByIds()).load().schema();
        // The schema lists these five fields in this order and marks every field nullable.
        assertEquals(List.of("orders_id", "amount", "active", "is_deleted", "customer"), Arrays.asList(schema.fieldNames()));
        assertTrue(Arrays.stream(schema.fields()).allMatch(StructField::nullable));
        assertEquals(List.of("[1,120,true,false,1]", "[2,80,false,false,2]"), readOrders());
    }

    @Test
    void namesTokenAndAppInstanceHeaderAreRequired() {
        // Only appGroupName and appName are given, so the missing objectName is what gets
        // reported.
        assertEquals("The application object name must be provided and must not be null",
                assertThrows(ValidationException.class, () -> new AppObjectTableProvider().inferSchema(new CaseInsensitiveStringMap(
                        options("appGroupName", "Sales", "appName", "sales")))).getMessage());
        assertEquals("The application group Nope does not exist",
                assertThrows(ValidationException.class, () -> new AppObjectTableProvider().inferSchema(new CaseInsensitiveStringMap(
                        options("appGroupName", "Nope", "appName", "sales", "objectName", "orders")))).getMessage());
        assertEquals("The application object nothing does not exist",
                assertThrows(ValidationException.class, () -> new AppObjectTableProvider().inferSchema(new CaseInsensitiveStringMap(
                        options("appGroupName", "Sales", "appName", "sales", "objectName", "nothing")))).getMessage());
        Map<String, String> withoutToken = new HashMap<>(ordersByIds());
        withoutToken.remove("token");
        // The earlier calls may have signed a principal in. Removing it leaves neither a token nor
        // a principal, which produces the token error.
        BasePrincipal.removeCurrentPrincipal();
        assertTrue(assertThrows(ValidationException.class, () -> new AppObjectTableProvider().inferSchema(new CaseInsensitiveStringMap(withoutToken)))
                .getMessage().startsWith("The token must be either be explicitly provided"));
        // The inherited webBaseUrl has no appInstanceId header, so the reader fails as it is
        // constructed. The upload test adds that header before writing.
        assertEquals("The header for appInstanceId is missing in the WebBaseUrl", assertThrows(ValidationException.class,
                () -> new AppObjectPartitionReader(new StructType(), new AppObjectDataSourceVO(2102L, AppObjectDataSourceVO.AppObjectReadWriteMode.READ, null, null, null),
                        webBaseUrl)).getMessage());
    }

    @Test
    void writtenRowsAreValidatedCommittedAndReadBack() {
        // Reading in write mode yields the write schema, and the rows below must follow it column
        // for column.
        StructType writeSchema = sparkSession.read().format("app-object").options(ordersByIds("readWriteMode", "write")).load().schema();
        // The first row names its customer only by external id "c3" and leaves is_deleted null.
        // The third row has a null amount.
        List<Row> rows = List.of(
                RowFactory.create(null, 300L, true, null, null, "c3"),
                RowFactory.create(null, 40L, false, false, 2L, null),
                RowFactory.create(null, null, false, false, 1L, null));
        // Repartitioning gives two partitions that write separately, and append mode commits them.
        sparkSession.createDataFrame(rows, writeSchema).repartition(2).write().format("app-object")
                .options(ordersByIds("readWriteMode", "write")).mode("append").save();

        // New records get ids 1000 and 1001, in the order the partitions commit.
        assertEquals(List.of("[1,120,true,false,1]", "[100x,300,true,false,3]", "[100x,40,false,false,2]", "[2,80,false,false,2]"),
                readOrders().stream().map(row -> row.replaceFirst("^\\[100[01],", "[100x,")).sorted().collect(Collectors.toList()));
    }

    @Test
    void writeSchemaOfATransactionalStructLeavesOutTheExternalId() {
        // In write mode, struct 2104 offers only amount as a writable column.
        StructType schema = new AppObjectTableProvider().inferSchema(new CaseInsensitiveStringMap(options(
                "rootDAGContextId", "100", "applicationDataTypeId", "2001", "structTypeId", "2104", "readWriteMode", "write")));
        assertEquals(List.of("amount"), Arrays.asList(schema.fieldNames()));
    }

    @Test
    void pushDownReadGivesThePlatformsReadSqlForReadModeOnly() {
        AppObjectTableProvider provider = new AppObjectTableProvider();
        // The SELECT lists the same five columns as the read schema, taken from orders in schema
        // agi_300.
        assertEquals("SELECT orders_id,amount,active,is_deleted,customer FROM agi_300.orders", provider.getSqlTableExpressions(ordersByIds()));
        // For the Postgres app-object engine, app instance 3001 is the only push-down parameter.
        assertEquals(Map.of("appInstanceId", List.of(3001L)), provider.getPushDownParams(DBEngineType.APP_OBJECT_POSTGRES));
        assertTrue(provider.canPushDown(DBEngineType.APP_OBJECT_POSTGRES) && provider.canPushDownWrite(DBEngineType.APP_OBJECT_POSTGRES));
        // Push-down read SQL exists only for READ, so an option map in write mode is rejected.
        assertEquals("The mode WRITE is not supported", assertThrows(ValidationException.class,
                () -> provider.getSqlTableExpressions(ordersByIds("readWriteMode", "write"))).getMessage());
    }

    @Test
    void pushDownWriteRunsTheScriptBetweenTheWriteStepsAndReportsToTheAgentLoggers() {
        AppObjectTableProvider provider = new AppObjectTableProvider();
        List<String> agentLog = new ArrayList<>();
        // The script defines a CTE src with text values and the customer's external id c1. The
        // write converts these into row 1000 with amount 55, active true and customer 1, and
        // reports one affected row through the info callback.
        provider.executePushDown(DBEngineType.APP_OBJECT_POSTGRES, ordersByIds(),
                "src AS (SELECT NULL AS orders_id, '55' AS amount, 'true' AS active, NULL AS is_deleted, NULL AS customer, 'c1' AS customer_customer_external_id)",
                "src", Map.of("appInstanceId", List.of(3001L, 3002L)), agentLog::add, (message, error) -> agentLog.add("error " + message));
        assertEquals(List.of("1 rows affected"), agentLog);
        assertEquals(List.of("[1,120,true,false,1]", "[1000,55,true,false,1]", "[2,80,false,false,2]"), readOrders());

        // A src without the struct's columns fails, and the error callback records the exception's
        // class as the second log entry.
        assertThrows(ValidationException.class, () -> provider.executePushDown(DBEngineType.APP_OBJECT_POSTGRES, ordersByIds(), "src AS (SELECT 1 AS x)",
                "src", Map.of(), agentLog::add, (message, error) -> agentLog.add("error " + error.getClass().getSimpleName())));
        assertEquals("error ValidationException", agentLog.get(1));
    }

    @Test
    void uploadAnsweredWithAnErrorStatusFailsThePartition() throws Exception {
        // Adds the appInstanceId header that the write calls need, which the shared webBaseUrl
        // lacks.
        var writeBaseUrl = webBaseUrl.createNewWithAddedHeader(Map.of("appInstanceId", "3001"));
        AppObjectWriteVO write = new AppObjectWriteVO(new AppObjectDataSourceVO(2102L, AppObjectDataSourceVO.AppObjectReadWriteMode.WRITE, null, null, null), "q1");
        try (AppObjectWriteResourceClient client = new AppObjectWriteResourceClient(writeBaseUrl)) {
            // Starting the write returns its state id, which the partition start and the commit
            // both rely on.
            write.setAppObjectWriteStateId(client.appObjectWriteStart(write));
            AppObjectWritePartitionVO partition = new AppObjectWritePartitionVO(write, 0, 1L);
            partition.setAppObjectWritePartitionStateId(client.appObjectWritePartitionStart(partition));
            // The whole write is committed before the partition sends any data.
            client.appObjectWriteCommit(write.getAppObjectWriteStateId(), write);
            AppObjectCSVWriter csvWriter = new AppObjectCSVWriter(writeBaseUrl, partition);
            // Writes one pipe-delimited row, with null_string marking null values.
            csvWriter.write("null_string|5|true|false|1|null_string\n");
            // Closing the writer uploads the row. The 409 answer becomes a RuntimeException whose
            // message ends with the status text.
            assertTrue(assertThrows(RuntimeException.class, csvWriter::close).getMessage().endsWith("returned a status code 409 while writing a partition"));
        }
    }
}
