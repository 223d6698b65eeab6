package cloud.prirolix.spark.schema;

import com.tellario.spark.model.datatype.persisted.StructFieldPersisted;
import com.tellario.spark.model.datatype.persisted.StructTypePersisted;
import com.tellario.spark.model.datatype.sparkwrite.AppObjectDataSourceVO;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * The Spark schema of a struct type. A read has the struct's fields in id order, without the audit
 * fields that the platform's projections leave out; a write has the columns the platform stages,
 * an external id column for each lookup included.
 */
public class SparkStructType {

    private static final Map<String, DataType> SPARK_TYPE_BY_PG_DATA_TYPE = Map.of(
            "text", DataTypes.StringType,
            "bigint", DataTypes.LongType,
            "boolean", DataTypes.BooleanType,
            "timestamp with time zone", DataTypes.TimestampType);

    private final StructTypePersisted structTypePersisted;
    private final AppObjectDataSourceVO.AppObjectReadWriteMode appObjectReadWriteMode;

    public SparkStructType(StructTypePersisted structTypePersisted, AppObjectDataSourceVO.AppObjectReadWriteMode appObjectReadWriteMode) {
        this.structTypePersisted = structTypePersisted;
        this.appObjectReadWriteMode = appObjectReadWriteMode;
    }

    public StructType toDataType() {
        List<StructFieldPersisted> fields = appObjectReadWriteMode == AppObjectDataSourceVO.AppObjectReadWriteMode.WRITE
                ? structTypePersisted.getImportableFields()
                : structTypePersisted.getSortedFields().stream().filter(field -> !field.isAuditField()).collect(Collectors.toList());
        return new StructType(fields.stream()
                .map(field -> new StructField(field.getColumnNameForStaging(), getSparkDataType(field), field.isNullable(), Metadata.empty()))
                .toArray(StructField[]::new));
    }

    /**
     * A cloned lookup holds the referenced struct's external id, so it takes that field's type.
     */
    private static DataType getSparkDataType(StructFieldPersisted field) {
        String pgDataType = field.isClonedLookup()
                ? field.getDataTypeAsLookUp().getReferencedStructType().getExternalIDField().getPgDataType()
                : field.getPgDataType();
        return SPARK_TYPE_BY_PG_DATA_TYPE.get(pgDataType);
    }
}
