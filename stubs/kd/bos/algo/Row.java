// Stand-in for the host platform's data set row: the values of one row, read by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

public class Row {

    private final RowMeta meta;

    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        int index = meta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field + " in the data set");
        }
        return values[index];
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : (Long) DataType.LongType.convert(value);
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : (Integer) DataType.IntegerType.convert(value);
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : (BigDecimal) DataType.BigDecimalType.convert(value);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : (String) DataType.StringType.convert(value);
    }

    public Boolean getBoolean(String field) {
        Object value = get(field);
        return value == null ? null : (Boolean) DataType.BooleanType.convert(value);
    }

    public Date getDate(String field) {
        Object value = get(field);
        return value == null ? null : (Date) DataType.DateType.convert(value);
    }

    Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(meta.getFieldNames()) + "=" + Arrays.toString(values);
    }
}
