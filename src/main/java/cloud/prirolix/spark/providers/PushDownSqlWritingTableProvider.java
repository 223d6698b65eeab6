package cloud.prirolix.spark.providers;

import com.tellario.core.model.DBEngineType;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A table provider whose writes can run as SQL inside a database engine.
 */
public interface PushDownSqlWritingTableProvider {

    boolean canPushDownWrite(DBEngineType dbEngineType);

    /**
     * Writes into the table the options name the rows of parentFilterTableName, one of the common
     * table expressions in parentSqlTableExpressions, reporting to the agent's loggers.
     */
    void executePushDown(DBEngineType dbEngineType, Map<String, String> options, String parentSqlTableExpressions, String parentFilterTableName,
                         Map<String, Object> pushDownParams, Consumer<String> agentLogger, BiConsumer<String, Throwable> agentErrorLogger);
}
