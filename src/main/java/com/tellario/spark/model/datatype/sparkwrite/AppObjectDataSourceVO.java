/*
 * Holds the options for one app-object data source: a struct type id, a read/write mode, rule
 * labels, a metric string and a filter tag name, along with shared option key names and CSV
 * formatting constants. The map constructor checks and parses a string option map, and both
 * constructors then pass through init, so all five fields are assigned in one place. The nested
 * mode enum resolves either a lowercase string or an integer to a constant and falls back to READ
 * for anything unknown. Jackson ignores the enum accessors, so the integer value getter and setter
 * carry the mode instead.
 */
package com.tellario.spark.model.datatype.sparkwrite;

import com.tellario.core.model.ErrorCodes;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Spark Table Property class
 */
public class AppObjectDataSourceVO implements Serializable {

    public static final String APP_OBJECT_INSERT_TO_STAGING_PARENT_FILTER_NAME_PLACEHOLDER = "###table_name_placeholder###";

    // DataSource specific variables
    public static final String STRUCT_TYPE_ID_KEY = "structTypeId";
    public static final String STRUCT_TYPE_NAME_KEY = "objectName";

    public static final String APPLICATION_DATA_TYPE_ID_KEY = "applicationDataTypeId";

    public static final String APPLICATION_DATA_TYPE_NAME_KEY = "appName";
    public static final String APP_GROUP_KEY = "rootDAGContextId";
    public static final String APP_GROUP_NAME_KEY = "appGroupName";

    /**
     * The map constructor copies the values under these keys and the metric key as they are, so
     * each is null when its key is absent.
     */
    public static final String APPLICABLE_RULES = "rulelabels";
    public static final String FILTER_TAG_NAME = "filterTagName";


    public static final String APPLICABLE_METRICS = "metric";

    public static final byte EOF = 0;

    /**
     * The write state joins the column list, schema name and struct name with this pipe; because a
     * pipe is a regex metacharacter, code that splits on it must escape it, as that class does
     * with a leading backslash.
     */
    public static final String CSV_DELIMITER = "|";
    public static final String CSV_DELIMITER_COMMA = ",";
    public static final String CSV_QUOTE_CHARACTER = "\"";
    public static final String CSV_ESCAPE_CHARACTER = "\\";
    public static final String CSV_NULL_STRING = "null_string";
    public static final String CSV_LINE_SEPARATOR = "\n";
    public static final String CSV_ENCODING = "UTF-8";

    public String getFilterTagName() {
        return filterTagName;
    }

    public void setFilterTagName(String filterTagName) {
        this.filterTagName = filterTagName;
    }

    public String getMetric() {
        return metric;
    }

    public String getRuleLabels() {
        return ruleLabels;
    }

    public void setRuleLabels(String ruleLabels) {
        this.ruleLabels = ruleLabels;
    }

    public void setMetric(String metricLabels) {
        this.metric = metricLabels;
    }
    // App Object Properties


    private Long structTypeId;
    private String ruleLabels;

    // metric

    private String metric;
    private String filterTagName;
    private AppObjectReadWriteMode appObjectReadWriteMode;

    public AppObjectDataSourceVO() {
    }

    /**
     * Instantiates a new App object table property.
     *
     * @param dataSourceOptions the data source options
     */
    public AppObjectDataSourceVO(Map<String, String> dataSourceOptions) {
        // A missing key and a blank or whitespace-only value both raise error 4006; a value that
        // is present but not numeric passes this check and makes Long.valueOf throw
        // NumberFormatException.
        if (!dataSourceOptions.containsKey(STRUCT_TYPE_ID_KEY) || dataSourceOptions.get(STRUCT_TYPE_ID_KEY).isBlank()) {
            throw ErrorCodes.prepareException(4006L);
        } else {
            var structTypeIdString = dataSourceOptions.get(STRUCT_TYPE_ID_KEY);
            var applicableRules = dataSourceOptions.get(APPLICABLE_RULES);
            var applicableMetrics = dataSourceOptions.get(APPLICABLE_METRICS);
            var filterTagName = dataSourceOptions.get(FILTER_TAG_NAME);
            // If the key is absent, the mode is "read". Any unrecognised value, such as "append",
            // also resolves to READ. Matching lowercases the input first, so "WRITE" gives WRITE.
            var readWriteModeString = dataSourceOptions.getOrDefault("readWriteMode", AppObjectReadWriteMode.READ.getStringValue());
            // Trimming lets a padded id such as " 42 " parse as 42.
            init(Long.valueOf(structTypeIdString.trim()), AppObjectReadWriteMode.valueOfMode(readWriteModeString), applicableRules, applicableMetrics, filterTagName);
        }
    }

