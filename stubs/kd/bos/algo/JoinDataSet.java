// Stand-in for the host platform's join of two data sets: key pairs (on), the fields taken from each
// side (select, items may be "expr as alias"), run as one SQL join in the embedded H2 database.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final DataSet left;

    private final DataSet right;

    private final JoinType type;

    private final List<String[]> keys = new ArrayList<>();

    private JoinHint hint;

    private String[] leftFields = new String[0];

    private String[] rightFields = new String[0];

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet hint(JoinHint hint) {
        this.hint = hint;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        H2Engine.Table leftTable = left.table("l");
        H2Engine.Table rightTable = right.table("r");
        Map<String, String> leftColumns = leftTable.columnMap();
        Map<String, String> rightColumns = rightTable.columnMap();
        StringBuilder items = new StringBuilder();
        addItems(items, leftFields, left.getRowMeta(), leftColumns, "L");
        addItems(items, rightFields, right.getRowMeta(), rightColumns, "R");
        String select = "SELECT " + items + " FROM ";
        String on = condition("L", leftColumns, "R", rightColumns);
        String sql;
        switch (type) {
            case LEFT:
                sql = select + "\"l\" L LEFT JOIN \"r\" R ON " + on;
                break;
            case RIGHT:
                sql = select + "\"l\" L RIGHT JOIN \"r\" R ON " + on;
                break;
            case FULL:
                // the engine has no full join: the left join, then the right rows no left row matches
                sql = select + "\"l\" L LEFT JOIN \"r\" R ON " + on + " UNION ALL " + select
                        + "\"r\" R LEFT JOIN \"l\" L ON 1 = 0 WHERE NOT EXISTS (SELECT 1 FROM \"l\" L2 WHERE "
                        + condition("L2", leftColumns, "R", rightColumns) + ")";
                break;
            default:
                sql = select + "\"l\" L INNER JOIN \"r\" R ON " + on;
        }
        return H2Engine.query(sql, null, leftTable, rightTable);
    }

    private void addItems(StringBuilder items, String[] fields, RowMeta meta, Map<String, String> columns,
                          String alias) {
        for (String field : fields) {
            String item = H2Engine.rewrite(field, columns, alias);
            Field plain = meta.getField(field.trim());
            if (plain != null) {
                DataType dataType = plain.getDataType();
                boolean number = dataType == DataType.LongType || dataType == DataType.IntegerType
                        || dataType == DataType.BigDecimalType;
                if (hint != null && hint.isNullAsZero() && number) {
                    item = "COALESCE(" + item + ", 0)";
                }
                item = item + " AS " + H2Engine.quote(plain.getName());
            }
            items.append(items.length() == 0 ? "" : ", ").append(item);
        }
    }

    private String condition(String leftAlias, Map<String, String> leftColumns, String rightAlias,
                             Map<String, String> rightColumns) {
        if (keys.isEmpty()) {
            return "1 = 1";
        }
        StringBuilder condition = new StringBuilder();
        for (String[] key : keys) {
            condition.append(condition.length() == 0 ? "" : " AND ")
                    .append(leftAlias).append('.').append(H2Engine.quote(column(leftColumns, key[0]))).append(" = ")
                    .append(rightAlias).append('.').append(H2Engine.quote(column(rightColumns, key[1])));
        }
        return condition.toString();
    }

    private static String column(Map<String, String> columns, String field) {
        String column = columns.get(field.trim().toLowerCase());
        if (column == null) {
            throw new IllegalArgumentException("no field " + field + " to join on");
        }
        return column;
    }
}
