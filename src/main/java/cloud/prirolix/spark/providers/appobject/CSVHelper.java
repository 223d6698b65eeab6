/*
 * Builds the fixed CSV parser options used with Spark's CSVOptions, converting a Java map into the
 * immutable Scala map that constructor expects.
 */
package cloud.prirolix.spark.providers.appobject;

import java.util.HashMap;
import java.util.TimeZone;

import org.apache.spark.sql.catalyst.csv.CSVOptions;

import scala.Predef;
import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.immutable.Map;

public class CSVHelper {
    /**
     * Settings: pipe separator, backslash escape, double-quote quoting, the text null_string read
     * as null, newline line separator, UTF-8, and records that may span lines. Column pruning is
     * off and the JVM default time zone is used.
     */
    public static CSVOptions getCsvOptions() {
        HashMap<String, String> csvOptionsMap = new HashMap<>();
        csvOptionsMap.put("sep", "|");
        csvOptionsMap.put("escape", "\\");
        csvOptionsMap.put("nullValue", "null_string");
        csvOptionsMap.put("quote", "\"");
        csvOptionsMap.put("lineSep", "\n");
        csvOptionsMap.put("encoding", "UTF-8");
        csvOptionsMap.put("multiLine", "true");
        Map<String, String> csvOptionsMapScala = CSVHelper.toScalaMap(csvOptionsMap);
        boolean colPruning = false;
        return new CSVOptions(csvOptionsMapScala, colPruning, TimeZone.getDefault().getID());
    }

    /**
     * Wraps the Java map as a Scala map and copies it into an immutable Scala Map; conforms
     * supplies the evidence that each entry is a key/value pair.
     */
    public static  <A, B> Map<A,B> toScalaMap(HashMap<A,B> m) {
        return JavaConverters.mapAsScalaMapConverter(m).asScala().toMap(
                Predef.<Tuple2<A, B>>conforms()
        );
    }
}
