package standin;

import cloud.prirolix.spark.providers.appobject.CSVHelper;

import com.tellario.spark.model.datatype.ApplicationGroupInstance;
import com.tellario.spark.model.datatype.persisted.ApplicationTypePersisted;
import com.tellario.spark.model.datatype.persisted.DataTypePersisted;
import com.tellario.spark.model.datatype.persisted.StructLookUpTypePersisted;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;
import com.tellario.spark.model.datatype.sparkwrite.validators.AppObjectWriteValidator;
import com.tellario.spark.model.datatype.sparkwrite.validators.StructRecordBaseValidator;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.spark.sql.catalyst.csv.CSVOptions;

/**
 * Stand-in only: the app instances' databases of the platform, in H2's PostgreSQL mode. Each
 * application group instance has a schema holding, for each struct of its version, the object's
 * table and its staging table. All SQL on the structs comes from the project's own
 * StructTypePersisted methods; writes are validated with its AppObjectWriteValidator.
 */
public class AppObjectDatabase {

    /**
     * Only a script made of one WITH, then INSERT INTO a table with a column list, then SELECT is
     * rewritten; PostgreSQL also accepts WITH ... INSERT INTO t SELECT ... without a column list,
     * and such a script reaches H2 unchanged.
     */
    private static final Pattern WITH_BEFORE_INSERT = Pattern.compile("^\\s*WITH\\s+(.*?)\\s+(INSERT\\s+INTO\\s+[^\\s(]+\\s*\\([^)]*\\))\\s+(SELECT\\b.*)$",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private final StandInData data;
    private final Connection connection;

    public AppObjectDatabase(StandInData data) throws SQLException {
        this.data = data;
        // The objects live in an in-memory H2 database, private to this object through its random
        // name and gone once the connection closes, not in a PostgreSQL server; H2's PostgreSQL
        // mode accepts only part of PostgreSQL's syntax and behaviour.
        connection = DriverManager.getConnection("jdbc:h2:mem:standin-" + UUID.randomUUID() + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH");
        for (StandInData.DataTypeVersion dataTypeVersion : data.dataTypeVersions) {
            Map<Long, DataTypePersisted> dataTypeById = dataTypeVersion.dataTypes.stream().collect(Collectors.toMap(DataTypePersisted::getId, dataType -> dataType));
            dataTypeVersion.dataTypes.stream().filter(StructLookUpTypePersisted.class::isInstance).map(StructLookUpTypePersisted.class::cast)
                    .forEach(lookUp -> lookUp.setReferencedStructType((StructTypePersisted) dataTypeById.get(lookUp.getReferencedStructTypeId())));
            dataTypeVersion.dataTypes.stream().filter(StructTypePersisted.class::isInstance)
                    .forEach(struct -> ((StructTypePersisted) struct).setFieldDataType(dataTypeById));
        }
        for (ApplicationGroupInstance instance : data.appGroupInstances) {
            createSchema(instance);
        }
        for (StandInData.Rows rows : data.rows) {
            ApplicationGroupInstance instance = data.appGroupInstances.stream().filter(agi -> agi.getId() == rows.applicationGroupInstanceId).findFirst().orElseThrow();
            StructTypePersisted struct = struct(instance, rows.structTypeId);
            String sql = String.format("INSERT INTO %s.%s (%s) VALUES (%s)", instance.getSchemaName(), struct.getTableName(), String.join(",", rows.columns),
                    rows.columns.stream().map(column -> "?").collect(Collectors.joining(",")));
            for (List<String> values : rows.values) {
                update(sql, values.toArray());
            }
        }
    }

    /** The data types of the version tag of a root DAG context. */
    public List<DataTypePersisted> dataTypes(Long rootDAGContextId, Long versionTagId) {
        return data.dataTypeVersions.stream()
                .filter(version -> rootDAGContextId != null && version.rootDAGContextId == rootDAGContextId && versionTagId != null && version.versionTagId == versionTagId)
                .flatMap(version -> version.dataTypes.stream())
                .collect(Collectors.toList());
    }

    public List<StructTypePersisted> structs(ApplicationGroupInstance instance) {
        return dataTypes(instance.getRootDAGContextId(), instance.getVersionTagId()).stream()
                .filter(dataType -> dataType.getClass() == StructTypePersisted.class)
                .map(StructTypePersisted.class::cast)
                .collect(Collectors.toList());
    }

    public StructTypePersisted struct(ApplicationGroupInstance instance, long structTypeId) {
        return structs(instance).stream().filter(struct -> struct.getId() == structTypeId).findFirst()
                .orElseThrow(() -> new PlatformStandIn.NotFound("struct type " + structTypeId));
    }

    public List<ApplicationTypePersisted> applications(Long rootDAGContextId, Long versionTagId) {
        return dataTypes(rootDAGContextId, versionTagId).stream().filter(ApplicationTypePersisted.class::isInstance)
                .map(ApplicationTypePersisted.class::cast).collect(Collectors.toList());
    }

    private void createSchema(ApplicationGroupInstance instance) throws SQLException {
        String schemaName = instance.getSchemaName();
        update("CREATE SCHEMA IF NOT EXISTS " + schemaName);
        update("CREATE SEQUENCE IF NOT EXISTS " + schemaName + ".record_ids START WITH 1000");
        for (StructTypePersisted struct : structs(instance)) {
            update(String.format("CREATE TABLE %s.%s (%s)", schemaName, struct.getTableName(),
                    struct.getAllFieldsPostgresSQLProjections(false, false, false, false, null, true)));
            if (!struct.getApplicationViewName().equals(struct.getTableName())) {
                update(String.format("CREATE VIEW %s.%s AS SELECT * FROM %s.%s", schemaName, struct.getApplicationViewName(), schemaName, struct.getTableName()));
            }
            update(String.format("CREATE TABLE %s.%s (%s text, %s bigint GENERATED BY DEFAULT AS IDENTITY, %s text)", schemaName, struct.getStagingTableName(),
                    struct.getBulkOperationIdColumnName(), struct.getRecordIdColumnName(), String.join(" text, ", struct.getImportableFieldNames())));
        }
    }

    /** The platform's read SQL of an object: its fields' projections from its view. */
    public String readSql(ApplicationGroupInstance instance, StructTypePersisted struct) {
        return String.format("SELECT %s FROM %s.%s", struct.getAllFieldsPostgresSQLProjections(false, false, false),
                instance.getSchemaName(), struct.getApplicationViewName());
    }

    /** The SQL that stages the rows of a parent table for a push-down write. */
    public String insertToStagingSql(ApplicationGroupInstance instance, StructTypePersisted struct) {
        return String.format("INSERT INTO %s.%s (%s) SELECT %s FROM ###table_name_placeholder###", instance.getSchemaName(), struct.getStagingTableName(),
                struct.getImportableFieldNamesAsCommaSeparatedList(), struct.getImportableFieldNamesAsCommaSeparatedList());
    }

    /** Sends the object's records as CSV chunks of at most chunkSize records. */
    public synchronized void readCsvChunks(ApplicationGroupInstance instance, StructTypePersisted struct, int chunkSize, Consumer<String> chunkConsumer) throws SQLException {
        CSVOptions csvOptions = CSVHelper.getCsvOptions();
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(readSql(instance, struct))) {
            int columnCount = resultSet.getMetaData().getColumnCount();
            StringWriter chunk = new StringWriter();
            CsvWriter csvWriter = new CsvWriter(chunk, csvOptions.asWriterSettings());
            int rowsInChunk = 0;
            while (resultSet.next()) {
                Object[] values = new Object[columnCount];
                for (int column = 0; column < columnCount; column++) {
                    values[column] = resultSet.getString(column + 1);
                }
                csvWriter.writeRow(values);
                if (++rowsInChunk == chunkSize) {
                    csvWriter.flush();
                    chunkConsumer.accept(chunk.toString());
                    chunk.getBuffer().setLength(0);
                    rowsInChunk = 0;
                }
            }
            csvWriter.flush();
            if (rowsInChunk > 0) {
                chunkConsumer.accept(chunk.toString());
            }
        }
    }

    /**
     * Stages the CSV records of a write in the columns a Spark write sends, and answers their count.
     */
    public synchronized int stageCsv(ApplicationGroupInstance instance, StructTypePersisted struct, String operationId, String csv) throws SQLException {
        List<String> columns = new ArrayList<>(struct.getImportableFieldNames());
        if (struct.isTransactional() || struct.isCompleteSnapshot() || struct.isIncrementalSnapshot()) {
            columns.remove(struct.getExternalIdFieldName());
        }
        String sql = String.format("INSERT INTO %s.%s (%s, %s) VALUES (?, %s)", instance.getSchemaName(), struct.getStagingTableName(),
                struct.getBulkOperationIdColumnName(), String.join(",", columns), columns.stream().map(column -> "?").collect(Collectors.joining(",")));
        CSVOptions csvOptions = CSVHelper.getCsvOptions();
        List<String[]> records = new CsvParser(csvOptions.asParserSettings()).parseAll(new StringReader(csv));
        for (String[] record : records) {
            Object[] values = new Object[columns.size() + 1];
            values[0] = operationId;
            for (int column = 0; column < columns.size(); column++) {
                String value = column < record.length ? record[column] : null;
                values[column + 1] = csvOptions.nullValue().equals(value) ? null : value;
            }
            update(sql, values);
        }
        return records.size();
    }

    /**
     * Runs an app extension script in the instance's schema; the PostgreSQL form WITH ... INSERT
     * is turned into H2's INSERT ... WITH. Rows it stages join the given operation.
     */
    public synchronized String executeScript(ApplicationGroupInstance instance, String script, String operationId) throws SQLException {
        Matcher withBeforeInsert = WITH_BEFORE_INSERT.matcher(script);
        String h2Script = withBeforeInsert.matches() ? withBeforeInsert.group(2) + " WITH " + withBeforeInsert.group(1) + " " + withBeforeInsert.group(3) : script;
        update("SET SCHEMA " + instance.getSchemaName());
        int rowsAffected = update(h2Script);
        for (StructTypePersisted struct : structs(instance)) {
            update(String.format("UPDATE %s.%s SET %s = ? WHERE %s IS NULL", instance.getSchemaName(), struct.getStagingTableName(),
                    struct.getBulkOperationIdColumnName(), struct.getBulkOperationIdColumnName()), operationId);
        }
        return rowsAffected + " rows affected";
    }

    /**
     * Counts the staged records of an operation that fail a validator of the struct, and drops
     * them from the staging table.
     */
    public synchronized long validate(ApplicationGroupInstance instance, StructTypePersisted struct, String operationId) throws SQLException {
        Set<Long> invalidRecordIds = new TreeSet<>();
        List<StructRecordBaseValidator> validators = new AppObjectWriteValidator(struct, operationId, Map.of("agiSchemaName", instance.getSchemaName()))
                .generateStructRecordValidators().collect(Collectors.toList());
        for (StructRecordBaseValidator validator : validators) {
            try (PreparedStatement statement = connection.prepareStatement(String.format("SELECT %s FROM %s.%s %s WHERE %s.%s = ? AND %s",
                    struct.getRecordIdColumnName(), instance.getSchemaName(), struct.getStagingTableName(), struct.getStagingTableAlias(),
                    struct.getStagingTableAlias(), struct.getBulkOperationIdColumnName(), validator.getSqlPredicateFilledIn()))) {
                statement.setString(1, operationId);
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    invalidRecordIds.add(resultSet.getLong(1));
                }
            }
        }
        for (Long invalidRecordId : invalidRecordIds) {
            update(String.format("DELETE FROM %s.%s WHERE %s = ?", instance.getSchemaName(), struct.getStagingTableName(), struct.getRecordIdColumnName()), invalidRecordId);
        }
        return invalidRecordIds.size();
    }

