// Stand-in for the host platform's query engine: runs select lists, filters and orders over the
// in-memory store. Paths follow references ("store.number") and entries ("entry.sub.field"); a
// field key an entry holds may stand alone ("qty"); a query that reads entry fields yields one row
// per entry line (a bill without lines still yields its own row).
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;

public final class QueryRunner {

    private QueryRunner() {
    }

    /** Rows of the selected fields, keyed by alias (or by the path as written). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBys, int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> select = parseSelect(selectFields);
        List<String> paths = new ArrayList<>(select.values());
        List<String[]> orders = parseOrder(orderBys, select);
        orders.forEach(o -> paths.add(o[0]));
        addFilterPaths(filters, paths);
        Map<String, Path> resolved = resolveAll(type, paths);

        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        for (DynamicObject record : DataStore.rows(entity)) {
            for (Map<String, DynamicObject> context : contexts(record, resolved.values())) {
                if (matches(filters, context, resolved)) {
                    rows.add(context);
                }
            }
        }
        sort(rows, orders, resolved);

        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        int end = limit <= 0 ? rows.size() : Math.min(rows.size(), start + limit);
        for (int i = Math.max(start, 0); i < end; i++) {
            DynamicObject row = new DynamicObject(rowType);
            for (Map.Entry<String, String> item : select.entrySet()) {
                row.set(item.getKey(), resolved.get(item.getValue()).value(rows.get(i)));
            }
            result.add(row);
        }
        return result;
    }

    /** The stored records (for reading only) of which a row passes every filter. */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBys, int limit) {
        return records(entity, filters, orderBys, 0, limit);
    }

    /** The same, from the start-th matching record on. */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBys, int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> paths = new ArrayList<>();
        List<String[]> orders = parseOrder(orderBys, Collections.emptyMap());
        orders.forEach(o -> paths.add(o[0]));
        addFilterPaths(filters, paths);
        Map<String, Path> resolved = resolveAll(type, paths);
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        Set<DynamicObject> taken = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (DynamicObject record : DataStore.rows(entity)) {
            for (Map<String, DynamicObject> context : contexts(record, resolved.values())) {
                if (matches(filters, context, resolved) && taken.add(record)) {
                    rows.add(context);
                }
            }
        }
        sort(rows, orders, resolved);
        List<DynamicObject> records = new ArrayList<>();
        for (Map<String, DynamicObject> row : rows.subList(Math.min(Math.max(start, 0), rows.size()), rows.size())) {
            if (limit > 0 && records.size() >= limit) {
                break;
            }
            records.add(row.get(""));
        }
        return records;
    }

    /** The value a property path reads on a record. */
    public static Object read(DynamicObject record, String path) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(record.getDataEntityType().getName());
        Path resolved = Path.resolve(type, path);
        List<Map<String, DynamicObject>> contexts = contexts(record, Collections.singletonList(resolved));
        return resolved.value(contexts.get(0));
    }

    private static void addFilterPaths(QFilter[] filters, List<String> paths) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.getProperties());
                }
            }
        }
    }

    private static Map<String, Path> resolveAll(MainEntityType type, List<String> paths) {
        Map<String, Path> resolved = new LinkedHashMap<>();
        for (String path : paths) {
            resolved.computeIfAbsent(path, p -> Path.resolve(type, p));
        }
        return resolved;
    }

    private static boolean matches(QFilter[] filters, Map<String, DynamicObject> context, Map<String, Path> resolved) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(p -> resolved.get(p).value(context))) {
                return false;
            }
        }
        return true;
    }

    private static void sort(List<Map<String, DynamicObject>> rows, List<String[]> orders, Map<String, Path> resolved) {
        if (orders.isEmpty()) {
            return;
        }
        Comparator<Map<String, DynamicObject>> comparator = null;
        for (String[] order : orders) {
            Path path = resolved.get(order[0]);
            Comparator<Map<String, DynamicObject>> next = (a, b) -> QFilter.compare(path.value(a), path.value(b));
            if ("desc".equals(order[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        rows.sort(comparator);
    }

    /** alias (lower case) -> path, from "a, b.c, b.c as d". */
    public static Map<String, String> parseSelect(String selectFields) {
        Map<String, String> select = new LinkedHashMap<>();
        if (selectFields == null) {
            return select;
        }
        for (String item : selectFields.split(",")) {
            String text = item.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+");
            if (parts.length == 1) {
                parts = text.split("\\s+");
            }
            String path = parts[0].trim();
            select.put((parts.length > 1 ? parts[1].trim() : path).toLowerCase(), path);
        }
        return select;
    }

    private static List<String[]> parseOrder(String orderBys, Map<String, String> select) {
        List<String[]> orders = new ArrayList<>();
        if (orderBys == null) {
            return orders;
        }
        for (String item : orderBys.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = select.getOrDefault(words[0].toLowerCase(), words[0]);
            orders.add(new String[]{path, words.length > 1 ? words[1].toLowerCase() : "asc"});
        }
        return orders;
    }

    /**
     * One context per combination of the entry lines the paths read: entry key -> row. An entry key is the
     * path to the entry, so the lines of an entry of a referenced record are taken too.
     */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject record, Iterable<Path> paths) {
        Map<String, Path> keys = new LinkedHashMap<>();
        for (Path path : paths) {
            keys.putAll(path.entryKeys());
        }
        List<String> ordered = new ArrayList<>(keys.keySet());
        ordered.sort(Comparator.comparingInt(k -> k.split("\\.").length));
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        Map<String, DynamicObject> first = new LinkedHashMap<>();
        first.put("", record);
        contexts.add(first);
        for (String key : ordered) {
            String entryName = key.substring(key.lastIndexOf('.') + 1);
            List<Map<String, DynamicObject>> expanded = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                DynamicObject parent = keys.get(key).record(context);
                Object rows = parent == null ? null : parent.getRaw(entryName);
                if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                    context.put(key, null);
                    expanded.add(context);
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> next = new LinkedHashMap<>(context);
                    next.put(key, row);
                    expanded.add(next);
                }
            }
            contexts = expanded;
        }
        return contexts;
    }

    /** A property path resolved against the metadata into steps. */
    static final class Path {

        private static final int FIELD = 0, REF = 1, ENTRY = 2, PK = 3;

        private final List<Object[]> steps = new ArrayList<>();

        static Path resolve(MainEntityType main, String text) {
            Path path = new Path();
            DynamicObjectType type = main;
            String prefix = "";
            boolean afterRef = false;
            for (String segment : text.trim().toLowerCase().split("\\.")) {
                if (type == null) {
                    path.steps.add(new Object[]{FIELD, segment, null});
                    continue;
                }
                if ("id".equals(segment)) {
                    path.steps.add(new Object[]{PK, segment, null});
                    continue;
                }
                IDataEntityProperty found = type.getProperty(segment);
                if (found == null && segment.endsWith("_id")
                        && type.getProperty(segment.substring(0, segment.length() - 3)) != null) {
                    found = type.getProperty(segment.substring(0, segment.length() - 3));
                    path.steps.add(new Object[]{REF, found.getName(), ((DynamicProperty) found).getRefEntity()});
                    path.steps.add(new Object[]{PK, "id", null});
                    type = null;
                    continue;
                }
                if (found == null && !afterRef) {
                    List<String> chain = findEntryHolding(type, segment);
                    if (chain != null) {
                        for (String entry : chain) {
                            prefix = prefix.isEmpty() ? entry : prefix + "." + entry;
                            path.steps.add(new Object[]{ENTRY, entry, prefix, path.copy()});
                            type = ((DynamicProperty) type.getProperty(entry)).getItemType();
                        }
                        found = type.getProperty(segment);
                    }
                }
                DynamicProperty property = (DynamicProperty) found;
                if (property == null) {
                    path.steps.add(new Object[]{FIELD, segment, null});
                    type = null;
                } else if (property.isEntry()) {
                    prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                    path.steps.add(new Object[]{ENTRY, segment, prefix, path.copy()});
                    type = property.getItemType();
                } else if (property.isReference()) {
                    prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                    path.steps.add(new Object[]{REF, segment, property.getRefEntity()});
                    type = EntityMetadataCache.getDataEntityType(property.getRefEntity());
                    afterRef = true;
                } else {
                    path.steps.add(new Object[]{FIELD, segment, null});
                    type = null;
                }
            }
            return path;
        }

        private static List<String> findEntryHolding(DynamicObjectType type, String field) {
            for (IDataEntityProperty property : type.getProperties()) {
                DynamicProperty entry = (DynamicProperty) property;
                if (!entry.isEntry()) {
                    continue;
                }
                if (entry.getItemType().getProperty(field) != null) {
                    return new ArrayList<>(Collections.singletonList(entry.getName()));
                }
                List<String> deeper = findEntryHolding(entry.getItemType(), field);
                if (deeper != null) {
                    deeper.add(0, entry.getName());
                    return deeper;
                }
            }
            return null;
        }

        private Path copy() {
            Path copy = new Path();
            copy.steps.addAll(steps);
            return copy;
        }

        /** entry key -> the path to the record holding the entry. */
        Map<String, Path> entryKeys() {
            Map<String, Path> keys = new LinkedHashMap<>();
            for (Object[] step : steps) {
                if ((int) step[0] == ENTRY) {
                    keys.put((String) step[2], (Path) step[3]);
                }
            }
            return keys;
        }

        /** The record the path leads to in a context (entries by their line in the context). */
        DynamicObject record(Map<String, DynamicObject> context) {
            DynamicObject current = context.get("");
            for (Object[] step : steps) {
                if (current == null) {
                    return null;
                }
                if ((int) step[0] == ENTRY) {
                    current = context.get((String) step[2]);
                } else {
                    current = follow(current.getRaw((String) step[1]), (String) step[2]);
                }
            }
            return current;
        }

        Object value(Map<String, DynamicObject> context) {
            Object current = context.get("");
            for (int i = 0; i < steps.size(); i++) {
                if (current == null) {
                    return null;
                }
                Object[] step = steps.get(i);
                boolean last = i == steps.size() - 1;
                DynamicObject record = (DynamicObject) current;
                switch ((int) step[0]) {
                    case PK:
                        return DataStore.isEmptyPk(record.getRaw("id")) ? null : DataStore.key(record.getRaw("id"));
                    case ENTRY:
                        current = context.get((String) step[2]);
                        break;
                    case REF:
                        Object target = record.getRaw((String) step[1]);
                        if (last || i == steps.size() - 2 && (int) steps.get(i + 1)[0] == PK) {
                            Object pk = QFilter.plain(target);
                            return DataStore.isEmptyPk(pk) ? null : DataStore.key(pk);
                        }
                        current = follow(target, (String) step[2]);
                        break;
                    default:
                        Object value = record.getRaw((String) step[1]);
                        if (last) {
                            return QFilter.plain(value);
                        }
                        current = follow(value, null);
                }
            }
            return QFilter.plain(current);
        }

        private static DynamicObject follow(Object target, String entity) {
            if (target instanceof DynamicObject) {
                return (DynamicObject) target;
            } else if (target instanceof DynamicObject.Ref) {
                return DataStore.raw(((DynamicObject.Ref) target).getEntity(), ((DynamicObject.Ref) target).getPk());
            }
            return target == null ? null : DataStore.raw(entity, target);
        }
    }
}
