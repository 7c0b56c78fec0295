// Stand-in for the host platform's grouping of a data set: the group fields plus sums, each sum named
// as its field and kept in its field's type.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;

    private final String[] groupFields;

    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        H2Engine.Table table = source.table("t");
        Map<String, String> columns = table.columnMap();
        StringBuilder groups = new StringBuilder();
        for (String field : groupFields) {
            groups.append(groups.length() == 0 ? "" : ", ").append(H2Engine.rewrite(field, columns, null));
        }
        StringBuilder list = new StringBuilder(groups);
        for (String field : sums) {
            Field sumField = source.getRowMeta().getField(field);
            // A field missing from the layout sums as a decimal.
            DataType type = sumField == null ? DataType.BigDecimalType : sumField.getDataType();
            list.append(list.length() == 0 ? "" : ", ").append("CAST(SUM(")
                    .append(H2Engine.rewrite(field, columns, null)).append(") AS ").append(type.sqlType())
                    .append(") AS ").append(H2Engine.quote(field));
        }
        // Without group fields there is no GROUP BY, so the result is one row of totals over all
        // rows.
        return H2Engine.query("SELECT " + list + " FROM \"t\"" + (groups.length() == 0 ? "" : " GROUP BY " + groups),
                null, table);
    }
}