    /**
     * Moves the staged records of an operation into the object's table, looking lookups up by
     * external id, and gives new records an id.
     */
    public synchronized int commit(ApplicationGroupInstance instance, StructTypePersisted struct, String operationId) throws SQLException {
        String schemaName = instance.getSchemaName();
        update("SET SCHEMA " + schemaName);
        int rowsCommitted = update(String.format("INSERT INTO %s.%s (%s) SELECT %s FROM %s.%s %s %s WHERE %s.%s = ?", schemaName, struct.getTableName(),
                struct.getAllFieldsPostgresSQLProjections(false, struct.isContainsExternalID(), false),
                struct.getAllFieldsPostgresSQLProjectionsWithFieldCastToDataTypeWithStagingTableAliasPrefixed(),
                schemaName, struct.getStagingTableName(), struct.getStagingTableAlias(), struct.getAllLookupFieldRefTableLeftJoinsForImport(),
                struct.getStagingTableAlias(), struct.getBulkOperationIdColumnName()), operationId);
        String idFieldName = struct.getIDField().getName();
        update(String.format("UPDATE %s.%s SET %s = NEXT VALUE FOR %s.record_ids WHERE %s IS NULL", schemaName, struct.getTableName(), idFieldName, schemaName, idFieldName));
        update(String.format("DELETE FROM %s.%s WHERE %s = ?", schemaName, struct.getStagingTableName(), struct.getBulkOperationIdColumnName()), operationId);
        return rowsCommitted;
    }

    private int update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int value = 0; value < values.length; value++) {
                statement.setObject(value + 1, values[value]);
            }
            return statement.executeUpdate();
        }
    }

    public void close() throws SQLException {
        connection.close();
    }
}
