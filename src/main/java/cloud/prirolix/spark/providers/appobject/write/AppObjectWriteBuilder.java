/*
 * Builds the batch write for an app object. The constructor wraps the data source and query id in
 * a new AppObjectWriteVO, and buildForBatch passes that object, the schema, the URL and any
 * options to AppObjectBatchWrite.
 */
package cloud.prirolix.spark.providers.appobject.write;

import com.tellario.core.model.WebBaseUrl;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectDataSourceVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWriteVO;

import org.apache.spark.sql.connector.write.BatchWrite;
import org.apache.spark.sql.connector.write.WriteBuilder;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.util.CaseInsensitiveStringMap;

public class AppObjectWriteBuilder implements WriteBuilder {

    private final StructType schema;
    private final AppObjectWriteVO appObjectWriteVO;
    private final WebBaseUrl webBaseUrl;
    private CaseInsensitiveStringMap options;

    /**
     * With this constructor options stays null and reaches AppObjectBatchWrite as null.
     */
    public AppObjectWriteBuilder(StructType schema, AppObjectDataSourceVO appObjectDataSourceVO, WebBaseUrl webBaseUrl, String queryId) {
        this.schema = schema;
        this.appObjectWriteVO = new AppObjectWriteVO(appObjectDataSourceVO, queryId);
        this.webBaseUrl = webBaseUrl;
    }

    public AppObjectWriteBuilder(StructType schema, AppObjectDataSourceVO appObjectDataSourceVO, WebBaseUrl webBaseUrl, String queryId, CaseInsensitiveStringMap options) {
        this(schema, appObjectDataSourceVO, webBaseUrl, queryId);
        this.options = options;

    }

    @Override
    public BatchWrite buildForBatch() {
        // Every call hands the same AppObjectWriteVO instance on, so changes made by one batch
        // write are visible to any other built here.
        return new AppObjectBatchWrite(this.schema, this.appObjectWriteVO, this.webBaseUrl, this.options);
    }
}
