/*
 * Finds an organisation's accounting company, reads that company's base currency and exchange-rate
 * table, and looks up rates between two currencies. getCompanyByOrg walks the organisation
 * structure to reach a company. getCurrencyAndExRateTable passes the company id to
 * BaseDataServiceHelper.getBaseAccountingInfo. getCurrency, getExRateTable and initCurrency then
 * use the resulting map's baseCurrencyID and exchangeRateTableID entries. Rates come from
 * BaseDataServiceHelper.getExchangeRate, or in getCurrencyRate from a direct query on
 * bd_exrate_tree, and equal source and target currencies return one without a lookup. All shared
 * data is static constants, so the methods can be called in any order.
 */
package kd.occ.ocpos.business.commonhelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

public class CurrencyHelper {

	private static String CURRENCY_DT = "bd_currency";

	private static String EXRATETABLE_DT = "bd_exratetable";

	/**
	 * This and EXRATETABLE are the keys of the map from getBaseAccountingInfo; initCurrency spells
	 * the same keys as string literals, so both places must change together.
	 */
	private static String BASECURRRENCY = "baseCurrencyID";

	private static String EXRATETABLE = "exchangeRateTableID";

	/**
	 * Key under which getCompanyByOrg stores the company id; getCurrencyAndExRateTable reads it
	 * back as a Long.
	 */
	private static String KEY_PKID = "id";

	private static final Log LOGGER = LogFactory.getLog(CurrencyHelper.class);

	/**
	 * 获取主键为1的币别
	 * @return
	 * @deprecated 请使用 getCurrency(Long orgId) 按组织获取本位币
	 */
	@Deprecated
	public static DynamicObject getCurrency() {
		return BusinessDataServiceHelper.loadSingle(Integer.valueOf(1), CURRENCY_DT);
	}
	/**
	 * 获取门店或门店所在组织的本位币
	 * @param orgId
	 * @return
	 */
	public static DynamicObject getCurrency(Long orgId) {
		// Zero returns null at once; a negative id, or an organisation with no accounting company
		// or accounting info, also ends in null through getCurrencyAndExRateTable.
		if (orgId != 0) {
			Map<String, Long> map = getCurrencyAndExRateTable(orgId);

			if (map != null) {
				// loadSingle fetches the whole bd_currency record for the base-currency id, not
				// just the id.
				return BusinessDataServiceHelper.loadSingle(map.get(BASECURRRENCY), CURRENCY_DT);
			}

		}
		return null;
	}

	/**
	 * 获取门店或门店所在组织的汇率表
	 * @param orgId 组织
	 * @return 汇率表/null
	 */
	public static DynamicObject getExRateTable(Long orgId) {
		if (orgId != null) {
			Map<String, Long> map = getCurrencyAndExRateTable(orgId);

			if (map != null) {
				return BusinessDataServiceHelper.loadSingle(map.get(EXRATETABLE), EXRATETABLE_DT);
			}
		}
		return null;
	}

