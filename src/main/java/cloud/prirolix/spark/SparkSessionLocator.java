package cloud.prirolix.spark;

import com.tellario.aws.configuration.ConfigurationManager;

import org.apache.spark.sql.SparkSession;

/**
 * The Spark session of the current thread: each message gets its own session of the agent's one
 * Spark context, so its temporary views and settings stay its own.
 */
public class SparkSessionLocator {

    public static SparkSession createOrGetCurrentSparkSession() {
        if (SparkSession.getActiveSession().isDefined()) {
            return SparkSession.getActiveSession().get();
        }
        SparkSession sparkSession = SparkSession.builder()
                .master(ConfigurationManager.getAppConfig().getString("cittaAgent.spark.master"))
                .getOrCreate()
                .newSession();
        SparkSession.setActiveSession(sparkSession);
        return sparkSession;
    }

    public static void clearCurrentSession() {
        SparkSession.clearActiveSession();
    }
}
