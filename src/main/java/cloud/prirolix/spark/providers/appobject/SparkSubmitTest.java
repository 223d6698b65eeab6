/*
 * Command-line driver that reads one application object by name through AppObjectTableProvider on
 * a local Spark session and prints up to 20 rows.
 */
package cloud.prirolix.spark.providers.appobject;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class SparkSubmitTest {
    public static void main(String[] args) {
        String applicationName = null;
        String appGroupName = null;
        String objectName = null;
        // Arguments are key/value pairs, e.g. "appGroupName G applicationName A objectName O".
        // Unknown tokens are skipped, and a known key given as the last argument throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "applicationName":
                    applicationName = args[i + 1];
                    break;
                case "appGroupName":
                    appGroupName = args[i + 1];
                    break;
                case "objectName":
                    objectName = args[i + 1];
                    break;
                default:
                    break;
            }
        }

        // local[*] runs Spark in this JVM, using one worker thread per available core.
        SparkSession sparkSession = SparkSession.builder()
                .master("local[*]")
                .getOrCreate();
        // Passes only names, so the provider resolves the ids itself; the applicationName argument
        // is sent as the appName option.
        Dataset<Row> rowDataset = sparkSession.read()
                .format("cloud.prirolix.spark.providers.appobject.AppObjectTableProvider")
                .option("appName", applicationName)
                .option("appGroupName", appGroupName)
                .option("objectName", objectName)
                .load();

        rowDataset.show(20);
    }
}