	/**
	 * 获取组织核算主体的本位币以及汇率表
	 * @param orgId 组织
	 * @return 要求组织的本位币以及汇率表
	 */
	@SdkDeprecated
	@SuppressWarnings("deprecation")
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		Long companyID;
		// Only positive ids are resolved; zero or negative ids are logged and give null.
		if (orgId > 0) {
			// isBizUnit false accepts any organisation in the default type-10 view, and upward
			// search lets an organisation outside that view take the company of its nearest listed
			// ancestor.
			Map<String, Object> org = getCompanyByOrg(orgId, false, true);
			// getCompanyByOrg returns an empty map rather than null on a miss, so the id check is
			// what detects failure.
			if (org != null && org.get(KEY_PKID) != null) {
				companyID = (Long) org.get(KEY_PKID);

				LOGGER.info("通过接口获取需求组织的核算主体：" + org);
				Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo(companyID);
				// An empty map is treated like null, so callers see a single null result for every
				// kind of failure.
				if (map != null && map.size() != 0) {
					LOGGER.info("通过接口获取核算主体的本位币和汇率表：" + map);
					return map;
				}
				LOGGER.info("通过接口获取核算主体的本位币和汇率表为null");
			} else {
				LOGGER.info("通过接口获取需求组织的核算主体为null");
			}
		} else {
			LOGGER.info("获取本位币以及汇率传入的组织值有误:" + orgId);
		}
		return null;
	}

	/**
	 * 	通过组织获取所属公司
	 * 	先在组织结构视图（类型10）中查询组织自身，查不到且允许向上查询时，按类型15视图的上级组织递归查询
	 * @param orgId 组织id
	 * @param isBizUnit 只查询业务单元
	 * @param isSerrchUpWard 是否向上查询
	 * @return
	 */
	public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean isSerrchUpWard) {
		// Capacity 3 fits the id, number and name entries; this same map comes back empty whenever
		// no match is found.
		Map<String, Object> mpCompany = new HashMap<String, Object>(3);

		// Null or zero ends the search; this also stops the recursion when a parent id could not
		// be read.
		if (orgId != null && orgId != 0) {
			String selectFields = "org,org.number,org.name,org.orgpattern.patterntype,longnumber,isbizunit";
			QFilter treeTypeFilter = new QFilter("view.treetype", "=", "10");
			QFilter isDefaultViewFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
			QFilter isBizUnitFilter = null;
			// isBizUnit adds a fourth filter requiring the structure row to be flagged as a
			// business unit.
			if (isBizUnit) {
				isBizUnitFilter = new QFilter("isbizunit", "=", Boolean.TRUE);
			}
			QFilter orgFilter = new QFilter("org", "=", orgId);

			QFilter[] filters = null;
			if (isBizUnit) {
				filters = new QFilter[] { treeTypeFilter, isDefaultViewFilter, orgFilter, isBizUnitFilter };
			} else {
				filters = new QFilter[] { treeTypeFilter, isDefaultViewFilter, orgFilter };
			}

			// queryOne returns one row matching all filters, so the organisation itself must
			// appear in the default view of tree type 10.
			DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org_structure", selectFields, filters);
			if (orgInfo != null) {
				mpCompany.put("id", orgInfo.get("org"));
				mpCompany.put("number", orgInfo.get("org.number"));
				mpCompany.put("name", orgInfo.get("org.name"));
				return mpCompany;
			} else {
				// Without upward search a miss returns the empty map straight away.
				if (!isSerrchUpWard) {
					return mpCompany;
				}
				selectFields = "org,org.number,org.name,org.orgpattern.patterntype,longnumber,parent";
				// The type-15 default view only supplies the parent link; the parent must still
				// pass the type-10 check on the recursive call.
				treeTypeFilter = new QFilter("view.treetype", "=", "15");
				isDefaultViewFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
				orgFilter = new QFilter("org", "=", orgId);
				filters = new QFilter[] { treeTypeFilter, isDefaultViewFilter, orgFilter };
				orgInfo = QueryServiceHelper.queryOne("bos_org_structure", selectFields, filters);
				if (orgInfo != null) {
					Long parentOrgId = null;
					Object parentOrg = orgInfo.get("parent");
					// A missing or zero parent marks the top of the hierarchy, so the search ends
					// with the empty map.
					if (parentOrg == null || parentOrg.equals(0L)) {
						return mpCompany;
					}
					// The parent field may hold a raw id or a referenced object; any other type
					// leaves parentOrgId null, and the recursive call then returns an empty map.
					if (parentOrg instanceof Long) {
						parentOrgId = (Long) parentOrg;
					} else if (parentOrg instanceof DynamicObject) {
						parentOrgId = (Long) ((DynamicObject) parentOrg).getPkValue();
					}
					// Example: org 300 is absent from the type-10 view, its type-15 parent is 200,
					// and 200 is in the type-10 view, so this call returns 200's id, number and
					// name. Each level climbed adds one recursive call.
					return getCompanyByOrg(parentOrgId, isBizUnit, isSerrchUpWard);
				}
			}
		}
		return mpCompany;
	}

	/**
	 * 根据本位币取得币别1对币别2汇率,
	 * @deprecated	请使用getExChangeRate(Long srcCurId, Long tarCurId, Long exRateTableId, Date date)
	 * @param srcCurId
	 * @param targCurId
	 * @param exRateTableId
	 * @return
	 */
	@Deprecated
	@SdkDeprecated
	public static BigDecimal getExChangeRate(Long srcCurId, Long targCurId, Long exRateTableId) {
		BigDecimal exChangeRate;
		// Equal ids give exactly one with no service call; otherwise the four-argument overload is
		// used with the current time from TimeServiceHelper.
		if (srcCurId.equals(targCurId)) {
			exChangeRate = BigDecimal.ONE;
		} else {
			exChangeRate = getExChangeRate(srcCurId, targCurId, exRateTableId, TimeServiceHelper.now());
		}
		return exChangeRate;
	}

	/**
	 * 确定指定日期，根据本位币取得币别1对币别2汇率
	 * @param srcCurId 币别1
	 * @param tarCurId 币别2
	 * @param exRateTableId 汇率表
	 * @param date 适用日期
	 * @return 币别1-币别2
	 */
	public static BigDecimal getExChangeRate(Long srcCurId, Long tarCurId, Long exRateTableId, Date date) {

		BigDecimal exChangeRate;
		if (srcCurId.equals(tarCurId)) {

			exChangeRate = BigDecimal.ONE;
		} else {
			// Resolves the rate from the given table for the given date; the equal-currency case
			// above never reaches the service.
			exChangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, tarCurId, date);
		}
		return exChangeRate;
	}

	/**
	 * 确定日期，取得币别1对币别2汇率
	 * @param payCurrencyId 币别 1
	 * @param targetCurrencyId 币别2
	 * @param exRateTableId 汇率表
	 * @param date 日期
	 * @return 
	 */
	@Deprecated
	public static BigDecimal getCurrencyRate(Object payCurrencyId, Object targetCurrencyId, Object exRateTableId, Date date) {
		BigDecimal exChangeRate = BigDecimal.ZERO;
		if (CommonUtil.formatObejctToLong(payCurrencyId) == CommonUtil.formatObejctToLong(targetCurrencyId)) {
			return BigDecimal.ONE;
		} else {

			QFilter exfilter1 = new QFilter("orgcur", "=", payCurrencyId);
			QFilter exfilter2 = new QFilter("cur", "=", targetCurrencyId);
			QFilter exfilter3 = new QFilter("exctable", "=", exRateTableId);
			QFilter exfilter4 = new QFilter("effectdate", "<=", date);
			QFilter[] exFilters = { exfilter1, exfilter2, exfilter3, exfilter4 };
			// Sorting by effectdate descending and keeping one row picks the newest rate effective
			// on or before date. Example: rows effective on the 1st and the 15th, with date the
			// 10th, return the 1st's excval.
			DynamicObject[] exchangeRate = BusinessDataServiceHelper.load("bd_exrate_tree", "excval", exFilters, "effectdate desc", 1);
			if (exchangeRate.length > 0) {
				exChangeRate = exchangeRate[0].getBigDecimal("excval");
			} else {
				// 直接汇率不存在时，取反向的间接汇率
				QFilter filter1 = new QFilter("orgcur", "=", targetCurrencyId);
				QFilter filter2 = new QFilter("cur", "=", payCurrencyId);
				QFilter filter3 = new QFilter("exctable", "=", exRateTableId);
				QFilter filter4 = new QFilter("effectdate", "<=", date);
				QFilter[] filters = { filter1, filter2, filter3, filter4 };
				// When neither direction has a row, the method returns the initial zero, so
				// callers must read zero as no rate found.
				DynamicObject[] changeRate = BusinessDataServiceHelper.load("bd_exrate_tree", "indirectexrate", filters, "effectdate desc", 1);
				if (changeRate.length > 0) {
					exChangeRate = changeRate[0].getBigDecimal("indirectexrate");
				}
			}
		}
		return exChangeRate;
	}

	/**
	 * 根据分支机构配置，判断分支的币别，更新币别、汇率字段
	 * 
	 * @param branch 营业地点分支机构配置信息对象
	 * @param orgId 组织ID
	 * @return
	 */
	public static Map<String, Object> initCurrency(DynamicObject branch, long orgId) {
		// Capacity 4 matches the four keys always written: currencyid, locurrencyid, exratetable
		// and financeexchangerate.
		Map<String, Object> currencyMap = new HashMap<>(4);

		// 获得币别
		long itemCurrencyId = DynamicObjectUtil.getPkValue(branch, "currency");
		currencyMap.put("currencyid", itemCurrencyId);
		// 获取组织本位币以及汇率表
		Map<String, Long> currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
		// Without accounting info the base currency and rate table fall back to 0 and the rate to
		// zero, while currencyid still holds the branch currency.
		if (currencyAndExRateMap != null) {

			Long baseCurrencyId = currencyAndExRateMap.get("baseCurrencyID");
			Long exchangeRateTableId = currencyAndExRateMap.get("exchangeRateTableID");
			currencyMap.put("locurrencyid", baseCurrencyId);
			currencyMap.put("exratetable", exchangeRateTableId);
			DynamicObject currency = DynamicObjectUtil.getDynamicObject(branch, "currency");
			// Converts the branch currency into the organisation's base currency as of new Date(),
			// the JVM clock rather than TimeServiceHelper; a branch already in base currency gets
			// one.
			BigDecimal rate = CurrencyHelper.getExChangeRate(Long.parseLong(currency.getPkValue().toString()), baseCurrencyId, exchangeRateTableId, new Date());
			currencyMap.put("financeexchangerate", rate);
		} else {
			currencyMap.put("locurrencyid", 0L);
			currencyMap.put("exratetable", 0L);
			currencyMap.put("financeexchangerate", BigDecimal.ZERO);
		}

		return currencyMap;
	}

}
