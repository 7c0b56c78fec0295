// Stand-in for the host platform's conversion ("push") service: builds target bills from selected source
// bills by the conversion rules shipped in /metadata/convert-rules.txt, running the rule's plug-in.
package kd.bos.servicehelper.botp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A push, as the rule for the source -> target pair makes it:
 * <ol>
 * <li>the plug-in named by the rule is created and gets afterBuildQueryParemeter (it may add source fields);</li>
 * <li>each selected source bill is loaded from the store and one target bill is built from it: the header
 * fields are copied by name, and each source entry that the target also has (by name, as the metadata file
 * declares it, or by the rule's entry pairs) is copied row by row with its sub-entries; only the selected
 * entry rows (and sub-entry rows) are taken when the selection names them, and only the entry rows that
 * meet the rule's row conditions (a field they declare holding a value); at each level a field the rule
 * pairs with a target field of another name also fills that field where it holds a value (a number other
 * than 0), a reference into an entity whose masterid refers to the source's taking that entity's record,
 * and a fixed value of the rule fills the target field at the level whose metadata declares it; a field
 * the rule negates is copied negated, and one it leaves to the new bill (a field or an entry) is not;</li>
 * <li>each target is linked to its source: the header gets {@code sourcebillid} (the source's record where
 * the target declares it a reference, so that it reads as a source of any entity)/{@code sourcebillno}, each
 * entry row {@code entrysrcbillid}/{@code entrysrcbillno}/{@code srcbillentryid}/{@code srcseq}, each
 * sub-entry row {@code srcdeliveryentryid}; the source rows it came from are handed to the plug-in as
 * "ConvertSource";</li>
 * <li>the plug-in gets afterConvert, then afterCreateLink; an exception from it fails the whole push with its
 * message;</li>
 * <li>the links are recorded for {@link BFTrackerServiceHelper}; pushAndSave also saves the targets.</li>
 * </ol>
 */
public class ConvertServiceHelper {

    private static final String RULES_FILE = "/metadata/convert-rules.txt";

    /** The extra value of a target bill holding the source rows it was built from. */
    private static final String CONVERT_SOURCE = "ConvertSource";

    /** Header fields a new target bill does not take from its source. */
    private static final Set<String> OWN_HEADER_FIELDS = new HashSet<>(Arrays.asList("id", "billno", "billstatus"));

    /** Row fields a new target row does not take from its source row. */
    private static final Set<String> OWN_ROW_FIELDS = new HashSet<>(Arrays.asList("id", "seq"));

    /** "source->target" -> plug-in class name ("-" for none) */
    private static Map<String, String> rules;

    /** "source->target" -> the rule's pairs, source entry or field -> target entry or field */
    private static Map<String, Map<String, String>> nameMaps;

    /** Pushes the selected source rows; the target bills are kept in the result, not saved. */
    public static ConvertOperationResult push(PushArgs pushArgs) {
        return convert(pushArgs, false);
    }

    /** Pushes the selected source rows and saves the target bills. */
    public static ConvertOperationResult pushAndSave(PushArgs pushArgs) {
        return convert(pushArgs, true);
    }

    private static ConvertOperationResult convert(PushArgs pushArgs, boolean save) {
        ConvertOperationResult result = new ConvertOperationResult();
        String sourceEntity = pushArgs.getSourceEntityNumber().toLowerCase();
        String targetEntity = pushArgs.getTargetEntityNumber().toLowerCase();
        String pluginClass = rules().get(sourceEntity + "->" + targetEntity);
        if (pluginClass == null) {
            return fail(result, String.format("没有从%s到%s的转换规则。", sourceEntity, targetEntity));
        }
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(targetEntity);
        OperateOption option = OperateOption.create();
        pushArgs.getCustomParams().forEach(option::setVariableValue);

        List<DynamicObject> targets = new ArrayList<>();
        List<Object> sourceIds = new ArrayList<>();
        try {
            AbstractConvertPlugIn plugin = createPlugin(pluginClass, targetType, option);
            AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
            if (plugin != null) {
                plugin.afterBuildQueryParemeter(queryArgs);
            }

            DynamicObjectType sourceRowType = new DynamicObjectType(sourceEntity);
            ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
            for (Selection selection : select(pushArgs.getSelectedRows())) {
                SourceBillReport report = new SourceBillReport();
                DynamicObject source = DataStore.find(sourceEntity, selection.billId);
                if (source == null) {
                    failBill(report, selection, String.format("源单%s不存在。", selection.billId));
                } else {
                    checkRows(source, selection, report);
                }
                if (!report.getFailMessage().isEmpty() || pushArgs.isBuildConvReport()) {
                    result.getBillReports().add(report);
                }
                if (!report.getFailMessage().isEmpty()) {
                    continue;
                }
                DynamicObject target = buildTarget(source, targetType, selection,
                        nameMaps.getOrDefault(sourceEntity + "->" + targetEntity, Collections.emptyMap()));
                ExtendedDataEntity extended = new ExtendedDataEntity(target);
                extended.setValue(CONVERT_SOURCE, sourceRows(source, selection, sourceRowType));
                targetSet.add(targetEntity, extended);
                targets.add(target);
                sourceIds.add(source.getPkValue());
            }
            if (!result.getBillReports().stream().allMatch(r -> r.getFailMessage().isEmpty())) {
                result.setSuccess(false);
                return result;
            }

            if (plugin != null) {
                for (String field : queryArgs.getSrcFields()) {
                    if (sourceRowType.getProperty(field) == null) {
                        sourceRowType.registerProperty(new DynamicProperty(field, Object.class));
                    }
                }
                Map<String, IDataEntityProperty> fldProperties = new LinkedHashMap<>();
                for (IDataEntityProperty property : sourceRowType.getProperties()) {
                    fldProperties.put(property.getName(), property);
                }
                plugin.afterConvert(new AfterConvertEventArgs(targetSet));
                plugin.afterCreateLink(new AfterCreateLinkEventArgs(targetSet, fldProperties));
            }
        } catch (RuntimeException e) {
            return fail(result, e.getMessage() == null ? e.toString() : e.getMessage());
        }

        if (save && !targets.isEmpty()) {
            OperationResult saveResult = SaveServiceHelper.saveOperate(targetEntity,
                    targets.toArray(new DynamicObject[0]), OperateOption.create());
            if (!saveResult.isSuccess()) {
                return fail(result, saveResult.getMessage());
            }
        }
        for (int i = 0; i < targets.size(); i++) {
            DynamicObject target = targets.get(i);
            BFTrackerServiceHelper.addLink(sourceEntity, sourceIds.get(i), targetEntity, target.getPkValue());
            result.addTarget(target);
        }
        return result;
    }

    private static ConvertOperationResult fail(ConvertOperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    private static AbstractConvertPlugIn createPlugin(String className, MainEntityType targetType,
                                                      OperateOption option) {
        if ("-".equals(className)) {
            return null;
        }
        AbstractConvertPlugIn plugin;
        try {
            plugin = (AbstractConvertPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("转换插件" + className + "无法创建：" + e, e);
        }
        plugin.setContext(targetType, option);
        return plugin;
    }

    // ---- the selection --------------------------------------------------------------------------------

    /** What is selected of one source bill: the whole bill, or rows of one entry (and of their sub-entry). */
    private static final class Selection {

        final Object billId;

        /** the entry whose rows are selected; null when the whole bill is */
        String entryKey;

        /** selected entry row id -> the selected rows of its sub-entry (null: all of them) */
        final Map<Object, SubSelection> entryRows = new LinkedHashMap<>();

        Selection(Object billId) {
            this.billId = billId;
        }

        boolean takes(String entry, DynamicObject row) {
            return entryKey == null || !entryKey.equals(entry) || entryRows.containsKey(DataStore.key(row.getPkValue()));
        }
    }

    private static final class SubSelection {

        final String subEntryKey;

        final Set<Object> rowIds = new HashSet<>();

        SubSelection(String subEntryKey) {
            this.subEntryKey = subEntryKey;
        }
    }

    /** Groups the selected rows by source bill, in the order they were selected. */
    private static List<Selection> select(List<ListSelectedRow> selectedRows) {
        Map<Object, Selection> selections = new LinkedHashMap<>();
        Set<Object> wholeBills = new HashSet<>();
        for (ListSelectedRow row : selectedRows) {
            Object billId = DataStore.key(row.getPrimaryKeyValue());
            Selection selection = selections.computeIfAbsent(billId, Selection::new);
            if (DataStore.isEmptyPk(row.getEntryPrimaryKeyValue()) || row.getEntryEntityKey() == null) {
                wholeBills.add(billId);
                continue;
            }
            selection.entryKey = row.getEntryEntityKey().toLowerCase();
            Object entryId = DataStore.key(row.getEntryPrimaryKeyValue());
            boolean wholeEntryRow = DataStore.isEmptyPk(row.getSubEntryPrimaryKeyValue())
                    || row.getSubEntryEntityKey() == null;
            if (wholeEntryRow) {
                selection.entryRows.put(entryId, null);
            } else if (!selection.entryRows.containsKey(entryId) || selection.entryRows.get(entryId) != null) {
                SubSelection sub = selection.entryRows.computeIfAbsent(entryId,
                        k -> new SubSelection(row.getSubEntryEntityKey().toLowerCase()));
                sub.rowIds.add(DataStore.key(row.getSubEntryPrimaryKeyValue()));
            }
        }
        for (Object billId : wholeBills) {
            Selection selection = selections.get(billId);
            selection.entryKey = null;
            selection.entryRows.clear();
        }
        return new ArrayList<>(selections.values());
    }

    /** Reports selected entry rows that the source bill does not have. */
    private static void checkRows(DynamicObject source, Selection selection, SourceBillReport report) {
        if (selection.entryKey == null) {
            return;
        }
        Set<Object> present = new HashSet<>();
        for (DynamicObject row : source.getDynamicObjectCollection(selection.entryKey)) {
            present.add(DataStore.key(row.getPkValue()));
        }
        StringBuilder messages = new StringBuilder();
        for (Object entryId : selection.entryRows.keySet()) {
            if (!present.contains(entryId)) {
                String message = String.format("源单%s的分录行%s不存在。", source.getString("billno"), entryId);
                SourceRowReport rowReport = new SourceRowReport();
                rowReport.getFailMessages().add(message);
                report.getLinkEntityRowReports().add(rowReport);
                messages.append(message);
            }
        }
        report.setFailMessage(messages.toString());
    }

    private static void failBill(SourceBillReport report, Selection selection, String message) {
        SourceRowReport rowReport = new SourceRowReport();
        rowReport.getFailMessages().add(message);
        report.getLinkEntityRowReports().add(rowReport);
        report.setFailMessage(message);
    }

    // ---- building a target bill ----------------------------------------------------------------------

    private static DynamicObject buildTarget(DynamicObject source, MainEntityType targetType, Selection selection,
                                             Map<String, String> nameMap) {
        DynamicObject target = new DynamicObject(targetType);
        copyFields(source, target, OWN_HEADER_FIELDS, nameMap);
        target.set("id", DataStore.newId());
        target.set("billno", CodeRuleServiceHelper.getNumber(targetType.getName(), target, null));
        target.set("billstatus", "A");
        IDataEntityProperty sourceBill = targetType.getProperty("sourcebillid");
        target.set("sourcebillid", sourceBill instanceof DynamicProperty && ((DynamicProperty) sourceBill).isReference()
                ? source : source.getPkValue());
        target.set("sourcebillno", source.getString("billno"));

        for (DynamicProperty entry : entries(source.getDataEntityType())) {
            String entryKey = entry.getName();
            String targetKey = nameMap.getOrDefault(entryKey, entryKey);
            if (!hasEntry(targetType, targetKey)) {
                continue;
            }
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetKey);
            if (isMultiReference(entry)) {
                copyRows(source.getDynamicObjectCollection(entryKey), targetRows);
                continue;
            }
            int seq = 0;
            for (DynamicObject sourceRow : source.getDynamicObjectCollection(entryKey)) {
                if (!selection.takes(entryKey, sourceRow) || !meetsConditions(sourceRow, nameMap)) {
                    continue;
                }
                DynamicObject targetRow = targetRows.addNew();
                copyFields(sourceRow, targetRow, OWN_ROW_FIELDS, nameMap);
                targetRow.set("id", DataStore.newId());
                targetRow.set("seq", ++seq);
                targetRow.set("entrysrcbillid", source.getPkValue());
                targetRow.set("entrysrcbillno", source.getString("billno"));
                targetRow.set("srcbillentryid", sourceRow.getPkValue());
                targetRow.set("srcseq", sourceRow.getInt("seq"));
                SubSelection sub = entryKey.equals(selection.entryKey)
                        ? selection.entryRows.get(DataStore.key(sourceRow.getPkValue())) : null;
                copySubEntries(sourceRow, targetRow, sub, nameMap);
            }
        }
        return target;
    }

    private static void copySubEntries(DynamicObject sourceRow, DynamicObject targetRow, SubSelection sub,
                                       Map<String, String> nameMap) {
        for (DynamicProperty subEntry : entries(sourceRow.getDataEntityType())) {
            String subKey = subEntry.getName();
            if (!hasEntry(targetRow.getDataEntityType(), subKey)) {
                continue;
            }
            DynamicObjectCollection targetSubRows = targetRow.getDynamicObjectCollection(subKey);
            if (isMultiReference(subEntry)) {
                copyRows(sourceRow.getDynamicObjectCollection(subKey), targetSubRows);
                continue;
            }
            int seq = 0;
            for (DynamicObject sourceSubRow : sourceRow.getDynamicObjectCollection(subKey)) {
                if (sub != null && sub.subEntryKey.equals(subKey)
                        && !sub.rowIds.contains(DataStore.key(sourceSubRow.getPkValue()))) {
                    continue;
                }
                DynamicObject targetSubRow = targetSubRows.addNew();
                copyFields(sourceSubRow, targetSubRow, OWN_ROW_FIELDS, nameMap);
                targetSubRow.set("id", DataStore.newId());
                targetSubRow.set("seq", ++seq);
                targetSubRow.set("srcdeliveryentryid", sourceSubRow.getPkValue());
            }
        }
    }

    /** Whether the row holds the value of each of the rule's row conditions ("field?value") on a field it declares. */
    private static boolean meetsConditions(DynamicObject row, Map<String, String> nameMap) {
        for (String key : nameMap.keySet()) {
            String[] condition = key.split("\\?", -1);
            if (condition.length == 2 && row.getDataEntityType().getProperty(condition[0]) != null
                    && !condition[1].equals(row.getString(condition[0]))) {
                return false;
            }
        }
        return true;
    }

    /** Copies the rows of a multi-reference field as they are. */
    private static void copyRows(DynamicObjectCollection sourceRows, DynamicObjectCollection targetRows) {
        for (DynamicObject sourceRow : sourceRows) {
            copyFields(sourceRow, targetRows.addNew(), OWN_ROW_FIELDS, Collections.emptyMap());
        }
    }

    /**
     * Copies the plain fields and references that the record holds, declaring them on the target's type,
     * negated where the rule says so, save those it leaves to the new bill; then the fields the rule pairs
     * with target fields of other names, where they hold a value, and the rule's fixed values into the
     * fields the target's level declares.
     */
    private static void copyFields(DynamicObject from, DynamicObject to, Set<String> skip, Map<String, String> nameMap) {
        DynamicObjectType toType = to.getDataEntityType();
        for (IDataEntityProperty property : from.getDataEntityType().getProperties()) {
            DynamicProperty field = (DynamicProperty) property;
            Object value = from.getRaw(field.getName());
            if (field.isEntry() || skip.contains(field.getName()) || value == null
                    || "".equals(nameMap.get(field.getName()))) {
                continue;
            }
            DynamicProperty targetField = (DynamicProperty) toType.getProperty(field.getName());
            if (targetField == null) {
                targetField = toType.registerProperty(sameKind(field));
            }
            if (targetField.isEntry()) {
                continue;
            }
            Object copied = targetField.isReference() ? value : plain(value);
            if (nameMap.containsKey("-" + field.getName()) && copied instanceof Number) {
                copied = new BigDecimal(copied.toString()).negate();
            }
            to.set(field.getName(), copied);
        }
        for (Map.Entry<String, String> pair : nameMap.entrySet()) {
            boolean fixed = pair.getKey().startsWith("'");
            Object value = fixed ? pair.getKey().replace("'", "") : plain(from.getRaw(pair.getKey()));
            if (!pair.getValue().isEmpty() && value != null && !(value instanceof DynamicObjectCollection)
                    && !(value instanceof Number && ((Number) value).doubleValue() == 0)) {
                for (String target : pair.getValue().split(",")) {
                    IDataEntityProperty targetField = toType.getProperty(target);
                    if (!fixed || targetField != null) {
                        boolean reference = targetField instanceof DynamicProperty
                                && ((DynamicProperty) targetField).isReference();
                        to.set(target, masterRecord(from.getDataEntityType().getProperty(pair.getKey()), targetField,
                                fixed && reference ? DataStore.key(value) : value));
                    }
                }
            }
        }
    }

    /** The id for a reference into an entity whose masterid refers to the source field's entity: its record's. */
    private static Object masterRecord(IDataEntityProperty from, IDataEntityProperty to, Object id) {
        if (!(from instanceof DynamicProperty && ((DynamicProperty) from).isReference()
                && to instanceof DynamicProperty && ((DynamicProperty) to).isReference())) {
            return id;
        }
        String entity = ((DynamicProperty) to).getRefEntity();
        IDataEntityProperty master = EntityMetadataCache.getDataEntityType(entity).getProperty("masterid");
        if (!(master instanceof DynamicProperty)
                || !((DynamicProperty) from).getRefEntity().equals(((DynamicProperty) master).getRefEntity())) {
            return id;
        }
        for (DynamicObject record : DataStore.rows(entity)) {
            if (DataStore.key(record.getLong("masterid")).equals(DataStore.key(id))) {
                return record.getPkValue();
            }
        }
        return null;
    }

    private static DynamicProperty sameKind(DynamicProperty field) {
        if (field.isReference()) {
            return DynamicProperty.reference(field.getName(), field.getRefEntity());
        } else if (field instanceof AmountProp) {
            return new AmountProp(field.getName());
        }
        return new DynamicProperty(field.getName(), field.getPropertyType());
    }

    /** A value as a source row holds it: references by id. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof DynamicObject.Ref) {
            return ((DynamicObject.Ref) value).getPk();
        }
        return value;
    }

    private static List<DynamicProperty> entries(DynamicObjectType type) {
        List<DynamicProperty> entries = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (((DynamicProperty) property).isEntry()) {
                entries.add((DynamicProperty) property);
            }
        }
        return entries;
    }

    private static boolean hasEntry(DynamicObjectType type, String entryKey) {
        IDataEntityProperty property = type.getProperty(entryKey);
        return property instanceof DynamicProperty && ((DynamicProperty) property).isEntry();
    }

    /** A multi-reference field is kept as an entry whose rows hold only "fbasedataid". */
    private static boolean isMultiReference(DynamicProperty entry) {
        return entry.getItemType().getProperty("fbasedataid") != null;
    }

    // ---- the source rows a plug-in reads -------------------------------------------------------------

    /**
     * The source rows of a target bill: one per selected entry row (header fields with the row's fields),
     * or one for a whole bill (header fields). References are given by id.
     */
    private static List<DynamicObject> sourceRows(DynamicObject source, Selection selection, DynamicObjectType rowType) {
        List<DynamicObject> rows = new ArrayList<>();
        if (selection.entryKey == null) {
            rows.add(sourceRow(source, null, rowType));
            return rows;
        }
        for (DynamicObject entryRow : source.getDynamicObjectCollection(selection.entryKey)) {
            if (selection.takes(selection.entryKey, entryRow)) {
                rows.add(sourceRow(source, entryRow, rowType));
            }
        }
        return rows;
    }

    private static DynamicObject sourceRow(DynamicObject source, DynamicObject entryRow, DynamicObjectType rowType) {
        DynamicObject row = new DynamicObject(rowType);
        Map<String, Object> values = new HashMap<>();
        fieldValues(source, values);
        if (entryRow != null) {
            Map<String, Object> rowValues = new HashMap<>();
            fieldValues(entryRow, rowValues);
            rowValues.forEach(values::putIfAbsent);
        }
        values.forEach(row::set);
        return row;
    }

    private static void fieldValues(DynamicObject record, Map<String, Object> values) {
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            Object value = record.getRaw(property.getName());
            if (!((DynamicProperty) property).isEntry() && value != null) {
                values.put(property.getName(), plain(value));
            }
        }
    }

    // ---- the rules -----------------------------------------------------------------------------------

    private static synchronized Map<String, String> rules() {
        if (rules != null) {
            return rules;
        }
        Map<String, String> loaded = new HashMap<>();
        nameMaps = new HashMap<>();
        // The rules come only from this classpath file, and a missing file leaves no rules at all.
        // The platform's push instead reads the conversion rules configured in its own metadata.
        InputStream in = ConvertServiceHelper.class.getResourceAsStream(RULES_FILE);
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int comment = line.indexOf('#');
                    String text = (comment >= 0 ? line.substring(0, comment) : line).trim();
                    if (text.isEmpty()) {
                        continue;
                    }
                    String[] words = text.split("\\s+");
                    String pair = words[0].toLowerCase() + "->" + words[1].toLowerCase();
                    loaded.put(pair, words[2]);
                    for (int i = 3; i < words.length; i++) {
                        String[] names = words[i].toLowerCase().split("=", -1);
                        nameMaps.computeIfAbsent(pair, k -> new HashMap<>())
                                .put(names[0], names.length > 1 ? names[1] : "");
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("conversion rules unreadable: " + RULES_FILE, e);
            }
        }
        rules = loaded;
        return rules;
    }
}
