// Stand-in machinery for the host platform's data sets and SQL (no platform class): loads rows into a
// fresh in-memory table of the embedded H2 database, runs one SQL statement there and reads the rows back.
package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class H2Engine {

    /** Unquoted names keep their case and match any case, as the platform's field names do. */
    private static final String URL = "jdbc:h2:mem:;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    /** Words after which a name is an operand, not the alias of what stands before. */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "case", "when",
            "then", "else", "is", "in", "like", "between", "distinct", "select", "where", "by", "on"));

    private H2Engine() {
    }

    /** A table to load: its name, its columns (the fields of a row layout) and its rows. */
    public static final class Table {

        final String name;

        final RowMeta meta;

        final List<Object[]> rows;

        /** the column names in the engine: the field names, a repeated name made unique */
        final String[] columns;

        public Table(String name, RowMeta meta, List<Object[]> rows) {
            this.name = name;
            this.meta = meta;
            this.rows = rows;
            String[] names = meta.getFieldNames();
            columns = new String[names.length];
            Set<String> taken = new HashSet<>();
            for (int i = 0; i < names.length; i++) {
                String column = names[i];
                // Names are compared in lower case, since the engine matches them in any case:
                // fields a, A, a become columns a, A#2 and a#3.
                for (int n = 2; !taken.add(column.toLowerCase()); n++) {
                    column = names[i] + "#" + n;
                }
                columns[i] = column;
            }
        }

        /**
         * A table of values as the store keeps them: each column's type comes from its values, or from the
         * declared Java class when it has none; a number or flag that is not set reads 0 or false, as a
         * database column keeps it.
         */
        public static Table ofStored(String name, List<String> columns, List<Class<?>> declared, List<Object[]> rows) {
            Field[] fields = new Field[columns.size()];
            List<Object[]> converted = new ArrayList<>(rows.size());
            rows.forEach(row -> converted.add(new Object[fields.length]));
            for (int c = 0; c < fields.length; c++) {
                DataType type = null;
                for (Object[] row : rows) {
                    Object value = plain(row[c]);
                    if (value != null) {
                        DataType valueType = DataType.of(value.getClass());
                        type = DataType.common(type, valueType == null ? DataType.StringType : valueType);
                    }
                }
                DataType declaredType = DataType.of(declared.get(c));
                type = type == null ? declaredType : DataType.common(declaredType, type);
                if (type == null) {
                    type = DataType.StringType;
                }
                fields[c] = new Field(columns.get(c), type);
                for (int r = 0; r < rows.size(); r++) {
                    Object value = type.convert(plain(rows.get(r)[c]));
                    if (value == null && type != DataType.StringType && type != DataType.DateType) {
                        value = type.convert(0);
                    }
                    converted.get(r)[c] = value;
                }
            }
            return new Table(name, new RowMeta(fields), converted);
        }

        public RowMeta getRowMeta() {
            return meta;
        }

        public List<Object[]> getRows() {
            return rows;
        }

        /** field name (lower case) -> the column the first field of that name is kept in */
        Map<String, String> columnMap() {
            Map<String, String> map = new HashMap<>();
            String[] names = meta.getFieldNames();
            for (int i = 0; i < names.length; i++) {
                // With repeated names, expressions reach only the first field's column; the later
                // ones are read only by position.
                map.putIfAbsent(names[i].toLowerCase(), columns[i]);
            }
            return map;
        }

        /** The columns in field order, quoted, for a select list. */
        String columnList() {
            StringBuilder list = new StringBuilder();
            for (String column : columns) {
                list.append(list.length() == 0 ? "" : ", ").append(quote(column));
            }
            return list.toString();
        }
    }

    /** A value as a column keeps it: references by id, texts in the current language. */
    static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof DynamicObject.Ref) {
            return ((DynamicObject.Ref) value).getPk();
        } else if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    /**
     * Runs a query over the tables and gives its rows as a data set. With a layout given, the rows are
     * read under it (an operation that keeps the fields); else the query's column labels and types name them.
     */
    static DataSet query(String sql, RowMeta layout, Table... tables) {
        // Each call opens a fresh unnamed in-memory database that lives only as long as this
        // connection, so the tables are created and filled again for every query.
        try (Connection connection = open()) {
            for (Table table : tables) {
                load(connection, table);
            }
            try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
                ResultSetMetaData columns = result.getMetaData();
                Field[] fields = new Field[columns.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    // A given layout is matched by position, so the statement must yield its
                    // columns in the layout's order and number.
                    fields[i] = layout != null ? layout.getFields()[i]
                            : new Field(columns.getColumnLabel(i + 1), typeOf(columns, i + 1));
                }
                List<Object[]> rows = new ArrayList<>();
                while (result.next()) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        row[i] = fields[i].getDataType().convert(result.getObject(i + 1));
                    }
                    rows.add(row);
                }
                return new DataSet(layout != null ? layout : new RowMeta(fields), rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Runs an update statement on the table once per parameter row and gives the counts; {@code after}
     * receives the table's rows afterwards, in the order they were loaded.
     */
    public static int[] update(Table table, String sql, List<Object[]> params, List<Object[]> after) {
        try (Connection connection = open()) {
            load(connection, table);
            int[] counts = new int[params.size()];
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int p = 0; p < params.size(); p++) {
                    Object[] values = params.get(p) == null ? new Object[0] : params.get(p);
                    for (int i = 0; i < values.length; i++) {
                        statement.setObject(i + 1, jdbc(plain(values[i])));
                    }
                    counts[p] = statement.executeUpdate();
                }
            }
            Field[] fields = table.meta.getFields();
            // _ROWID_ follows insertion order, which keeps the rows in load order; rows the
            // statement deleted are absent from after.
            String select = "SELECT " + table.columnList() + " FROM " + quote(table.name) + " ORDER BY _ROWID_";
            try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(select)) {
                while (result.next()) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        row[i] = fields[i].getDataType().convert(result.getObject(i + 1));
                    }
                    after.add(row);
                }
            }
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Connection open() throws SQLException {
        Connection connection = DriverManager.getConnection(URL);
        try (Statement statement = connection.createStatement()) {
            // the platform's type name in CAST(x AS Long)
            statement.execute("CREATE DOMAIN Long AS BIGINT");
        }
        return connection;
    }

    private static void load(Connection connection, Table table) throws SQLException {
        Field[] fields = table.meta.getFields();
        StringBuilder create = new StringBuilder("CREATE TABLE ").append(quote(table.name)).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            create.append(i == 0 ? "" : ", ").append(quote(table.columns[i])).append(' ')
                    .append(fields[i].getDataType().sqlType());
            marks.append(i == 0 ? "?" : ", ?");
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(create.append(')').toString());
        }
        // The table is created even when it has no rows, so statements over an empty data set
        // still find it.
        if (table.rows.isEmpty() || fields.length == 0) {
            return;
        }
        String insert = "INSERT INTO " + quote(table.name) + " VALUES (" + marks + ")";
        try (PreparedStatement statement = connection.prepareStatement(insert)) {
            for (Object[] row : table.rows) {
                for (int i = 0; i < fields.length; i++) {
                    statement.setObject(i + 1, jdbc(row[i]));
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    private static Object jdbc(Object value) {
        return value instanceof Date && !(value instanceof java.sql.Timestamp)
                ? new Timestamp(((Date) value).getTime()) : value;
    }

    private static DataType typeOf(ResultSetMetaData columns, int column) throws SQLException {
        String name = columns.getColumnTypeName(column);
        return name != null && name.toUpperCase().startsWith("DECFLOAT") ? DataType.BigDecimalType
                : DataType.ofSql(columns.getColumnType(column));
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /**
     * Rewrites an expression of the code (a filter, a select item, a sort item) for the engine: each name of a
     * field becomes its quoted column, qualified by the table alias where one is given (except as an alias
     * itself), and a name after AS becomes a quoted alias. Everything else is the engine's SQL as written.
     */
    static String rewrite(String expression, Map<String, String> columns, String qualifier) {
        StringBuilder out = new StringBuilder();
        String previous = "";
        int length = expression.length();
        int i = 0;
        while (i < length) {
            char ch = expression.charAt(i);
            int end = i + 1;
            if (Character.isWhitespace(ch)) {
                out.append(ch);
                i = end;
                continue;
            }
            if (ch == '\'' || ch == '"') {
                while (end < length && !(expression.charAt(end) == ch
                        && (end + 1 == length || expression.charAt(end + 1) != ch))) {
                    end += expression.charAt(end) == ch ? 2 : 1;
                }
                end = Math.min(end + 1, length);
                out.append(expression, i, end);
                previous = ")";
            } else if (Character.isLetterOrDigit(ch) || ch == '_') {
                while (end < length && (Character.isLetterOrDigit(expression.charAt(end))
                        || expression.charAt(end) == '_' || expression.charAt(end) == '.')) {
                    end++;
                }
                String word = expression.substring(i, end);
                String column = Character.isDigit(ch) ? null : columns.get(word.toLowerCase());
                boolean afterAs = "as".equals(previous);
                // A name is an alias when it comes right after AS, after a closing bracket, number
                // or quoted text, or after another name that is not a keyword. For example,
                // "Cast(b as Long) b" gives Cast("b" as Long) "b", with the bare Long kept so it
                // names the domain.
                boolean alias = afterAs || previous.equals(")") || !previous.isEmpty()
                        && Character.isLetterOrDigit(previous.charAt(0)) && !KEYWORDS.contains(previous);
                if (column != null) {
                    out.append(alias || qualifier == null ? "" : qualifier + ".").append(quote(column));
                } else if (afterAs && !expression.substring(end).trim().startsWith(")")) {
                    out.append(quote(word));
                } else {
                    out.append(word);
                }
                previous = Character.isDigit(ch) ? ")" : word.toLowerCase();
            } else {
                out.append(ch);
                previous = String.valueOf(ch);
            }
            i = end;
        }
        return out.toString();
    }

    /** The items of a comma list, commas inside brackets or quotes left alone. */
    static List<String> split(String list) {
        // Inside quotes only the same quote mark ends the quote, so commas and brackets there are
        // skipped; "a, Cast(b as Long) b" splits into a and Cast(b as Long) b.
        List<String> items = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char ch = list.charAt(i);
            if (quote != 0) {
                quote = ch == quote ? 0 : quote;
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(list.substring(start).trim());
        items.removeIf(String::isEmpty);
        return items;
    }
}
