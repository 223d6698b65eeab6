/*
 * Exposes an app object to Spark's DataSource V2 API as a table with a fixed schema that supports
 * batch reads and batch writes. A read builds an AppObjectScan, which plans exactly one input
 * partition, so one AppObjectPartitionReader reads the whole object in one task. A write goes to
 * AppObjectWriteBuilder with the query id and the write options Spark supplies. The schema, data
 * source VO and base URL given to the constructor pass unchanged from the table to the scan and on
 * to the reader.
 */
package cloud.prirolix.spark.providers.appobject;

import cloud.prirolix.spark.providers.appobject.read.AppObjectPartitionReader;
import cloud.prirolix.spark.providers.appobject.write.AppObjectWriteBuilder;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectDataSourceVO;

import java.util.Set;

import org.apache.spark.sql.connector.catalog.SupportsRead;
import org.apache.spark.sql.connector.catalog.SupportsWrite;
import org.apache.spark.sql.connector.catalog.TableCapability;
import org.apache.spark.sql.connector.read.Batch;
import org.apache.spark.sql.connector.read.InputPartition;
import org.apache.spark.sql.connector.read.PartitionReaderFactory;
import org.apache.spark.sql.connector.read.Scan;
import org.apache.spark.sql.connector.read.ScanBuilder;
import org.apache.spark.sql.connector.write.LogicalWriteInfo;
import org.apache.spark.sql.connector.write.WriteBuilder;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.util.CaseInsensitiveStringMap;

/**
 * An app object as a Spark table: read in one partition streamed over the websocket, written in
 * batches posted to the platform.
 */
public class AppObjectTable implements SupportsRead, SupportsWrite {

    private final StructType schema;
    private final AppObjectDataSourceVO appObjectDataSourceVO;
    private final WebBaseUrl webBaseUrl;

    public AppObjectTable(StructType schema, AppObjectDataSourceVO appObjectDataSourceVO, WebBaseUrl webBaseUrl) {
        this.schema = schema;
        this.appObjectDataSourceVO = appObjectDataSourceVO;
        this.webBaseUrl = webBaseUrl;
    }

    @Override
    public String name() {
        // The name is derived from the struct type id; for example, id 42 gives app-object:42.
        return "app-object:" + appObjectDataSourceVO.getStructTypeId();
    }

    @Override
    public StructType schema() {
        return schema;
    }

    @Override
    public Set<TableCapability> capabilities() {
        return Set.of(TableCapability.BATCH_READ, TableCapability.BATCH_WRITE);
    }

    @Override
    public ScanBuilder newScanBuilder(CaseInsensitiveStringMap options) {
        // ScanBuilder has a single build method, so this lambda is the builder. The read options
        // play no part, and every scan gets the table's full schema.
        return () -> new AppObjectScan(schema, appObjectDataSourceVO, webBaseUrl);
    }

    @Override
    public WriteBuilder newWriteBuilder(LogicalWriteInfo info) {
        return new AppObjectWriteBuilder(schema, appObjectDataSourceVO, webBaseUrl, info.queryId(), info.options());
    }

    static class AppObjectScan implements Scan, Batch {
        private final StructType schema;
        private final AppObjectDataSourceVO appObjectDataSourceVO;
        private final WebBaseUrl webBaseUrl;

        AppObjectScan(StructType schema, AppObjectDataSourceVO appObjectDataSourceVO, WebBaseUrl webBaseUrl) {
            this.schema = schema;
            this.appObjectDataSourceVO = appObjectDataSourceVO;
            this.webBaseUrl = webBaseUrl;
        }

        @Override
        public StructType readSchema() {
            return schema;
        }

        @Override
        public Batch toBatch() {
            return this;
        }

        @Override
        public InputPartition[] planInputPartitions() {
            // One partition with no fields means Spark runs one read task; the reader gets
            // everything it needs from the factory, not from the partition.
            return new InputPartition[]{new AppObjectInputPartition()};
        }

        @Override
        public PartitionReaderFactory createReaderFactory() {
            // PartitionReaderFactory is Serializable, so this lambda is shipped to executors.
            // Copying the fields into locals keeps it from capturing this scan, which is not
            // Serializable.
            StructType readSchema = schema;
            AppObjectDataSourceVO dataSourceVO = appObjectDataSourceVO;
            WebBaseUrl readWebBaseUrl = webBaseUrl;
            return partition -> new AppObjectPartitionReader(readSchema, dataSourceVO, readWebBaseUrl);
        }
    }

    /**
     * Carries no data, since a single partition needs nothing to tell it apart from others.
     */
    static class AppObjectInputPartition implements InputPartition {
    }
}
