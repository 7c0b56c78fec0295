// Stand-in for the host platform's SQL access: runs the code's UPDATE statements on the in-memory store.
// The table named is the level of an entity kept in it (bill, entry or sub-entry, from the metadata
// file); its rows across all stored records are loaded into the embedded H2 database (columns fid /
// fentryid / fdetailid, then "f" + each field), H2 runs the statement, and changed values go back into
// the stored records.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.H2Engine;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.DataStore;

public class DB {

    private static final Pattern UPDATE = Pattern.compile("(?is)^\\s*update\\s+(\\S+)\\s+set\\s+(.+?)(\\s+where\\s+.+)?$");

    private static final Pattern SET_COLUMN = Pattern.compile("(?:^|,)\\s*(\\w+)\\s*=");

    /** the id columns of a bill's table, an entry's and a sub-entry's */
    private static final String[] KEYS = {"fid", "fentryid", "fdetailid"};

    private DB() {
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, Collections.singletonList(params))[0];
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(sql, params);
    }

    private static synchronized int[] run(String sql, List<Object[]> params) {
        Matcher statement = UPDATE.matcher(sql.trim());
        if (!statement.matches()) {
            throw new UnsupportedOperationException("only UPDATE statements are run on the store: " + sql);
        }
        String tableName = statement.group(1).toLowerCase();
        EntityType level = EntityMetadataCache.getTypeByTable(tableName);
        if (level == null && tableName.startsWith("t_")) {
            // the table an entity without declared tables is kept in (EntityType.getAlias)
            level = EntityMetadataCache.getDataEntityType(tableName.substring(2));
        }
        if (level == null) {
            throw new IllegalStateException("no entity is kept in table " + tableName);
        }
        List<String> entries = new ArrayList<>();
        DynamicObjectType root = level;
        while (root.getParent() != null) {
            entries.add(0, root.getName());
            root = root.getParent();
        }
        if (entries.size() >= KEYS.length) {
            throw new UnsupportedOperationException("table " + tableName + " is kept too deep: " + entries);
        }

        // columns: the ids, one per field of the level, then those the statement sets that no field has
        List<String> columns = new ArrayList<>();
        List<Class<?>> declared = new ArrayList<>();
        List<DynamicProperty> targets = new ArrayList<>();
        for (int i = 0; i <= entries.size(); i++) {
            columns.add(KEYS[i]);
            declared.add(Long.class);
            targets.add(null);
        }
        for (IDataEntityProperty property : level.getProperties()) {
            DynamicProperty field = (DynamicProperty) property;
            String column = field.getAlias().toLowerCase();
            if (!field.isEntry() && !"id".equals(field.getName()) && !columns.contains(column)) {
                columns.add(column);
                declared.add(field.getPropertyType());
                targets.add(field);
            }
        }
        Matcher setColumns = SET_COLUMN.matcher(statement.group(2).replaceAll("'([^']|'')*'", "''"));
        while (setColumns.find()) {
            String column = setColumns.group(1).toLowerCase();
            if (!columns.contains(column)) {
                DynamicProperty field = fieldOf(level, column);
                columns.add(column);
                declared.add(field == null ? null : field.getPropertyType());
                targets.add(field);
            }
        }

        // the level's rows across the stored records: ids path -> row
        Map<List<Object>, DynamicObject> levelRows = new LinkedHashMap<>();
        for (DynamicObject record : DataStore.rows(root.getName())) {
            collect(record, entries, 0, new ArrayList<>(), levelRows);
        }
        List<Object[]> before = new ArrayList<>(levelRows.size());
        for (Map.Entry<List<Object>, DynamicObject> row : levelRows.entrySet()) {
            Object[] values = new Object[columns.size()];
            for (int c = 0; c < values.length; c++) {
                values[c] = c < row.getKey().size() ? row.getKey().get(c) : read(row.getValue(), targets.get(c));
            }
            before.add(values);
        }
        H2Engine.Table table = H2Engine.Table.ofStored(tableName, columns, declared, before);
        List<Object[]> after = new ArrayList<>(before.size());
        int[] counts = H2Engine.update(table, sql, params, after);

        // write the changed values back, one stored record at a time
        String entity = root.getName();
        int keyCount = entries.size() + 1;
        Map<Object, DynamicObject> changed = new LinkedHashMap<>();
        for (int r = 0; r < after.size(); r++) {
            Object[] old = table.getRows().get(r);
            Object[] now = after.get(r);
            for (int c = keyCount; c < columns.size(); c++) {
                if (same(old[c], now[c])) {
                    continue;
                }
                DynamicObject record = changed.computeIfAbsent(DataStore.key(old[0]),
                        pk -> DataStore.find(entity, pk));
                DynamicObject row = locate(record, entries, old);
                DynamicProperty target = targets.get(c);
                String column = columns.get(c);
                row.set(target != null ? target.getName() : column.startsWith("f") ? column.substring(1) : column, now[c]);
            }
        }
        changed.values().forEach(DataStore::save);
        return counts;
    }

    /** The field a column no field is kept in stands for: "fxxxid" for the reference xxx; null when none. */
    private static DynamicProperty fieldOf(DynamicObjectType level, String column) {
        String name = column.startsWith("f") ? column.substring(1) : column;
        if (name.endsWith("id")) {
            IDataEntityProperty reference = level.getProperty(name.substring(0, name.length() - 2));
            if (reference instanceof DynamicProperty && ((DynamicProperty) reference).isReference()) {
                return (DynamicProperty) reference;
            }
        }
        return null;
    }

    private static void collect(DynamicObject row, List<String> entries, int depth, List<Object> ids,
                                Map<List<Object>, DynamicObject> rows) {
        List<Object> path = new ArrayList<>(ids);
        path.add(DataStore.key(row.getPkValue()));
        if (depth == entries.size()) {
            rows.put(path, row);
            return;
        }
        Object children = row.getRaw(entries.get(depth));
        if (children instanceof DynamicObjectCollection) {
            for (DynamicObject child : (DynamicObjectCollection) children) {
                collect(child, entries, depth + 1, path, rows);
            }
        }
    }

    private static DynamicObject locate(DynamicObject record, List<String> entries, Object[] ids) {
        DynamicObject row = record;
        for (int depth = 0; depth < entries.size(); depth++) {
            DynamicObject found = null;
            for (DynamicObject child : row.getDynamicObjectCollection(entries.get(depth))) {
                if (DataStore.key(child.getPkValue()).equals(DataStore.key(ids[depth + 1]))) {
                    found = child;
                }
            }
            row = found;
        }
        return row;
    }

    /** The value a row keeps in a field (references and texts are made plain by the table). */
    private static Object read(DynamicObject row, DynamicProperty field) {
        Object value = field == null ? null : row.getRaw(field.getName());
        return value instanceof DynamicObjectCollection ? null : value;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        } else if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        } else if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.equals(b);
    }
}
