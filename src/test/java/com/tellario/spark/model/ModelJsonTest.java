/*
 * Round-trips model objects through SerDeHelper JSON and checks what survives. The checks cover
 * structs with their field data types, enums written as int values, offset date-times written as
 * ISO text, option parsing in AppObjectDataSourceVO, and the pipe-separated string in
 * AppObjectSparkWriteState.
 */
package com.tellario.spark.model;

import static com.tellario.spark.model.ModelFixtures.customer;
import static com.tellario.spark.model.ModelFixtures.orders;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellario.core.model.SerDeHelper;
import com.tellario.core.model.ValidationException;
import com.tellario.spark.model.datatype.persisted.Batch;
import com.tellario.spark.model.datatype.persisted.DataTypeDTO;
import com.tellario.spark.model.datatype.persisted.DataTypeEnum;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectDataSourceVO;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectSparkWriteState;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectWriteStateEnum;
import com.tellario.spark.model.expression.ExpressionPersisted;
import com.tellario.spark.model.expression.NodeType;
import com.tellario.spark.model.git.GitRepo;
import com.tellario.spark.model.git.GitRepoType;

import java.time.OffsetDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ModelJsonTest {

    @Test
    void structsTravelAsJsonWithTheirFieldsDataTypes() {
        // Built on customer, so the lookup field carries a nested struct through the JSON.
        StructTypePersisted orders = orders(customer());
        StructTypePersisted copy = SerDeHelper.readValue(SerDeHelper.writeValueAsString(orders), StructTypePersisted.class);
        // The copy is judged by values computed from its fields, the projection list and the
        // importable field names, which must match those of the original.
        assertEquals(orders.getAllFieldsPostgresSQLProjectionsWithFieldCastToDataTypeWithStagingTableAliasPrefixed(),
                copy.getAllFieldsPostgresSQLProjectionsWithFieldCastToDataTypeWithStagingTableAliasPrefixed());
        assertEquals(orders.getImportableFieldNames(), copy.getImportableFieldNames());

        String dtoJson = SerDeHelper.writeValueAsString(new DataTypeDTO(orders));
        // The data type enum is written as its int value, 101 for this struct, and reads back as
        // STRUCT.
        assertTrue(dtoJson.contains("\"dataTypeEnumValue\":101"), dtoJson);
        assertEquals(DataTypeEnum.STRUCT, SerDeHelper.readValue(dtoJson, DataTypeDTO.class).getDataTypeEnum());
        // A null displayContextId comes back as null after the round trip.
        orders.setDisplayContextId(null);
        assertNull(SerDeHelper.readValue(SerDeHelper.writeValueAsString(new DataTypeDTO(orders)), DataTypeDTO.class).getDisplayContextId());
    }

    @Test
    void enumsTravelAsTheirIntValuesAndTimesAsIsoText() {
        // The type is given as int 2. The JSON holds that int under gitRepoTypeValue rather than
        // the constant's name, and reading it back gives the matching enum.
        String gitRepoJson = SerDeHelper.writeValueAsString(new GitRepo(1L, "r1", "PAT", "APP", 2, "ws", "abc", "v1"));
        assertTrue(gitRepoJson.contains("\"gitRepoTypeValue\":2") && !gitRepoJson.contains("GITHUB"), gitRepoJson);
        assertEquals(GitRepoType.GITHUB, SerDeHelper.readValue(gitRepoJson, GitRepo.class).getGitRepoType());

        // Node type and constant type are passed as int values. The copy exposes them as
        // NodeType.CONSTANT and DataTypeEnum.LONG, and a null parameter type stays null.
        ExpressionPersisted expression = new ExpressionPersisted(1L, NodeType.CONSTANT.getValue(), null, null, null, null, null, null, null,
                "5", DataTypeEnum.LONG.getValue(), null, 0, null, null, null, null, null, 9L);
        ExpressionPersisted expressionCopy = SerDeHelper.readValue(SerDeHelper.writeValueAsString(expression), ExpressionPersisted.class);
        assertEquals(NodeType.CONSTANT, expressionCopy.getNodeType());
        assertEquals(DataTypeEnum.LONG, expressionCopy.getConstantAtomicTypeEnum());
        assertNull(expressionCopy.getParameterDataTypeEnum());

        OffsetDateTime createdOn = OffsetDateTime.parse("2026-12-15T10:15:30+01:00");
        String batchJson = SerDeHelper.writeValueAsString(new Batch(1L, true, 20L, "op1", 3L, createdOn, Batch.BatchType.JOB));
        // The text keeps the +01:00 offset it was written with.
        assertTrue(batchJson.contains("\"2026-12-15T10:15:30+01:00\""), batchJson);
        // Comparing instants makes the check hold whatever offset the read value carries.
        assertEquals(createdOn.toInstant(), SerDeHelper.readValue(batchJson, Batch.class).getBatchCreatedOn().toInstant());
    }

    @Test
    void dataSourceOptionsNeedAStructTypeIdAndReadTheMode() {
        // An empty map and a blank struct type id both fail, each with the same first error code.
        for (Map<String, String> options : new Map[]{Map.of(), Map.of(AppObjectDataSourceVO.STRUCT_TYPE_ID_KEY, " ")}) {
            ValidationException exception = assertThrows(ValidationException.class, () -> new AppObjectDataSourceVO(options));
            assertEquals(4006L, exception.getErrors().getErrors().get(0).getErrorCode());
        }
        // " 42 " is trimmed to 42, "WRITE" selects the write mode, and metric is kept as given.
        AppObjectDataSourceVO write = new AppObjectDataSourceVO(Map.of(AppObjectDataSourceVO.STRUCT_TYPE_ID_KEY, " 42 ", "readWriteMode", "WRITE", "metric", "m"));
        assertEquals(42L, write.getStructTypeId());
        assertEquals(AppObjectDataSourceVO.AppObjectReadWriteMode.WRITE, write.getAppObjectReadWriteMode());
        assertEquals("m", write.getMetric());
        // "append" is not a mode name, and it yields READ.
        assertEquals(AppObjectDataSourceVO.AppObjectReadWriteMode.READ,
                new AppObjectDataSourceVO(Map.of(AppObjectDataSourceVO.STRUCT_TYPE_ID_KEY, "42", "readWriteMode", "append")).getAppObjectReadWriteMode());
        // The mode survives the JSON round trip as WRITE.
        assertEquals(AppObjectDataSourceVO.AppObjectReadWriteMode.WRITE,
                SerDeHelper.readValue(SerDeHelper.writeValueAsString(write), AppObjectDataSourceVO.class).getAppObjectReadWriteMode());
    }

    @Test
    void writeStateSplitsItsCombinedStringOnlyIntoThreeParts() {
        // The combined string splits on pipes into the column list "a,b", the schema name "agi"
        // and the struct name "orders". The commas stay inside the column list.
        AppObjectSparkWriteState state = new AppObjectSparkWriteState(20L, AppObjectWriteStateEnum.STARTED, 2, "q1", 20L, "a,b|agi|orders");
        assertEquals("a,b", state.getCommaSeparatedColumnListBeingWritten());
        assertEquals("agi", state.getAgiSchemaName());
        assertEquals("orders", state.getStructName());

        // The copy keeps both the combined string and the write state.
        AppObjectSparkWriteState copy = SerDeHelper.readValue(SerDeHelper.writeValueAsString(state), AppObjectSparkWriteState.class);
        assertEquals("a,b|agi|orders", copy.getCommaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName());
        assertEquals(AppObjectWriteStateEnum.STARTED, copy.getWriteState());

        // With only two parts, the column list getter returns the whole string "c|agi2", and the
        // schema name keeps its earlier value "agi".
        state.setCommaSeparatedColumnListWithPipeSeparateAgSchemaNameAndStructName("c|agi2");
        assertEquals("c|agi2", state.getCommaSeparatedColumnListBeingWritten());
        assertEquals("agi", state.getAgiSchemaName());
    }
}
