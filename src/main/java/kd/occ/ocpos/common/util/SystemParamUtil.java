/*
 * Resolves POS parameters by key, looking at the branch first and the organisation second, then
 * turns each into the type and default its getter promises. Every typed getter goes through
 * getSystemParamValue. That method calls readParam once for the branch's record and, only when
 * that finds nothing, once more with branch 0 for the organisation's record. readParam is the only
 * method that touches the store. Nothing is cached, so each getter costs one or two record loads
 * and sees any stored change on its next call.
 */
package kd.occ.ocpos.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The POS system parameters of a sales organisation and its branch (store).
 * <p>
 * They are kept in the entity {@code ocpos_store_sysparam}: one record per organisation
 * ({@code org}) and branch ({@code branch}), each parameter a field of that record named by its
 * key (e.g. {@code isautoreceive}, {@code deliveryday}, {@code wipezeromode},
 * {@code pointreturnmode}). A record with no branch holds the organisation-wide values. A
 * parameter is read from the branch's record, or, when it is not set there, from the
 * organisation's; a parameter set on neither gets the default its getter names.
 */
public class SystemParamUtil {

    private static final String ENTITY = "ocpos_store_sysparam";

    /**
     * The parameter's value as stored (a reference as its record or id), or null when it is not
     * set.
     */
    public static Object getSystemParamValue(long orgId, long branchId, String key) {
        Object value = null;
        // Branch 0 means the caller has no store. Reading it here would only repeat the
        // organisation lookup below, so it is skipped.
        if (branchId != 0L) {
            value = readParam(orgId, branchId, key);
        }
        // For example, wipezeromode left blank on the branch record but "F" on the organisation's
        // gives "F". Blank on both gives null, which getWipeZeroMode turns into "A".
        return value == null ? readParam(orgId, 0L, key) : value;
    }

    /**
     * Coupon or point return mode ({@code cashcouponreturnmode} / {@code pointreturnmode}), a
     * ReturnModelEnum value; "" when not set, which none of the modes' branches take.
     */
    public static String getReturnMode(long orgId, long branchId, String key) {
        return getString(orgId, branchId, key, "");
    }

    /** Whether returns are controlled by the return rules; false when not set. */
    public static boolean getIsCtrlWithReturnRule(long orgId, long branchId) {
        return getBoolean(orgId, branchId, "isctrlwithreturnrule");
    }

    /**
     * Wipe-zero mode of the receivable amount (A no wiping, B-E cut to 0.1/1/10/100, F-I round to
     * 0.1/1/10/100); "A" when not set.
     */
    public static String getWipeZeroMode(long orgId, long branchId) {
        return getString(orgId, branchId, "wipezeromode", "A");
    }

    /** Default customer of new sale orders; null when not set. */
    public static Object getDefaultCustomer(long orgId, long branchId) {
        return getSystemParamValue(orgId, branchId, "defaultcustomer");
    }

    /**
     * Online-store price way, an OlstorePriceWayEnum value; "" when not set, which keeps the
     * member price.
     */
    public static String getOnlineTakePriceWay(long orgId, long branchId) {
        return getString(orgId, branchId, "onlinetakepriceway", "");
    }

    /** Default stock type of the defective goods taken back by changes and returns; null when not set. */
    public static Object getChangeDefectDefInvType(long orgId, long branchId) {
        return getSystemParamValue(orgId, branchId, "changedefectdefinvtype");
    }

    /** Default stock type of sale order delivery rows; null when not set. */
    public static Object getSaleOrderDefInvType(long orgId, long branchId) {
        return getSystemParamValue(orgId, branchId, "saleorderdefinvtype");
    }

    /** Id of the default saler (a channel user) of online-store orders; 0 when not set. */
    public static long getOnlineStoreDefaultSaler(long orgId, long branchId) {
        // The stored reference may come as a record or as a bare id. formatObejctToLong takes the
        // id from either, and null becomes 0.
        return CommonUtil.formatObejctToLong(getSystemParamValue(orgId, branchId, "onlinestoredefaultsaler"));
    }

    /** Gift price source: "0" price policy, "1" retail price, other selling price; "" when not set. */
    public static String getGiftPriceSourceMode(long orgId, long branchId) {
        return getString(orgId, branchId, "giftpricesourcemode", "");
    }

    /** Whether an order with a zero receivable amount may be settled; false when not set. */
    public static boolean getIsAllowZeroSettleOrder(long orgId, long branchId) {
        return getBoolean(orgId, branchId, "isallowzerosettleorder");
    }

    /** Whether delivery rows reserve stock; false when not set. */
    public static boolean getIsReserved(long orgId, long branchId) {
        return getBoolean(orgId, branchId, "isreserved");
    }

    /** Fewest characters a goods search needs; 0 (no minimum) when not set. */
    public static int getOpenQueryInputNumDigit(long orgId, long branchId) {
        // Stored text or a number are both accepted. A fraction is dropped, so 3.0 gives 3, and a
        // non-number gives 0.
        return CommonUtil.formatObjectToInt(getSystemParamValue(orgId, branchId, "openqueryinputnumdigit"));
    }

    /** How promotion reductions are shared ("C" cuts line shares to whole units); "" when not set. */
    public static String getPromDiscMLWay(long orgId, long branchId) {
        return getString(orgId, branchId, "promdiscmlway", "");
    }

    /** How the final payment is handled on returns ("1" refunds it); "" when not set. */
    public static String getRetFinalAmtHandleMode(long orgId, long branchId) {
        return getString(orgId, branchId, "retfinalamthandlemode", "");
    }

    /** When booking orders execute their discounts ("0" on conversion, "1" on booking); "0" when not set. */
    public static String getBookExeDiscTiming(long orgId, long branchId) {
        return getString(orgId, branchId, "bookexedisctiming", "0");
    }

    private static String getString(long orgId, long branchId, String key, String defaultValue) {
        Object value = getSystemParamValue(orgId, branchId, key);
        // Any value that is set is turned into text with toString, so a stored "0" stays "0"; only
        // null gets the default.
        return value == null ? defaultValue : value.toString();
    }

    private static boolean getBoolean(long orgId, long branchId, String key) {
        // Boolean.TRUE, 1 and "true" all give true, and an unset parameter gives false because
        // null does.
        return CommonUtil.formatObjectToBoolean(getSystemParamValue(orgId, branchId, key));
    }

    /** The parameter as kept on the record of the org and branch; null when not set there. */
    private static Object readParam(long orgId, long branchId, String key) {
        // Each lookup targets one org-and-branch pair. The organisation-wide record is found by
        // matching branch to 0.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("branch", "=", branchId);
        // Only id, org, branch and the one key are loaded, so the record holds no other
        // parameter's value.
        DynamicObject params = BusinessDataServiceHelper.loadSingle(ENTITY, "id,org,branch," + key, filter.toArray());
        // No record for the pair counts the same as an unset parameter.
        Object value = params == null ? null : params.get(key);
        // An empty text or a zero id (an unset reference) counts as not set.
        if (value == null || "".equals(value) || value instanceof Long && (Long) value == 0L) {
            return null;
        }
        return value;
    }
}
