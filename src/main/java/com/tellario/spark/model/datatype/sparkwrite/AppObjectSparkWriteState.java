package com.tellario.spark.model.datatype.sparkwrite;

import com.tellario.core.model.Entity;
import com.tellario.util.StringUtils;

/**
 * Records the state of a Spark write; the entity id is the struct type id.
 */
public class AppObjectSparkWriteState extends Entity {

    /**
     * The write state.
     */
    private AppObjectWriteStateEnum writeState;

    /**
     * The num partitions.
     */
    private int numPartitions;

    /**
     * The query id.
     */
    private String queryId;

    /**
     * Struct being written
     */
    private long structBeingWritten;

    /**
     * Comma separated column list being written
     */
    private String commaSeparatedColumnListBeingWritten;

    private String agiSchemaName;

    private String structName;

    public AppObjectSparkWriteState() {
    }

    /**
     * Instantiates a new App object spark write state.
     *
     * @param structTypeId                                             the struct type id
     * @param writeState                                               the write state
     * @param numPartitions                                            the num partitions
     * @param queryId                                                  the query id
     * @param structBeingWritten
     * @param commaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName
     */
    public AppObjectSparkWriteState(Long structTypeId, AppObjectWriteStateEnum writeState, int numPartitions, String queryId, long structBeingWritten, String commaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName) {
        super(structTypeId);
        this.writeState = writeState;
        this.numPartitions = numPartitions;
        this.queryId = queryId;
        this.structBeingWritten = structBeingWritten;
        // The combined string fills the column list, schema and struct name; the setter defines
        // what it accepts.
        this.setCommaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName(commaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName);
    }

    public AppObjectSparkWriteState(Long structTypeId, AppObjectWriteStateEnum writeState, int numPartitions, String queryId, long structBeingWritten,
                                    String commaSeparatedColumnListBeingWritten, String agiSchemaName, String structName
    ) {
        // Passing null makes the setter a no-op, so the three parts below are set directly without
        // parsing.
        this(structTypeId, writeState, numPartitions, queryId, structBeingWritten, null);
        this.commaSeparatedColumnListBeingWritten = commaSeparatedColumnListBeingWritten;
        this.agiSchemaName = agiSchemaName;
        this.structName = structName;
    }

    /**
     * Gets write state.
     *
     * @return the write state
     */
    public AppObjectWriteStateEnum getWriteState() {
        return writeState;
    }

    /**
     * Sets write state.
     *
     * @param writeState the write state
     */
    public void setWriteState(AppObjectWriteStateEnum writeState) {
        this.writeState = writeState;
    }

    /**
     * Get write state value
     */
    public int getWriteStateValue() {
        return getWriteState().getValue();
    }

    /**
     * Set write state enum from its value
     *
     * @param writeState the write state
     */
    public void setWriteStateValue(int writeState) {
        this.setWriteState(AppObjectWriteStateEnum.valueOf(writeState));
    }

    /**
     * Gets num partitions.
     *
     * @return the num partitions
     */
    public int getNumPartitions() {
        return numPartitions;
    }

    /**
     * Sets num partitions.
     *
     * @param numPartitions the num partitions
     */
    public void setNumPartitions(int numPartitions) {
        this.numPartitions = numPartitions;
    }

    /**
     * Gets query id.
     *
     * @return the query id
     */
    public String getQueryId() {
        return queryId;
    }

    /**
     * Sets query id.
     *
     * @param queryId the query id
     */
    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public String getCommaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName() {
        // Inverse of the setter, e.g. "a,b|schema|struct". A null part is joined as the text
        // "null", which then parses back as that string.
        return String.join(AppObjectDataSourceVO.CSV_DELIMITER, this.getCommaSeparatedColumnListBeingWritten(), this.getAgiSchemaName(), this.getStructName());
    }

    public void setCommaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName(String commaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName) {
        // Blank values and values without "|" are ignored, and the three fields keep their
        // previous values.
        if (!StringUtils.isBlank(commaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName) && commaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName.contains(AppObjectDataSourceVO.CSV_DELIMITER)) {
            // "|" is regex alternation, so it needs the backslash. Trailing empty parts are
            // dropped, so "a,b|schema|" yields two parts.
            var splitString = commaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName.split("\\" + AppObjectDataSourceVO.CSV_DELIMITER);
            // Exactly three parts are required. Any other count stores the whole text as the
            // column list and leaves schema and struct name unchanged, so a "|" inside a column
            // name breaks the round trip.
            if (splitString.length == 3) {
                this.commaSeparatedColumnListBeingWritten = splitString[0];
                this.agiSchemaName = splitString[1];
                this.structName = splitString[2];
            } else {
                this.commaSeparatedColumnListBeingWritten = commaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName;
            }
        }
    }

    public String getCommaSeparatedColumnListBeingWritten() {
        return commaSeparatedColumnListBeingWritten;
    }

    public void setCommaSeparatedColumnListBeingWritten(String commaSeparatedColumnListBeingWritten) {
        this.commaSeparatedColumnListBeingWritten = commaSeparatedColumnListBeingWritten;
    }

    public long getStructBeingWritten() {
        return structBeingWritten;
    }

    public void setStructBeingWritten(long structBeingWritten) {
        this.structBeingWritten = structBeingWritten;
    }

    public String getAgiSchemaName() {
        return agiSchemaName;
    }

    public void setAgiSchemaName(String agiSchemaName) {
        this.agiSchemaName = agiSchemaName;
    }

    public String getStructName() {
        return structName;
    }

    public void setStructName(String structName) {
        this.structName = structName;
    }
}
