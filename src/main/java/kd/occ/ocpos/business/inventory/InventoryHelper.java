/*
 * Static lookups for defaulting inventory bill fields: the inventory scheme for a bill form and
 * business type, lot sort orders, default in/out inventory status and type from a scheme's entry
 * rows, and default owner or keeper ids. Owner defaults first turn the org into a linked
 * accounting org or its company, then choose between org and customer by type. Keeper defaults use
 * the org id as given. The id lookups return 0 when nothing is found.
 */
package kd.occ.ocpos.business.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 库存相关帮助类
 *
 */
public class InventoryHelper {

    /**
     * 根据单据编码和业务类型ID，获取库存操作方案ID
     *
     * @param billFormID
     * @param bizTypeId
     * @return
     */
    public static long getInvSchemeByEntityAndBizType(String billFormID, long bizTypeId) {
        // A missing form or a zero business type returns 0 without querying.
        if (billFormID == null || bizTypeId == 0) {
            return 0L;
        }
        QFilter filter = new QFilter("billform", "=", billFormID);
        filter.and("bitypeentry.biztype", "=", bizTypeId);
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        //允许手工新增
        filter.and("bitypeentry.allowmanualadd", "=", "1");
        // Keys are ordered by number and capped at one, so the lowest-numbered enabled scheme that
        // allows manual add is returned.
        List<Object> invSchemeIds = QueryServiceHelper.queryPrimaryKeys("im_invscheme", filter.toArray(),
                "number", 1);
        if (CollectionUtils.isEmpty(invSchemeIds)) {
            return 0L;
        }
        return CommonUtil.formatObejctToLong(invSchemeIds.get(0));
    }

    /**
     * Maps a rule code to ORDER BY clauses. A sorts oldest first by biz time, create time and lot
     * number; B is the reverse; C sorts by lot number only; D by earliest expiry. Any other code
     * yields an empty list, and a null rule throws NullPointerException from the string switch.
     */
    public static List<String> getOrderByRule(String rule) {
        List<String> orderByRule = new ArrayList<>();
        switch (rule) {
            case "A":
                orderByRule.add("biztime asc");
                orderByRule.add("createtime asc");
                orderByRule.add("lotnumber asc");
                break;
            case "B":
                orderByRule.add("biztime desc");
                orderByRule.add("createtime desc");
                orderByRule.add("lotnumber desc");
                break;
            case "C":
                orderByRule.add("lotnumber asc");
                break;
            case "D":
                orderByRule.add("expirydate asc");
                break;
            default:
                break;

        }
        return orderByRule;
    }

    public static DataSet getLotInTracksDataSet(List<QFilter> filters) {
        String selectFields = "material.masterid as masterid, material as materialid";

        // Selects only the master id and material id of matching lot records, with no ordering.
        return QueryServiceHelper.queryDataSet("LotInTrack", "im_lotintrack",
                selectFields, filters.toArray(new QFilter[0]), "");
    }

