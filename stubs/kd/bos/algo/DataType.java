// Stand-in for the host platform's data set column types: each type names the column type it is kept
// under in the embedded SQL engine (H2) and converts values to its Java class.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class DataType {

    public static final DataType LongType = new DataType("Long", "BIGINT");

    public static final DataType IntegerType = new DataType("Integer", "INTEGER");

    public static final DataType BigDecimalType = new DataType("BigDecimal", "DECFLOAT");

    public static final DataType StringType = new DataType("String", "VARCHAR");

    public static final DataType BooleanType = new DataType("Boolean", "BOOLEAN");

    public static final DataType DateType = new DataType("Date", "TIMESTAMP");

    private final String name;

    private final String sqlType;

    private DataType(String name, String sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    /** The column type in the SQL engine. */
    String sqlType() {
        return sqlType;
    }

    /** The value as this type's Java class; null stays null. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (this == LongType) {
            return DynamicObject.toLong(value);
        } else if (this == IntegerType) {
            return (int) DynamicObject.toLong(value);
        } else if (this == BigDecimalType) {
            BigDecimal decimal = DynamicObject.toDecimal(value);
            // the engine keeps decimals without trailing zeros: 10 comes back as 1E+1
            return decimal.scale() < 0 ? decimal.setScale(0) : decimal;
        } else if (this == BooleanType) {
            if (value instanceof Boolean) {
                return value;
            }
            // Any other text gives false: "1" or "TRUE" is true, while "yes" or "0" is false.
            return value instanceof Number ? ((Number) value).intValue() != 0
                    : "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
        } else if (this == DateType) {
            Date date = DynamicObject.toDate(value);
            return date == null ? null : new Date(date.getTime());
        }
        // String is the fallback: a BigDecimal is written in plain notation, so 1E+1 becomes "10",
        // and anything else goes through its toString.
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    /** The type of a Java class, or null when it has none. */
    static DataType of(Class<?> javaClass) {
        if (javaClass == null) {
            return null;
        } else if (javaClass == Long.class || javaClass == DynamicObject.class) {
            return LongType;
        } else if (javaClass == Integer.class || javaClass == Short.class || javaClass == Byte.class) {
            return IntegerType;
        } else if (BigDecimal.class.isAssignableFrom(javaClass) || javaClass == Double.class
                || javaClass == Float.class) {
            return BigDecimalType;
        } else if (javaClass == Boolean.class) {
            return BooleanType;
        } else if (Date.class.isAssignableFrom(javaClass)) {
            return DateType;
        } else if (javaClass == String.class) {
            return StringType;
        }
        return null;
    }

    /** The type that holds values of both types: integers widen to Long, then BigDecimal; else String. */
    static DataType common(DataType a, DataType b) {
        if (a == null || a == b) {
            return b;
        } else if (b == null) {
            return a;
        }
        boolean aNumber = a == LongType || a == IntegerType || a == BigDecimalType;
        boolean bNumber = b == LongType || b == IntegerType || b == BigDecimalType;
        if (aNumber && bNumber) {
            // For example, Integer with Long gives Long, Long with BigDecimal gives BigDecimal,
            // and a number with a flag or a date gives String.
            return a == BigDecimalType || b == BigDecimalType ? BigDecimalType : LongType;
        }
        return StringType;
    }

    /** The type of a column read from the SQL engine. */
    static DataType ofSql(int jdbcType) {
        switch (jdbcType) {
            case java.sql.Types.BIGINT:
                return LongType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return IntegerType;
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DECIMAL:
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return BigDecimalType;
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return BooleanType;
            case java.sql.Types.DATE:
            case java.sql.Types.TIME:
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                return DateType;
            default:
                return StringType;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