    public AppObjectDataSourceVO(Long structTypeId, AppObjectReadWriteMode appObjectReadWriteMode, String rules,
                                 String metrics, String filterTagName) {
        init(structTypeId, appObjectReadWriteMode, rules, metrics, filterTagName);
    }

    /**
     * Both constructors assign every field here. The no-arg constructor skips it and leaves all
     * fields null until their setters are called.
     */
    private void init(Long structTypeId, AppObjectReadWriteMode appObjectReadWriteMode, String rules, String metrics,
                      String filterTagName) {
        this.structTypeId = structTypeId;
        this.appObjectReadWriteMode = appObjectReadWriteMode;
        this.ruleLabels = rules;
        this.metric = metrics;
        this.filterTagName = filterTagName;
    }

    /**
     * Gets struct type id.
     *
     * @return the struct type id
     */
    public Long getStructTypeId() {
        return structTypeId;
    }

    /**
     * Sets struct type id.
     *
     * @param structTypeId the struct type id
     */
    public void setStructTypeId(Long structTypeId) {
        this.structTypeId = structTypeId;
    }


    @JsonIgnore
    public AppObjectReadWriteMode getAppObjectReadWriteMode() {
        return appObjectReadWriteMode;
    }

    @JsonIgnore
    public void setAppObjectReadWriteMode(AppObjectReadWriteMode appObjectReadWriteMode) {
        this.appObjectReadWriteMode = appObjectReadWriteMode;
    }

    /**
     * Returns 1 for READ and 2 for WRITE. The mode must be set first: after the no-arg constructor
     * alone it is null and this call throws NullPointerException.
     */
    public int getAppObjectReadWriteModeValue() {
        return this.appObjectReadWriteMode.getIntValue();
    }

    /**
     * Integers with no matching constant, such as 0 or 3, are stored as READ rather than rejected.
     */
    public void setAppObjectReadWriteModeValue(int appObjectReadWriteMode) {
        this.setAppObjectReadWriteMode(AppObjectReadWriteMode.valueOf(appObjectReadWriteMode));
    }

    public enum AppObjectReadWriteMode {

        READ(1, "read"),
        WRITE(2, "write");

        final String stringValue;

        final int intValue;

        private static final Map<String, AppObjectReadWriteMode> stringValueMap = new HashMap<>();

        private static final Map<Integer, AppObjectReadWriteMode> intValueMap = new HashMap<>();

        public String getStringValue() {
            return stringValue;
        }

        public int getIntValue() {
            return intValue;
        }


        static {
            // The constants exist before this block runs, so both lookup maps end up holding every
            // constant, keyed by its string and by its integer.
            for (var appObjectReadWriteMode : AppObjectReadWriteMode.values()) {
                stringValueMap.put(appObjectReadWriteMode.stringValue, appObjectReadWriteMode);
            }

            for (var appObjectReadWriteMode : AppObjectReadWriteMode.values()) {
                intValueMap.put(appObjectReadWriteMode.intValue, appObjectReadWriteMode);
            }
        }

        AppObjectReadWriteMode(int intValue, String stringValue) {
            this.intValue = intValue;
            this.stringValue = stringValue;
        }

        /**
         * The input is lowercased before lookup, so a null argument throws NullPointerException
         * rather than defaulting.
         */
        public static AppObjectReadWriteMode valueOfMode(String stringValue) {
            return stringValueMap.getOrDefault(stringValue.toLowerCase(), AppObjectReadWriteMode.READ);
        }

        /**
         * This overloads the enum's built-in valueOf(String) by taking an integer, and it returns
         * READ instead of throwing on an unknown value.
         */
        public static AppObjectReadWriteMode valueOf(int value) {
            return intValueMap.getOrDefault(value, AppObjectReadWriteMode.READ);
        }
    }

}
