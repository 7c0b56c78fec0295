// Stand-in for the host platform's query filter: "property operator value", chained with and/or
// (AND binds before OR, as in the SQL the platform writes), evaluated against the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Checks rows in memory: test evaluates the chain against values fetched by property path, and
 * compare orders numbers, dates, flags and texts itself, whereas the platform's filter is turned
 * into SQL and the database does the matching.
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /** the fields of a full-text filter, matched by any */
    private String[] ftFields;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter ftlike(String value, String... fields) {
        List<String> names = new ArrayList<>();
        for (String field : fields) {
            for (String name : field.split(",")) {
                names.add(name.trim());
            }
        }
        QFilter filter = new QFilter(names.get(0), QCP.ftlike, value);
        filter.ftFields = names.toArray(new String[0]);
        return filter;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The property paths the filter and its chain read. */
    public List<String> getProperties() {
        List<String> paths = new ArrayList<>();
        if (ftFields != null) {
            paths.addAll(Arrays.asList(ftFields));
        } else {
            paths.add(property);
        }
        for (Object[] nest : nests) {
            paths.addAll(((QFilter) nest[1]).getProperties());
        }
        return paths;
    }

    /** Whether a row passes, with the row's values read by property path. */
    public boolean test(Function<String, Object> row) {
        boolean result = false;
        boolean group = self(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            if ("and".equals(nest[0])) {
                group = group && next;
            } else {
                result = result || group;
                group = next;
            }
        }
        return result || group;
    }

    private boolean self(Function<String, Object> row) {
        if (ftFields != null) {
            for (String field : ftFields) {
                Object fieldValue = plain(row.apply(field));
                if (fieldValue != null && String.valueOf(fieldValue).toLowerCase()
                        .contains(String.valueOf(value).toLowerCase())) {
                    return true;
                }
            }
            return false;
        }
        Object left = plain(row.apply(property));
        if (left == null && value instanceof java.util.Date && cp.matches("[<>]=?")) {
            return false;
        }
        switch (cp) {
            case "=":
                return compare(left, value) == 0;
            case "!=":
            case "<>":
                return compare(left, value) != 0;
            case ">":
                return compare(left, value) > 0;
            case ">=":
                return compare(left, value) >= 0;
            case "<":
                return compare(left, value) < 0;
            case "<=":
                return compare(left, value) <= 0;
            case "in":
                return values(value).stream().anyMatch(v -> compare(left, v) == 0);
            case "not in":
                return values(value).stream().noneMatch(v -> compare(left, v) == 0);
            case "like":
                return left != null && like(String.valueOf(value)).matcher(String.valueOf(left)).matches();
            case "not like":
                return left == null || !like(String.valueOf(value)).matcher(String.valueOf(left)).matches();
            case "ftlike":
                return left != null && String.valueOf(left).toLowerCase().contains(String.valueOf(value).toLowerCase());
            case "is null":
                return isEmpty(left);
            case "is not null":
                return !isEmpty(left);
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }

    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        } else if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long v : (long[]) value) {
                list.add(v);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** A value as the store compares it: references by id, texts in the current language. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof DynamicObject.Ref) {
            return ((DynamicObject.Ref) value).getPk();
        } else if (value instanceof LocaleString) {
            return value.toString();
        } else if (value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    /**
     * Compares two values as the database would: numbers by value, dates as dates, flags as 1 and 0,
     * the rest as text. An unset value counts as the other side's empty value (0, '' or false).
     */
    public static int compare(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        // An unset value here counts as zero, empty text or false, so a missing field can pass "=
        // 0" or "= ''"; in SQL a comparison with NULL is never true.
        if (left == null && right == null) {
            return 0;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Integer.compare(flag(left), flag(right));
        }
        if (left instanceof Date || right instanceof Date) {
            Date l = left == null ? null : DynamicObject.toDate(left);
            Date r = right == null ? null : DynamicObject.toDate(right);
            if (l == null || r == null) {
                return l == null ? (r == null ? 0 : -1) : 1;
            }
            return l.compareTo(r);
        }
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if ((l != null || left == null) && (r != null || right == null)) {
            return (l == null ? BigDecimal.ZERO : l).compareTo(r == null ? BigDecimal.ZERO : r);
        }
        String ls = left == null ? "" : left.toString().trim();
        String rs = right == null ? "" : right.toString().trim();
        return ls.compareTo(rs);
    }

    private static int flag(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return "1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value)) ? 1 : 0;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        } else if (value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