    public static DynamicObject getDefaultInvStatus(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme,
                "invstatusentry",
                "invstatusisdefault",
                "invstatus");
    }

    public static DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme,
                "outinvstatusentry",
                "outinvstatusisdefault",
                "outinvstatus");
    }

    public static DynamicObject getDefaultInvType(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme,
                "invtypeentry",
                "invtypeisdefault",
                "invtype");
    }

    public static DynamicObject getDefaultOutInvType(DynamicObject invScheme) {
        return getDefaultInvTypeOrStatus(invScheme,
                "outinvtypeentry",
                "outinvtypeisdefault",
                "outinvtype");
    }

    /**
     * Returns the target of the first entry row flagged default, otherwise the first row's target.
     * For example, rows [X not default, Y default] give Y, and rows [X, Y] with neither default
     * give X. Returns null when the entry collection is empty.
     */
    private static DynamicObject getDefaultInvTypeOrStatus(DynamicObject invScheme,
                                                           String invTypeOrStatusEntry,
                                                           String invTypeOrStatusIsDefault,
                                                           String invTypeOrStatus) {
        DynamicObjectCollection entries = DynamicObjectUtils.getDynamicObjectCollection(invScheme, invTypeOrStatusEntry);
        DynamicObject defaultInvTypeOrStatus = null;
        if (!CollectionUtils.isEmpty(entries)) {
            for (DynamicObject entry : entries) {
                if (entry.getBoolean(invTypeOrStatusIsDefault)) {
                    defaultInvTypeOrStatus = entry.getDynamicObject(invTypeOrStatus);
                    break;
                }
            }
            if (defaultInvTypeOrStatus == null) {
                defaultInvTypeOrStatus = entries.get(0).getDynamicObject(invTypeOrStatus);
            }
        }
        return defaultInvTypeOrStatus;
    }

    /**
     * 从源组织、客户取默认货主
     *
     * @param type
     * @param orgId
     * @param customerId
     * @return
     */
    public static long getDefaultOwner(String type, long orgId, long customerId) {
        return getDefOwnerValue(type, orgId, customerId);
    }

    public static long getDefaultKeeper(String type, long orgId, long customerId) {
        return getDefKeeper(type, orgId, customerId);
    }

    public static long getDefaultOutOwner(String type, long orgId, long customerId) {
        return getDefOwnerValue(type, orgId, customerId);
    }

    public static long getDefaultOutKeeper(String type, long orgId, long customerId) {
        return getDefKeeper(type, orgId, customerId);
    }

    /**
     * A blank type returns 0 before any org lookup. Otherwise the org id is first replaced by its
     * default owner org.
     */
    private static long getDefOwnerValue(String type, long orgId, long customerId) {
        if (StringUtils.isBlank(type)) {
            return 0L;
        }
        long defOwnerId = getOwnerDefValue(orgId);
        return getOwnerOrKeeperByType(type, defOwnerId, customerId);
    }

    /**
     * Unlike the owner path, this uses isEmpty, so a whitespace type passes here but then matches
     * neither type and yields 0.
     */
    private static long getDefKeeper(String type, long orgId, long customerId) {
        if (StringUtils.isEmpty(type)) {
            return 0L;
        }
        return getOwnerOrKeeperByType(type, orgId, customerId);
    }

    /**
     * Only bos_org and bd_customer are recognised. An unrecognised type, or a zero id for the
     * chosen type, yields 0; for example, type bd_customer with customerId 0 gives 0 even when
     * orgId is set.
     */
    private static long getOwnerOrKeeperByType(String type, long orgId, long customerId) {
        long keeperId = 0L;
        if (StringUtils.equals(type, "bos_org") && orgId != 0) {
            keeperId = orgId;
        } else if (StringUtils.equals(type, "bd_customer") && customerId != 0) {
            keeperId= customerId;
        }
        return keeperId;
    }

    /**
     * 获取货主 默认值
     *
     * @param toOrgId
     * @return
     */
    private static long getOwnerDefValue(long toOrgId) {
        if (toOrgId == 0) {
            return 0L;
        }
        List<Long> orgIds = getOwners(toOrgId);
        long defOwnerId;
        // With no linked orgs, falls back to the company of the org from getCompanyByOrg, read
        // from its id entry.
        if (CollectionUtils.isEmpty(orgIds)) {
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(toOrgId, false, true);
            defOwnerId = CommonUtil.formatObejctToLong(map.get("id"));
        } else {
            defOwnerId = orgIds.get(0);
        }
        return defOwnerId;
    }

    private static List<Long> getOwners(long orgId) {
        if (orgId == 0L) {
            return new ArrayList<>(0);
        }
        // Asks getFromOrgs for accounting-view orgs linked to orgId in the inventory view.
        // distinct keeps first-seen order, so the first element stays the one picked as default
        // owner.
        List<Long> ownerIds = OrgUnitServiceHelper.getFromOrgs(OrgViewTypeEnum.IS_INVENTORY.getViewType(), orgId, OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        return ownerIds.stream().distinct().collect(Collectors.toList());
    }
}
