package cloud.prirolix.spark.providers;

import java.util.Map;

import org.apache.spark.sql.util.CaseInsensitiveStringMap;

/**
 * A table provider that may adjust its options and list the objects it offers.
 */
public interface CustomTableProvider {

    CaseInsensitiveStringMap modifyOptions(Map<String, String> options);

    Object listObjects(Map<String, String> options);
}
