/*
 * Creates electronic warranty records ("ocpos_electwarranty") from a sales order's goods entries,
 * and later copies status changes from those entries onto the records. addNewElectWarranty loads
 * the warranty models for the order's branch and goods. For each goods entry it picks the first
 * model that matches and builds a record from the order, the entry, the entry's first delivery row
 * and the model's scheme and content rows. It saves all built records in one call inside a new
 * transaction. updateElectWarranty reloads entries by id and batch-updates close and delivery
 * status on the stored records, which are keyed by entry id; both transactional methods log and
 * roll back on error instead of rethrowing.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.pos.ItemClassNodeUtil;
import kd.occ.ocdbd.common.util.StringUtil;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 电子保修单辅助类
 *
 */
public class ElectWarrantyHelper {

    /**
     * 日志对象
     */
    private static final Log LOG = LogFactory.getLog(ElectWarrantyHelper.class, "ocpos");

    /**
     * 添加新电子保修单
     *
     * @param dataEntity 订单对象
     */
    @SdkDeprecated
    public static void addNewElectWarranty(DynamicObject dataEntity) {

        // A new transaction is opened so that rolling back here covers only the warranty work done
        // in this call.
        TXHandle ts = TX.requiresNew();

        try {

            // The branch id is used twice: to narrow the model query and to test each model's
            // branch rows during matching.
            long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");

            DynamicObjectCollection goodsEntries = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,
                    "goodsentryentity");

            // The goods collection is copied into a plain list to reach the List overload, which
            // drops booked entries and entries without goods before querying.
            DynamicObject[] electWarrantyModes = getElectWarrantyModes(branchId, new ArrayList<>(goodsEntries));

            // Matching and saving happen here. Any exception thrown by them lands in the catch
            // below.
            matchElectWarrantyModes(dataEntity, branchId, goodsEntries, electWarrantyModes);

        } catch (Exception ex) {

            // The exception is swallowed after rollback and logging, so the caller cannot tell
            // from this method whether any warranty was created.
            ts.markRollback();

            LOG.error("电子保修单生成失败，原因：" + StringUtil.getErrorMsg(ex));

        } finally {

            // The finally block closes the transaction on both the normal and the failing path.
            if (ts != null) {

                ts.close();

            }

        }

    }

    /**
     * 获取电子保修模型
     *
     * @param branchId     线下渠道标识
     * @param goodsEntries 商品分录
     * @return 电子保修模型
     */
    public static DynamicObject[] getElectWarrantyModes(long branchId, List<DynamicObject> goodsEntries) {

        // The entry count only sizes the id set; the set may end up smaller.
        int size = goodsEntries.size();

        Set<Long> goodsIds = new HashSet<>(size);

        goodsEntries.forEach(goodsEntry -> {

            // Booked entries are left out of the query, just as buildElectWarranty returns null
            // for them.
            boolean isBook = DynamicObjectUtils.getBoolean(goodsEntry, "isbook");

            if (!isBook) {

                long goodsId = DynamicObjectUtils.getPkValue(goodsEntry, "goodsid");

                // A zero goods id means no goods is set, so it is skipped. For example, entries
                // [goods 101, booked], [goods 202] and [no goods] give the set {202}.
                if (goodsId > 0L) {

                    goodsIds.add(goodsId);

                }

            }

        });

        // Even an empty id set still loads all-goods models and models with class rows, because
        // those filters are OR-ed with the goods filter.
        return getElectWarrantyModes(branchId, goodsIds);

    }

    /**
     * 更新电子保修单
     *
     * @param entryIds 销售单商品分录主键
     */
    public static void updateElectWarranty(List<Long> entryIds) {

        // Runs in its own transaction, like addNewElectWarranty.
        TXHandle ts = TX.requiresNew();

        try {

            ORM orm = ORM.create();

            // The entry-level type lets goods entries be loaded straight from their own primary
            // keys without loading the parent orders.
            DynamicObjectType entityType = (DynamicObjectType) orm.getDataEntityType("ocpos_saleorder.goodsentryentity");

            // If none of the ids load, the method returns early; the finally block still closes
            // the transaction.
            DynamicObject[] entryEntities = BusinessDataServiceHelper.load(entryIds.toArray(), entityType);

            if (entryEntities == null || entryEntities.length <= 0) {

                return;

            }

            List<Object[]> params =  new ArrayList<>();

            for (DynamicObject entryEntity : entryEntities) {

                DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(
                        entryEntity, "salesorderdelivery");

                // Entries without delivery rows are skipped; buildElectWarranty creates no record
                // for such entries either.
                if (CollectionUtils.isEmpty(deliveryEntities)) {

                    continue;

                }

                // Values must be added in the order of the SQL placeholders: close status,
                // delivery status, then entry id.
                List<Object> values = new ArrayList<>(16);

                String closeStatus = DynamicObjectUtils.getString(entryEntity, "rowclosestatus");

                values.add(closeStatus);

                // Only the first delivery row is read, the same row fullMainInfo copied when the
                // record was built.
                long deliveryStatusId = DynamicObjectUtils.getPkValue(deliveryEntities.get(0),
                        "deliverystatus");

                values.add(deliveryStatusId);

                long entryId = DynamicObjectUtils.getPkValue(entryEntity);

                values.add(entryId);

                // Each entry contributes one parameter row to the batch.
                params.add(values.toArray());

            }

            if (!CollectionUtils.isEmpty(params)) {

                String updateSql = "update t_ocpos_electwarranty set fclosestatus = ?, "
                        + "fdeliverystatus = ? where fbillentryid = ?";

                // The direct SQL on the "drp" route changes only these two columns. Entry ids with
                // no stored warranty match no row and change nothing.
                DB.executeBatch(new DBRoute("drp"), updateSql, params);

            }

        } catch (Exception ex) {

            // As in addNewElectWarranty, the failure is rolled back and logged, not rethrown.
            ts.markRollback();

            LOG.error("电子保修单生成失败，原因：" + StringUtil.getErrorMsg(ex));

        } finally {

            if (ts != null) {

                ts.close();

            }

        }

    }

    /**
     * 获取电子保修模型
     *
     * @param branchId 线下渠道标识
     * @param goodsIds 商品标识列表
     * @return 电子保修模型
     */
    public static DynamicObject[] getElectWarrantyModes(long branchId, Set<Long> goodsIds) {

        // The final filter is: common status AND (controlmethod "0" OR a branch row for this
        // branch with isapply set) AND (isallgoods OR a goods row for one of these goods OR any
        // goods row of type "2").
        QFilter branchFilter0 = new QFilter("controlmethod", "=", "0");

        // Branch conditions are tested per model here. buildElectWarranty repeats them on the
        // loaded rows to decide which case applies.
        QFilter branchFilter1 = new QFilter("treeentryentity.branch.id", "=", branchId);

        branchFilter1.and("treeentryentity.isapply", "=", Boolean.TRUE);

        QFilter goodsFilter0 = new QFilter("isallgoods", "=", Boolean.TRUE);

        QFilter goodsFilter1 = new QFilter("goodsentry.goodsid.id", "in", goodsIds);

        // Type "2" rows are the class rows checked in matchSpecificGoodsClass. They are loaded
        // whatever their class, and the class test happens in memory later.
        QFilter goodsFilter2 = new QFilter("goodsentry.type", "=", "2");

        // The common status filter is the base; the branch group and the goods group are AND-ed
        // onto it.
        QFilter filter1 = F7Utils.getCommonStatusFilter();

        filter1.and(branchFilter0.or(branchFilter1));

        filter1.and(goodsFilter0.or(goodsFilter1).or(goodsFilter2));

        // 加载电子保修单模型
        return BusinessDataServiceHelper.load("ocdbd_electwarranty_model", getSelectFields(), filter1.toArray());

    }

    /**
     * 获取参与查询的字段
     *
     * @return 查询字段
     */
    private static String getSelectFields() {

        // The select list names every field that the model's metadata reports, so the loaded
        // models carry the values that matching and building read.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ocdbd_electwarranty_model");

        Object[] selectFields = entityType.getAllFields().values().stream().map(IMetadata::getName).toArray();

        return StringUtils.join(selectFields, ',');

    }

    /**
     * 匹配电子保修模型
     *
     * @param dataEntity     订单对象
     * @param branchId       线下渠道标识
     * @param entryEntities  商品分录
     * @param electWarranties 电子保修模型列表
     */
    private static void matchElectWarrantyModes(DynamicObject dataEntity, long branchId,
                                                DynamicObjectCollection entryEntities,
                                                DynamicObject[] electWarranties) {

        // Collects at most one record per goods entry.
        List<DynamicObject> electWarrantyList = new ArrayList<>();

        for (DynamicObject entryEntity : entryEntities) {

            // A null result means the entry is booked, has no delivery row, or matched no model.
            DynamicObject electWarranty = buildElectWarranty(dataEntity, branchId, entryEntity, electWarranties);

            if (electWarranty != null) {

                electWarrantyList.add(electWarranty);

            }

        }

        if (!CollectionUtils.isEmpty(electWarrantyList)) {

            // All records are saved in one call. When nothing matched, no save is made.
            SaveServiceHelper.save(electWarrantyList.toArray(new DynamicObject[0]));

        }

    }

    /**
     * 构建保修对象
     *
     * @param dataEntity       订单对象
     * @param branchId         线下渠道标识
     * @param entryEntity      商品分录
     * @param electWarrantyModes 电子保修模型列表
     * @return 保修对象
     */
    public static DynamicObject buildElectWarranty(DynamicObject dataEntity, long branchId,
                                                   DynamicObject entryEntity, DynamicObject[] electWarrantyModes) {

        // Public entry point per goods entry. The models passed in are expected to come from
        // getElectWarrantyModes or an equivalent load.
        DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity,
                "salesorderdelivery");

        if (CollectionUtils.isEmpty(deliveryEntities)) {

            return null;

        }

        boolean isBook = DynamicObjectUtils.getBoolean(entryEntity, "isbook");

        if (isBook) {

            return null;

        }

        long goodsId = DynamicObjectUtils.getPkValue(entryEntity, "goodsid");

        long classId = DynamicObjectUtils.getPkValue(entryEntity, "goodsclass");

        // With no class on the entry, classIds stays empty, so no class-based rule can match.
        Set<Object> classIds = new HashSet<>(1);

        if (classId != 0L) {

            // The class id is expanded through ItemClassNodeUtil.queryAllItemClasses. Model class
            // rows are then checked against the returned set.
            classIds = ItemClassNodeUtil.queryAllItemClasses(new HashSet<>(Collections.singleton(classId)));

        }

        // Only the first delivery row feeds the record, matching what updateElectWarranty reads
        // later.
        DynamicObject deliveryEntity = deliveryEntities.get(0);

        // Models are tried in load order, and the first model that passes any of the six tests
        // wins. Precedence among the six tests applies only within one model. For example, if
        // model A is "all branches, all goods" and a later model B names this branch and goods, A
        // still wins because it comes first.
        for (DynamicObject electWarrantyMode : electWarrantyModes) {

            String ctrlMode = DynamicObjectUtils.getString(electWarrantyMode, "controlmethod");

            DynamicObjectCollection branchEntities = DynamicObjectUtils.getDynamicObjectCollection(
                    electWarrantyMode, "treeentryentity");

            boolean isAllGoods = DynamicObjectUtils.getBoolean(electWarrantyMode, "isallgoods");

            DynamicObjectCollection goodsEntities = DynamicObjectUtils.getDynamicObjectCollection(
                    electWarrantyMode, "goodsentry");

            // 指定渠道，指定商品
            if (matchSpecificBranch(branchEntities, branchId)
                    && matchSpecificGoods(goodsEntities, goodsId)) {

                // A specific branch with a specific goods id is the narrowest case and is tested
                // first within a model.
                return buildElectWarranty(dataEntity, entryEntity, deliveryEntity, electWarrantyMode);

            }

            // 指定渠道，指定商品分类
            if (matchSpecificBranch(branchEntities, branchId)
                    && matchSpecificGoodsClass(goodsEntities, classIds)) {

                return buildElectWarranty(dataEntity, entryEntity, deliveryEntity, electWarrantyMode);

            }

            // 指定渠道，所有商品
            if (matchSpecificBranch(branchEntities, branchId) && isAllGoods) {

                return buildElectWarranty(dataEntity, entryEntity, deliveryEntity, electWarrantyMode);

            }

            // 所有渠道，指定商品
            if (StringUtils.equals(ctrlMode, "0") && matchSpecificGoods(goodsEntities, goodsId)) {

                // Control method "0" means the model applies to every branch, the same value the
                // query filter accepts.
                return buildElectWarranty(dataEntity, entryEntity, deliveryEntity, electWarrantyMode);

            }

            // 所有渠道，指定商品分类
            if (StringUtils.equals(ctrlMode, "0") && matchSpecificGoodsClass(goodsEntities, classIds)) {

                return buildElectWarranty(dataEntity, entryEntity, deliveryEntity, electWarrantyMode);

            }

            // 所有渠道，所有商品
            if (StringUtils.equals(ctrlMode, "0") && isAllGoods) {

                return buildElectWarranty(dataEntity, entryEntity, deliveryEntity, electWarrantyMode);

            }

        }

        // No model matched, so the entry gets no warranty.
        return null;

    }

    /**
     * 指定渠道
     *
     * @param branchEntities 渠道明细
     * @param branchId 线下渠道标识
     * @return 布尔值
     */
    private static boolean matchSpecificBranch(DynamicObjectCollection branchEntities, long branchId) {

        // A model with no branch rows can still match through control method "0".
        if (CollectionUtils.isEmpty(branchEntities)) {

            return false;

        }

        // A row counts only if it names this branch and is marked as applied. Rows for other
        // branches are ignored.
        return branchEntities.stream().anyMatch(branchEntry ->
                DynamicObjectUtils.getPkValue(branchEntry, "branch") == branchId
                        && DynamicObjectUtils.getBoolean(branchEntry, "isapply"));

    }

    /**
     * 指定商品
     *
     * @param goodsEntities 商品对象
     * @param goodsId 商品标识
     * @return 布尔值
     */
    private static boolean matchSpecificGoods(DynamicObjectCollection goodsEntities, long goodsId) {

        if (CollectionUtils.isEmpty(goodsEntities)) {

            return false;

        }

        // Any row with the same goods id matches, whatever its type.
        return goodsEntities.stream().anyMatch(
                goodsEntry -> DynamicObjectUtils.getPkValue(goodsEntry, "goodsid") == goodsId);

    }

    /**
     * 指定商品分类
     *
     * @param goodsEntities 电子保修商品分录
     * @param classIds 商品分类标识列表
     * @return 布尔值
     */
    private static boolean matchSpecificGoodsClass(DynamicObjectCollection goodsEntities, Set<Object> classIds) {

        if (CollectionUtils.isEmpty(goodsEntities)) {

            return false;

        }

        // A row matches only when it is of type "2" and its goodsclassifyid is in the expanded
        // class set.
        return goodsEntities.stream().anyMatch(goodsEntry -> classIds.contains(
                DynamicObjectUtils.getPkValue(goodsEntry, "goodsclassifyid"))
                && StringUtils.equals(DynamicObjectUtils.getString(goodsEntry, "type"), "2"));

    }

    /**
     * 构建保修对象
     *
     * @param dataEntity       订单对象
     * @param entryEntity      商品分录
     * @param deliveryEntity     物流信息对象
     * @param electWarrantyMode 保修模型
     * @return 保修对象
     */
    private static DynamicObject buildElectWarranty(DynamicObject dataEntity, DynamicObject entryEntity,
                                                    DynamicObject deliveryEntity, DynamicObject electWarrantyMode) {

        // The new record starts empty. It is filled in three steps, and none of them saves it.
        DynamicObject electWarranty = BusinessDataServiceHelper.newDynamicObject("ocpos_electwarranty");

        // The user may be null when the lookup fails, and then the user fields are set to null.
        DynamicObject user = getUser();

        fullBaseInfo(user, electWarranty);

        fullMainInfo(dataEntity, entryEntity, deliveryEntity, electWarrantyMode, electWarranty);

        fullOtherInfo(electWarrantyMode, electWarranty);

        return electWarranty;

    }

    /**
     * 填充主体信息
     *
     * @param dataEntity       订单对象
     * @param entryEntity      商品分录
     * @param deliveryEntity     物流信息对象
     * @param electWarrantyMode 保修模型
     * @param electWarranty    保修对象
     */
    private static void fullMainInfo(DynamicObject dataEntity, DynamicObject entryEntity, DynamicObject deliveryEntity,
                                     DynamicObject electWarrantyMode, DynamicObject electWarranty) {

        // 订单编码
        String billNo = DynamicObjectUtils.getString(dataEntity, "billno");

        // The record takes the order's bill number, so all records from one order share it.
        electWarranty.set("billno", billNo);

        // 保修期
        String warrantyPeriod = DynamicObjectUtils.getString(electWarrantyMode, "warrantyperiod");

        electWarranty.set("warrantyperiod", warrantyPeriod);

        // 生效时间
        Date effectTime = DynamicObjectUtils.getDate(dataEntity, "bizdate");

        electWarranty.set("effecttime", effectTime);

        // 预计过保时间
        Date predictTime = DateUtil.monthAdd(effectTime, CommonUtil.formatStringToInt(warrantyPeriod));

        // The expected expiry is the business date plus the warranty period in months. For
        // example, a period of "12" puts it twelve months after the business date.
        electWarranty.set("predicttime", predictTime);

        // 关闭状态
        String closeStatus = DynamicObjectUtils.getString(dataEntity, "closestatus");

        // This is the order-level close status. updateElectWarranty later overwrites the stored
        // column with the entry's rowclosestatus.
        electWarranty.set("closestatus", closeStatus);

        // 归属门店
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(dataEntity, "salebranchid");

        electWarranty.set("salebranchid", branch);

        // 会员
        DynamicObject member = DynamicObjectUtils.getDynamicObject(dataEntity, "member");

        electWarranty.set("member", member);

        // 币种
        DynamicObject currency = DynamicObjectUtils.getDynamicObject(dataEntity, "currencyid");

        electWarranty.set("currencyid", currency);

        // 单据备注
        String content = DynamicObjectUtils.getString(dataEntity, "billcomment");

        electWarranty.set("content", content);

        // 适用地区
        electWarranty.set("usingzones", "中国大陆");

        // 销售单分录
        long billEntryId = DynamicObjectUtils.getPkValue(entryEntity);

        // The entry id is the key that updateElectWarranty's SQL uses to find this record through
        // fbillentryid.
        electWarranty.set("billentryid", billEntryId);

        // 商品
        DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryEntity, "goodsid");

        electWarranty.set("goodsid", goods);

        // 物料
        DynamicObject material = DynamicObjectUtils.getDynamicObject(entryEntity, "materielid");

        electWarranty.set("materielid", material);

        // 原币价税合计
        BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(entryEntity, "balamount");

        electWarranty.set("balamount", balAmount);

        // 销售数量
        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(entryEntity, "saleqty");

        electWarranty.set("saleqty", saleQty);

        // 销售单位
        DynamicObject unit = DynamicObjectUtils.getDynamicObject(entryEntity, "unit");

        electWarranty.set("unit", unit);

        // 销售员
        DynamicObject saler = DynamicObjectUtils.getDynamicObject(entryEntity, "goodssaler");

        electWarranty.set("saler", saler);

        // 销售部门
        DynamicObject dept = DynamicObjectUtils.getDynamicObject(entryEntity, "saledepartment");

        electWarranty.set("saledepartment", dept);

        // 客户手机号
        String phone = DynamicObjectUtils.getString(deliveryEntity, "deliverphonenumber");

        // Customer phone and name come from the delivery row, not from the member.
        electWarranty.set("customerphone", phone);

        // 联系人姓名
        String consignee = DynamicObjectUtils.getString(deliveryEntity, "consignee");

        electWarranty.set("customername", consignee);


        // 具体地址
        String address = DynamicObjectUtils.getString(deliveryEntity, "fulladdress");

        electWarranty.set("fulladdress", address);

        // 发货状态
        DynamicObject status = DynamicObjectUtils.getDynamicObject(deliveryEntity, "deliverystatus");

        // Delivery status is copied as it is now, and updateElectWarranty refreshes it later.
        electWarranty.set("deliverystatus", status);

        // 库存类型
        DynamicObject invType = DynamicObjectUtils.getDynamicObject(deliveryEntity, "deliverystocktype");

        electWarranty.set("invtype", invType);

    }

    /**
     * 填充基础信息
     *
     * @param user          用户对象
     * @param electWarranty 保修对象
     */
    private static void fullBaseInfo(DynamicObject user, DynamicObject electWarranty) {

        // 创建人
        electWarranty.set("creator", user);

        // 创建时间
        electWarranty.set("createtime", TimeServiceHelper.now());

        // 修改人
        electWarranty.set("modifier", user);

        // 修改时间
        electWarranty.set("modifytime", TimeServiceHelper.now());

        // 审核人
        electWarranty.set("auditor", user);

        // 审核时间
        electWarranty.set("auditdate", TimeServiceHelper.now());

        // 单据状态
        electWarranty.set("billstatus", StatusEnum.AUDIT.getValue());

    }

    /**
     * 填充其他信息
     *
     * @param electWarrantyMode 保修模型
     * @param electWarranty   保修对象
     */
    private static void fullOtherInfo(DynamicObject electWarrantyMode, DynamicObject electWarranty) {

        // 保修方案
        DynamicObjectCollection schemeEntities = DynamicObjectUtils.getDynamicObjectCollection(
                electWarrantyMode, "electscheme");

        // A model with no scheme rows leaves the record without scheme entries.
        if (CollectionUtils.isEmpty(schemeEntities)) {

            return ;

        }

        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(
                electWarranty, "entryentity");

        for (DynamicObject schemeEntity : schemeEntities) {

            // One entry is added per scheme row before its content is checked, so a scheme with no
            // content still appears with only its title.
            DynamicObject entryEntity = entryEntities.addNew();

            // 方案主题
            String scheme = DynamicObjectUtils.getString(schemeEntity, "scheme");

            entryEntity.set("scheme", scheme);

            // 方案内容
            DynamicObjectCollection contentEntities = DynamicObjectUtils.getDynamicObjectCollection(
                    schemeEntity, "electcontent");

            // The empty-content case keeps the entry already added but gives it no sub-entries.
            if (CollectionUtils.isEmpty(contentEntities)) {

                continue;

            }

            DynamicObjectCollection subEntryEntities = DynamicObjectUtils.getDynamicObjectCollection(
                    entryEntity, "subentryentity");

            for (DynamicObject contentEntity : contentEntities) {

                // Each content row becomes one sub-entry under the entry for its scheme.
                DynamicObject subEntryEntity = subEntryEntities.addNew();

                // 类目
                String title = DynamicObjectUtils.getString(contentEntity, "electtitle");

                subEntryEntity.set("electtitle", title);

                // 内容
                String content = DynamicObjectUtils.getString(contentEntity, "schemecontent");

                subEntryEntity.set("schemecontent", content);

            }

        }

    }

    /**
     * 获取当前用户
     *
     * @return 用户对象
     */
    private static DynamicObject getUser() {

        try {

            // Any failure during lookup returns null, so building goes on without a creator,
            // modifier or auditor instead of aborting.
            long userId = UserServiceHelper.getCurrentUserId();

            return BusinessDataServiceHelper.loadSingle(userId, "bos_user");

        } catch (Exception ex) {

            return null;

        }

    }

}
