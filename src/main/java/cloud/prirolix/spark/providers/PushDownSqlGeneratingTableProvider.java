package cloud.prirolix.spark.providers;

import com.tellario.core.model.DBEngineType;

import java.util.Map;

/**
 * A table provider whose reads can run as SQL inside a database engine.
 */
public interface PushDownSqlGeneratingTableProvider {

    boolean canPushDown(DBEngineType dbEngineType);

    /**
     * What a push-down on the engine needs to know of this table.
     */
    Map<String, Object> getPushDownParams(DBEngineType dbEngineType);

    /**
     * The SQL that reads the table the options name.
     */
    String getSqlTableExpressions(Map<String, String> options);
}
