// Stand-in for the host platform's data set builder: collects rows (values in field order, converted
// to the field types; a number not given is kept as 0) and builds an in-memory data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta rowMeta;

    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object... values) {
        Field[] fields = rowMeta.getFields();
        Object[] row = new Object[fields.length];
        for (int i = 0; i < fields.length && i < values.length; i++) {
            DataType type = fields[i].getDataType();
            // the callers leave out ids that are not set (stock type, aux property) and then test
            // and join them as 0, as QueryInventoryHelper's "invtypeid = 0" lines
            row[i] = type.convert(values[i] == null && (type == DataType.LongType || type == DataType.IntegerType
                    || type == DataType.BigDecimalType) ? 0 : values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
