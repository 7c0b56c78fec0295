// Stand-in for the host platform's data set: a row layout and rows held in memory. Each operation
// (filter, select, sort, union, group, join) loads the rows into the embedded H2 database, which
// evaluates the code's expressions in one SQL statement, and reads the result into a new data set.
// Rows can be read again after they are iterated (the platform's data sets are read once).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DataSet implements Iterable<Row> {

    private final RowMeta rowMeta;

    private final List<Object[]> rows;

    private int cursor;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /**
     * The data set of query rows (plain records keyed by the query's field names, given with the field path
     * each one selects): each column typed by its values, or by the entity's field at its path when no row
     * has a value; unset numbers and flags read 0 and false.
     */
    public static DataSet of(Map<String, String> fields, DynamicObjectCollection rows) {
        List<String> names = new ArrayList<>(fields.keySet());
        DynamicObjectType rowType = rows.getDynamicObjectType();
        List<Class<?>> declared = new ArrayList<>(names.size());
        for (String name : names) {
            declared.add(declaredClass(rowType, name, fields.get(name)));
        }
        List<Object[]> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Object[] value = new Object[names.size()];
            for (int i = 0; i < value.length; i++) {
                value[i] = row.getRaw(names.get(i));
            }
            values.add(value);
        }
        H2Engine.Table table = H2Engine.Table.ofStored("t", names, declared, values);
        return new DataSet(table.getRowMeta(), table.getRows());
    }

    /** The class of a query field: as its rows were typed, else the entity's field at its path. */
    private static Class<?> declaredClass(DynamicObjectType rowType, String name, String path) {
        if (rowType == null) {
            return null;
        }
        IDataEntityProperty property = rowType.getProperty(name);
        if (property != null && property.getPropertyType() != Object.class) {
            return property.getPropertyType();
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(rowType.getName());
        String[] segments = path.toLowerCase().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            // An id segment anywhere in the path, such as customer.id or org_id, types the column
            // Long without looking further.
            if ("id".equals(segments[i]) || segments[i].endsWith("_id")) {
                return Long.class;
            }
            IDataEntityProperty found = type.getProperty(segments[i]);
            if (found == null && type instanceof MainEntityType) {
                found = ((MainEntityType) type).getAllFields().get(segments[i]);
            }
            if (!(found instanceof DynamicProperty)) {
                return null;
            }
            DynamicProperty step = (DynamicProperty) found;
            if (i == segments.length - 1) {
                return step.isEntry() ? null : step.getPropertyType();
            } else if (step.isEntry()) {
                type = step.getItemType();
            } else if (step.isReference()) {
                type = EntityMetadataCache.getDataEntityType(step.getRefEntity());
            } else {
                return null;
            }
        }
        return null;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> values = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return values.hasNext();
            }

            @Override
            public Row next() {
                return new Row(rowMeta, values.next());
            }
        };
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Closing only ends the cursor; the rows stay in memory, and iterator() and the operations
     * still read all of them.
     */
    public void close() {
        cursor = rows.size();
    }

    /**
     * The copy shares this row list but has its own cursor at the first row.
     */
    public DataSet copy() {
        return new DataSet(rowMeta, rows);
    }

    /** The rows for which the expression (in SQL, with field names) holds. */
    public DataSet filter(String expression) {
        H2Engine.Table table = table("t");
        return H2Engine.query("SELECT " + table.columnList() + " FROM \"t\" WHERE "
                + H2Engine.rewrite(expression, table.columnMap(), null), rowMeta, table);
    }

    /** A select list in one text: "a, Cast(b as Long) b, c as d". */
    public DataSet select(String fields) {
        return select(H2Engine.split(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        H2Engine.Table table = table("t");
        Map<String, String> columns = table.columnMap();
        StringBuilder list = new StringBuilder();
        for (String field : fields) {
            list.append(list.length() == 0 ? "" : ", ").append(H2Engine.rewrite(field, columns, null));
        }
        // No layout is passed, so the result's field names and types come from the column labels
        // and types the engine reports.
        return H2Engine.query("SELECT " + list + " FROM \"t\"", null, table);
    }

    /** Sorted by the items ("f", "f asc", "f desc") in turn. */
    public DataSet orderBy(String[] fields) {
        if (fields == null || fields.length == 0) {
            return copy();
        }
        H2Engine.Table table = table("t");
        Map<String, String> columns = table.columnMap();
        StringBuilder order = new StringBuilder();
        for (String field : fields) {
            order.append(order.length() == 0 ? "" : ", ").append(H2Engine.rewrite(field, columns, null));
        }
        return H2Engine.query("SELECT " + table.columnList() + " FROM \"t\" ORDER BY " + order, rowMeta, table);
    }

    /** These rows, then the other's (every row kept), under this layout. */
    public DataSet union(DataSet other) {
        H2Engine.Table first = table("a");
        H2Engine.Table second = other.table("b");
        return H2Engine.query("SELECT " + first.columnList() + " FROM \"a\" UNION ALL SELECT "
                + second.columnList() + " FROM \"b\"", rowMeta, first, second);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }

    public JoinDataSet rightJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.RIGHT);
    }

    public JoinDataSet fullJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.FULL);
    }

    /** The rows as plain records keyed by the field names. */
    public DynamicObjectCollection toDynamicObjectCollection() {
        DynamicObjectType type = new DynamicObjectType("dataset");
        Field[] fields = rowMeta.getFields();
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] values : rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                row.set(fields[i].getName(), values[i]);
            }
            result.add(row);
        }
        return result;
    }

    /** These rows as a table of the engine. */
    H2Engine.Table table(String name) {
        return new H2Engine.Table(name, rowMeta, rows);
    }

    @Override
    public String toString() {
        return "DataSet" + java.util.Arrays.toString(rowMeta.getFieldNames()) + " x " + rows.size();
    }
}
