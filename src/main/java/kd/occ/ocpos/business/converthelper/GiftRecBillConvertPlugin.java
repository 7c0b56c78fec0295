/*
 * Convert plugin that runs after a push creates target bills. For each entry row it fills in a
 * stock batch chosen by the material's outbound rule, and it rejects the push when data is
 * missing, stock is short or a batch is past its overdue date. afterCreateLink passes each bill's
 * billentry rows and org to giftRecMatchingRuleOut. That method validates every row, queries lot
 * tracks for the material within the org, and collects one match result per row. dealWithEntry
 * then either throws a shortage message through showConfirm or calls insertEntry, which writes the
 * batches and ends with the expiry check. Every rejection is raised as a KDBizException.
 */
package kd.occ.ocpos.business.converthelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.inventory.MatchRuleOutHelper;

/**
 * @Description: 下推时按出库规则匹配批次，并校验库存数量和到期日期
 */
public class GiftRecBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * The row check returns this for material with neither lot nor shelf-life management;
     * that row is left out of batch matching.
     */
    private static final String IGNORE= "ignore";

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        //取得目标数据包
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only data entities of the target main entity are processed, one target bill at a time.
        ExtendedDataEntity[] billDataEntities =
                entitySet.FindByEntityKey(this.getTgtMainType().toString());
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            //分录数据集合
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("billentry");
            // Bills without entry rows are skipped.
            if(CollectionUtils.isEmpty(entryEntity)){
                continue;
            }
            //按物料的出库规则匹配批次
            long orgId = DynamicObjectUtils.getPkValue(dataEntity,"org");
            giftRecMatchingRuleOut(entryEntity,orgId);
        }
    }

    private void giftRecMatchingRuleOut(DynamicObjectCollection selectEntrys, Long orgId){
        List<Map<String,Object>> entryInfoList = new ArrayList<>(selectEntrys.size());
        List<String> ruleList = new ArrayList<>(selectEntrys.size());
        for (DynamicObject entry:selectEntrys) {
            // indexOf gives the row's position in the collection. It is stored as "index" in the
            // match result and later used to find the row to fill and to number messages from 1.
            int index = selectEntrys.indexOf(entry);
            String confirmMsg = matchingRuleOutValidateAlertMsg(entry,index);
            // The validator returns an empty string for a row that is ready to match and IGNORE
            // for a row to skip. Any other text is an error that stops the whole push at this row.
            if(!confirmMsg.isEmpty()){
                if( IGNORE.equals(confirmMsg)){
                    continue;
                } else {
                    throw new KDBizException(confirmMsg);
                }
            }
            DynamicObject material = entry.getDynamicObject("material");
            String rule = material.getString("outboundrules");
            // ruleList and entryInfoList grow together, and only for matched rows. So position i
            // in one matches position i in the other, even when skipped rows make that position
            // differ from the entry index.
            ruleList.add(rule);
            BigDecimal qty = entry.getBigDecimal("qty");
            Map<String,Object> paramsMap = buildFilterParams(entry);
            paramsMap.put("org",orgId);
            //拼接排序规则
            List<String> orderByRule = MatchRuleOutHelper.getOrderByRule(rule);
            //过滤条件
            List<QFilter> lotintrackFilter = new ArrayList<>(16);
            //基础过滤条件
            lotintrackFilter.add(new QFilter("material", "=", material.getPkValue()));
            //基础过滤条件组织内
            lotintrackFilter.add(new QFilter("org", "=", orgId));
            //查询源数据集
            DataSet lotintracksSet = MatchRuleOutHelper.getLotinTracksDataSet(lotintrackFilter);
            //得到匹配结果集
            Map<String, Object> singleEntryMap = MatchRuleOutHelper.getInsertEntryInfo(lotintracksSet, qty, paramsMap, orderByRule);
            // Keeps the entry position so that later steps can find the row again in selectEntrys.
            singleEntryMap.put("index", index);
            entryInfoList.add(singleEntryMap);
        }
        // Every row is matched before any row is changed, so a stock failure on any row means no
        // row is written.
        dealWithEntry(entryInfoList,ruleList,selectEntrys);
    }

    /**
     * 对分录信息进行处理判断
     * @param insertEntryInfo 分录信息
     * @param ruleList 规则组合
     * @param selectEntrys 分录信息
     */
    public void dealWithEntry(List<Map<String, Object>> insertEntryInfo,List<String> ruleList,DynamicObjectCollection selectEntrys) {
        // Each row gets two checks. A row with no matched stock at all throws at once and names
        // that row. A row whose need exceeds the matched stock is only recorded, so that one
        // message can list every short row.
        Boolean isEnough = Boolean.TRUE;
        // 库存不足的行信息
        List<Map<String,Object>> paramList = new ArrayList<>();
        for (int i =0;i< insertEntryInfo.size();i++) {
            Map<String, Object> insertEntry = insertEntryInfo.get(i);
            //需求数量
            BigDecimal qty = (BigDecimal) insertEntry.get("qty");
            //匹配到的库存数量
            BigDecimal invAccCounts = (BigDecimal) insertEntry.get("count");
            String materialName = (String) insertEntry.get("materialName");
            Integer precision = (Integer) insertEntry.get("precision");
            if(BigDecimal.ZERO.compareTo(invAccCounts) == 0){
                String errorMsg = String.format(ResManager.loadKDString("第%s行的物料,物料库存不足，请检查当前分录数据和即时库存",
                        "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]),(int) insertEntry.get("index")+1);
                throw new KDBizException(errorMsg);
            }
            // 如果需求数量大于库存数量则提示
            if (qty.compareTo(invAccCounts)>0) {
                isEnough = Boolean.FALSE;
                // Example: qty 10 against 7 in stock with precision 2 gives a shortfall of 3.00.
                // The stored "index" is the position in insertEntryInfo, not the entry row number.
                BigDecimal remainQty = qty.subtract(invAccCounts);
                if (precision != null) {
                    remainQty = remainQty.setScale(precision, RoundingMode.HALF_UP);
                }
                Map<String,Object> paramMap = new HashMap<>();
                paramMap.put("index", i);
                paramMap.put("remainQty", remainQty);
                paramMap.put("materialName", materialName);
                paramList.add(paramMap);
            }
        }
        // Batches are written only when every row is fully covered.
        if(!isEnough) {
            // 需求数量大于库存，显示提醒
            showConfirm(insertEntryInfo,paramList,ruleList);
        }  else {
            // 库存充足，回写批次信息
            insertEntry(insertEntryInfo,selectEntrys);
        }
    }

    /**
     * Uses each matched row's first matched batch: lot, dates and warehouse are set on the
     * entry, then the batches' expiry dates are checked.
     */
    public void insertEntry(List<Map<String, Object>> insertEntryInfo,DynamicObjectCollection selectEntrys) {
        List<Map<Object, Object>> confirmList = new ArrayList<>(16);
        for (Map<String, Object> insertEntry : insertEntryInfo) {
        // "index" maps the match result back to its row in the bill entry collection.
        int index = (int) insertEntry.get("index");
        List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>) insertEntry.get("entryInfo");
        Map<String, Object> map = entryInfoList.get(0);
        DynamicObject selectEntry = (DynamicObject)selectEntrys.get(index);
        // Dates arrive as yyyy-MM-dd strings. An empty one becomes null, which later exempts the
        // row from the expiry check.
        Date produceDate = parseDate((String)map.get("producedate"));
        Date expiryDate = parseDate((String)map.get("expirydate"));
        selectEntry.set("lotnumber",map.get("lotnumber"));
        selectEntry.set("producedate",produceDate);
        selectEntry.set("expirydate",expiryDate);
        selectEntry.set("warehouse", map.get("warehouse"));

        DynamicObject materialInvInfo = selectEntry.getDynamicObject("material");
        //检查最新的到期日期，是否在超期日范围内
        Map<Object,Object> confirmMap = new HashMap<>();
        confirmMap.put("entryIndex",index);
        confirmMap.put("materialInvInfo", materialInvInfo);
        confirmMap.put("expiryDate", expiryDate);
        confirmMap.put("produceDate",produceDate);
        confirmList.add(confirmMap);
        }
        showExpiryDateConfirm(confirmList);
    }

    private Date parseDate(String dateStr) {
        // An empty string gives null. Text that does not parse as yyyy-MM-dd raises a business
        // exception instead of a ParseException.
        if(StringUtils.isEmpty(dateStr)){
            return null;
        }
        // A new formatter is created on each call, so no formatter instance is shared.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sd.parse(dateStr);
            return date;
        } catch (ParseException e) {
            throw new KDBizException(
                    ResManager.loadKDString("日期转换错误，请联系管理员处理！",
                            "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]));
        }
    }

    /**
     * 检查最新的到期日期，是否在超期日范围内
     * @param confirmList
     */
    private void showExpiryDateConfirm(List<Map<Object, Object>> confirmList) {
        StringBuilder alertMsg = new StringBuilder();
        // One current time is taken once and used for every row.
        Date nowDate = new Date();
        for (int i = 0; i < confirmList.size(); i++) {
            Map<Object, Object> confirmMap = confirmList.get(i);
            int rowIndex = (int) confirmMap.get("entryIndex");

            DynamicObject materialInvInfo = (DynamicObject) confirmMap.get("materialInvInfo");
            Date newExpiryDate = (Date) confirmMap.get("expiryDate");
            // A row without an expiry date is not checked.
            if (newExpiryDate == null) {
                continue;
            }
            String leadTimeUnit = materialInvInfo.getString("leadtimeunit");
            int dateOfOverdueForOut = materialInvInfo.getInt("dateofoverdueforout");
            // MatchRuleOutHelper derives the overdue date from the material's lead-time unit, its
            // overdue-for-outbound setting and the expiry date. The row fails when the current
            // time is after that date.
            Date overdueDate = MatchRuleOutHelper.getDateOfOverdue(leadTimeUnit, dateOfOverdueForOut, newExpiryDate);

            if (nowDate.after(overdueDate)) {
                String newExpiryDateStr = getDateStr(newExpiryDate);
                String msg = String.format(ResManager.loadKDString("第%s行的物料[%s]到期日期为[%s],",
                        "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]),rowIndex+1, materialInvInfo.get("masterid.name"), newExpiryDateStr);
                alertMsg.append(msg);
            }
        }
        // All overdue rows are reported in one exception. Nothing is thrown when no row is
        // overdue.
        if (alertMsg.length() > 0) {
            throw new KDBizException(alertMsg.toString());
        }
    }

    /**
     * Formats with the same yyyy-MM-dd pattern that parseDate reads.
     */
    private String getDateStr(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = sd.format(date);
        return dateStr;
    }

    /**
     * Called only when at least one row is short, so in practice it always ends by throwing, with
     * one message part per short row.
     */
    private void showConfirm(List<Map<String, Object>> entryInfoList, List<Map<String, Object>> paramList,List<String> ruleList) {
        if (null != entryInfoList) {
            StringBuilder detailMsg = new StringBuilder();
            for (int i = 0; i < paramList.size(); i++) {
                Map<String, Object> map = paramList.get(i);
                int index = (int)map.get("index");
                BigDecimal remainQty = (BigDecimal)map.get("remainQty");
                String materialName = (String)map.get("materialName");
                // index is a position in the match list, which also indexes ruleList. The
                // displayed row number is the stored entry index plus one.
                String outRule = MatchRuleOutHelper.getOutRule(ruleList.get(index));
                String msg = String.format(ResManager.loadKDString("第%s行的物料:%s %s, 不足数量为：%s;","GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]), (int) entryInfoList.get(index).get("index")+1,materialName,outRule,remainQty);
                detailMsg.append(msg);
            }
            throw new KDBizException(detailMsg.toString());
        }
    }


    /**
     * Collects the stock dimension values that the matcher compares against. The caller adds "org"
     * afterwards.
     */
    private Map<String,Object> buildFilterParams(DynamicObject entry){
        Map<String,Object> paramsMap = new HashMap<>();
        DynamicObject auxpty = entry.getDynamicObject("auxpty");
        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        DynamicObject baseunit = entry.getDynamicObject("baseunit");
        DynamicObject warehouse = entry.getDynamicObject("warehouse");
        DynamicObject location = entry.getDynamicObject("location");
        DynamicObject outinvtype = entry.getDynamicObject("outinvtype");
        DynamicObject outinvstatus = entry.getDynamicObject("outinvstatus");
        Object ownertype = entry.get("outownertype");
        DynamicObject owner = entry.getDynamicObject("outowner");
        Object keepertype = entry.get("outkeepertype");
        DynamicObject keeper = entry.getDynamicObject("outkeeper");
        DynamicObject unit = entry.getDynamicObject("unit");
        // Aux property, warehouse and location are put only when the row sets them. When they are
        // empty, their keys are left out of the map.
        if(null!=auxpty){
            paramsMap.put("auxpty",auxpty.getPkValue());
        }
        if(null!=warehouse){
            paramsMap.put("warehouse",warehouse.getPkValue());
        }
        if(null!=location){
            paramsMap.put("location",location.getPkValue());
        }
        // Material here is the master record behind the row's material, not the row's material
        // itself.
        paramsMap.put("material", DynamicObjectUtils.getPkValue(material));
        paramsMap.put("invstatus", DynamicObjectUtils.getPkValue(outinvstatus));
        paramsMap.put("baseunit", DynamicObjectUtils.getPkValue(baseunit));
        paramsMap.put("unit", DynamicObjectUtils.getPkValue(unit));
        paramsMap.put("invtype", DynamicObjectUtils.getPkValue(outinvtype));
        paramsMap.put("ownertype", ownertype);
        paramsMap.put("owner", DynamicObjectUtils.getPkValue(owner));
        paramsMap.put("keepertype", keepertype);
        paramsMap.put("keeper", DynamicObjectUtils.getPkValue(keeper));
        return paramsMap;
    }



    /**
     * Returns one of three results: an empty string for a row that is ready to match, IGNORE for a
     * row to skip, or an error text that the caller throws.
     */
    private String matchingRuleOutValidateAlertMsg(DynamicObject entry,int index) {
        DynamicObject material = entry.getDynamicObject("material");
        DynamicObject unit = entry.getDynamicObject("unit");
        BigDecimal qty = entry.getBigDecimal("qty");
        DynamicObject outInvType = entry.getDynamicObject("outinvtype");
        DynamicObject outInvStatus = entry.getDynamicObject("outinvstatus");
        Object outOwnerType = entry.get("outownertype");
        DynamicObject outOwner = entry.getDynamicObject("outowner");
        Object outKeeperType = entry.get("outkeepertype");
        DynamicObject outKeeper = entry.getDynamicObject("outkeeper");
        StringBuilder alertMsg = new StringBuilder();
        // Every required field is checked so that one message names all missing ones. Example: a
        // missing unit plus a zero quantity on the third row gives "第3行" followed by "计量单位、数量不能为空
        // ".
        if (null == material || null == unit || null == outKeeper || null == outInvType || null == outInvStatus
        || null == outOwnerType || null == outOwner || null == outKeeperType || BigDecimal.ZERO.compareTo(qty) == 0) {
            if(null == material){
                alertMsg.append(ResManager.loadKDString("物料编码",
                        "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]));
            }
            
            if (null == unit) {
                appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("计量单位",
                        "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]));
            }

            if (BigDecimal.ZERO.compareTo(qty) == 0) {
                appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("数量",
                        "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]));
            }

            if (null == outInvType) {
                appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("出库库存类型",
                        "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]));
            }
            if (null == outInvStatus) {
                appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("出库库存状态",
                        "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]));
            }

            if (null == outOwnerType) {
                appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("出库货主类型",
                        "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]));
            }
            if (null == outOwner) {
                appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("出库货主",
                        "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]));
            }
            if (null == outKeeperType) {
                appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("出库保管者类型",
                        "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]));
            }
            if (null == outKeeper) {
                appendSpaceMark(alertMsg);
                alertMsg.append(ResManager.loadKDString("出库保管者",
                        "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]));
            }
            alertMsg.append(ResManager.loadKDString("不能为空 ",
                    "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]));
            String msg = String.format(ResManager.loadKDString("第%s行",
                    "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]),index+1);
            // The row prefix is inserted at the front after the field names are built.
            alertMsg.insert(0, msg);
        }
        if (alertMsg.length() > 0) {
            return alertMsg.toString();
        }
        if (material != null && !material.getBoolean("enablelot") && !material.getBoolean("enableshelflifemgr")) {
            return IGNORE;
        }
        // A lot-managed material must have an outbound rule. A material with shelf-life management
        // only passes on with whatever rule it has.
        if(material != null && material.getBoolean("enablelot") && StringUtils.isEmpty(material.getString("outboundrules"))){
            String msg = String.format(ResManager.loadKDString("第%s行物料未设置出库规则",
                    "GiftRecBillConvertPlugin", "occ-ocpos-business", new Object[0]),index+1);
            return msg;
        }
        // Falls through to the empty string, which means the row is ready for matching.
        return alertMsg.toString();
    }

    /**
     * The '、' separator goes only between field names, never before the first one.
     */
    private void appendSpaceMark(StringBuilder alertMsg) {
        if (alertMsg.length() > 0) {
            alertMsg.append('、');
        }
    }
}
