// Stand-in for the host platform's metadata cache: the entity types of this program, read from the
// plain metadata file /metadata/entities.txt that ships with the main code. An entity the file does not
// name gets an empty type that grows with the fields its records carry.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;

public class EntityMetadataCache {

    private static final String METADATA_FILE = "/metadata/entities.txt";

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /** view -> the entity whose tables it reads, its entry, sub-entry and the sub-entry rows' field tying them */
    private static final Map<String, String[]> VIEWS = new HashMap<>();

    /** table name -> the entity level kept in it */
    private static final Map<String, EntityType> TABLES = new HashMap<>();

    private static boolean loaded;

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        load();
        String name = entityName.toLowerCase();
        int dot = name.indexOf('.');
        if (dot > 0) {
            MainEntityType main = getDataEntityType(name.substring(0, dot));
            return main;
        }
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }

    /** Forgets the types, so the next use reads the metadata file afresh (with the store's clear). */
    public static synchronized void clear() {
        TYPES.clear();
        TABLES.clear();
        VIEWS.clear();
        loaded = false;
    }

    /** The type of an entry given as "entity.entry", or of the entity itself. */
    public static synchronized EntityType getEntityType(String name) {
        String lower = name.toLowerCase();
        int dot = lower.indexOf('.');
        MainEntityType main = getDataEntityType(dot > 0 ? lower.substring(0, dot) : lower);
        if (dot < 0) {
            return main;
        }
        return main.getAllEntities().get(lower.substring(lower.lastIndexOf('.') + 1));
    }

    /** How a view reads another entity's tables (entity, entry, sub-entry, tying field), or null. */
    public static synchronized String[] getView(String name) {
        load();
        return VIEWS.get(name.toLowerCase());
    }

    /** The entity level kept in a table, or null. */
    public static synchronized EntityType getTypeByTable(String table) {
        load();
        return TABLES.get(table.toLowerCase());
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        InputStream in = EntityMetadataCache.class.getResourceAsStream(METADATA_FILE);
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            List<DynamicObjectType> levels = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                int comment = line.indexOf('#');
                String text = (comment >= 0 ? line.substring(0, comment) : line).replaceAll("\\s+$", "");
                if (text.trim().isEmpty()) {
                    continue;
                }
                int depth = (text.length() - text.replaceAll("^ +", "").length()) / 4;
                List<String> words = Arrays.asList(text.trim().toLowerCase().split("\\s+"));
                if (depth == 0 && words.size() > 1 && "view".equals(words.get(1))) {
                    VIEWS.put(words.get(0), words.subList(2, words.size()).toArray(new String[0]));
                    continue;
                }
                if (depth == 0) {
                    MainEntityType type = TYPES.computeIfAbsent(words.get(0), MainEntityType::new);
                    addTables(type, words.subList(1, words.size()));
                    levels.clear();
                    levels.add(type);
                    continue;
                }
                while (levels.size() > depth) {
                    levels.remove(levels.size() - 1);
                }
                DynamicObjectType level = levels.get(levels.size() - 1);
                DynamicObjectType child = declare(level, words);
                if (child != null) {
                    levels.add(child);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("metadata file unreadable: " + METADATA_FILE, e);
        }
    }

    /** Declares one field line: "name kind [args] [=column]"; returns the row type when it is an entry. */
    private static DynamicObjectType declare(DynamicObjectType level, List<String> words) {
        String last = words.get(words.size() - 1);
        if (words.size() > 2 && last.startsWith("=")) {
            declare(level, words.subList(0, words.size() - 1));
            ((DynamicProperty) level.getProperty(words.get(0))).setAlias(last.substring(1));
            return null;
        }
        String name = words.get(0);
        String kind = words.size() > 1 ? words.get(1) : "text";
        switch (kind) {
            case "entry":
                DynamicObjectType itemType = level.registerEntry(name);
                addTables((EntityType) itemType, words.subList(2, words.size()));
                return itemType;
            case "ref":
                level.registerProperty(DynamicProperty.reference(name, words.get(2)));
                return null;
            case "mref":
                level.registerEntry(name).registerProperty(DynamicProperty.reference("fbasedataid", words.get(2)));
                return null;
            case "amount":
                level.registerProperty(new AmountProp(name));
                return null;
            default:
                level.registerProperty(new DynamicProperty(name, javaType(kind)));
                return null;
        }
    }

    private static Class<?> javaType(String kind) {
        switch (kind) {
            case "decimal":
                return BigDecimal.class;
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "bool":
                return Boolean.class;
            case "date":
                return Date.class;
            default:
                return String.class;
        }
    }

    private static void addTables(EntityType type, List<String> tables) {
        for (String table : tables) {
            type.getTables().add(table);
            TABLES.put(table, type);
        }
    }
}
