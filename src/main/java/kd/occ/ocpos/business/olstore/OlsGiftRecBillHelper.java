/*
 * Builds and saves a gift receipt bill (ocpos_giftrecbill) from a parameter map, and totals
 * quantities already received so a per-item limit can be enforced. createGiftRecBill uses
 * getGiftSetFilter to find each line's stock type and warehouse, and queryAllGiftsNum to check the
 * limit before saving. saveRecGiftsNum reuses the same filter and calls queryGiftsNum with member
 * 0, so it totals across all members, then writes that total onto matching gift-set goods rows.
 * Totals count only bills with billstatus C and receivestatus 1, which are the values
 * createGiftRecBill writes, so each saved bill counts toward later checks.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.exception.ExceptionUtils;

@SdkDeprecated
public class OlsGiftRecBillHelper {

	private static Log logger = LogFactory.getLog(OlsGiftRecBillHelper.class);

    /**
     * Id of the delivery-status record that createGiftRecBill stamps on every entry line it
     * builds.
     */
    private static final Long DELIVERSTATUS_NODELIVER   = 1026065142993238016L; // 待发货

	/**
	 * 
	 * 功能描述：生成公开领取单
	 *
	 * @param giftParams
	 *            {storeid,orgid,memberid,activityname,telephone,guiderId,singleQty,
	 *            giftsList=[{item=1000001, unit=1000001, receivenum=1}...]}
	 * @return
	 */
	public static JSONObject createGiftRecBill(Map<String, Object> giftParams) {
		// Carries code, success, message and, after a save attempt, data. The missing-parameter
		// case stores the Integer 200, while the other outcomes store the strings "100", "101" and
		// "102".
		JSONObject result = new JSONObject();
		/* 获取入参 */
		Long storeId = (Long) giftParams.get("storeid");
		Long orgId = (Long) giftParams.get("orgid");
		Long memberId = (Long) giftParams.get("memberid");
		// The activity id is read from the key "activityname"; the same id is later used as the
		// ocdbd_giftset record id.
		Long activityId = (Long) giftParams.get("activityname");// 活动
		String telephone = (String) giftParams.get("telephone");
		if (storeId == null || orgId == null || memberId == null || StringUtils.isEmpty(telephone)
				|| activityId == null) {
			result.put("code", 200);// 必传的参数有空值
			result.put("success", false);
			result.put("message", "必传的入参有空值");
			return result;
		}
		// 获取经办人
		long operator = 0L;
		// guiderId must be present in the map, because casting a null Object to the primitive long
		// throws NullPointerException. A value of 0 or less falls back to the store's default
		// online saler.
		long guiderId = (long) giftParams.get("guiderId");
		if (guiderId > 0) {
			operator = guiderId;
		} else {
			operator = SystemParamUtil.getOnlineStoreDefaultSaler(orgId, storeId);
		}
		QFilter userFilter = new QFilter("id", "=", operator);
		// operator is a channel-user id; its sysuser is written below as creator, modifier and
		// auditor.
		DynamicObject channelUserInfo = QueryServiceHelper.queryOne("ocdbd_channeluser", "sysuser", new QFilter[] { userFilter });
		long sysUser = DynamicObjectUtil.getLong(channelUserInfo, "sysuser");
		Date nowTime = new Date();
		/* 构建单据，并保存 */
		List<DynamicObject> tempArrays = new ArrayList<DynamicObject>();
		DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject("ocpos_giftrecbill");
		DynamicObjectCollection giftrecentry = newDynObj.getDynamicObjectCollection("giftrecentry");
		// 编号规则
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(newDynObj.getDataEntityType().getName(),
				newDynObj, null);
		newDynObj.set("billno", CodeRuleServiceHelper.getNumber(codeRuleInfo, newDynObj));// 单据编号
		// billstatus C and receivestatus 1 match the filters in queryGiftsNum and queryVipRecNum,
		// so this bill is included in later totals once it is saved.
		newDynObj.set("billstatus", "C");// 单据状态
		newDynObj.set("storeid", storeId); // 门店
		newDynObj.set("bizdate", nowTime);// 业务日期
		newDynObj.set("orgid", orgId); // 所属组织
		newDynObj.set("memberid", memberId); // 会员
		newDynObj.set("telephone", telephone);// 预留手机号
		newDynObj.set("receivestatus", "1");// 领取状态--已领取
		newDynObj.set("creator", sysUser);// 创建人
		newDynObj.set("creator_id", sysUser);// 创建人
		newDynObj.set("createtime", nowTime);// 创建日期
		newDynObj.set("modifier", sysUser);// 修改人
		newDynObj.set("modifier_id", sysUser);// 修改人
		newDynObj.set("modifytime", nowTime);// 修改时间
		newDynObj.set("auditor", sysUser);// 审核人
		newDynObj.set("auditor_id", sysUser);// 审核人
		newDynObj.set("auditdate", nowTime);// 审核时间

		// giftsList must be non-null and non-empty: the loop iterates it and the limit check calls
		// get(0).
		List<Map<String, Object>> giftsList = (List<Map<String, Object>>) giftParams.get("giftsList");
		// The gift type is looked up once per activity and shared by every entry line.
		long giftTypeId = getGiftTypeIdByActivityId(activityId);
		for (Map<String, Object> giftMap : giftsList) {
			DynamicObject giftInfo = new DynamicObject(giftrecentry.getDynamicObjectType());
			/* 所有商品明细信息存储到giftrecentry中 */
			Long giftId = (Long) giftMap.get("item");
			//获取款号
			DynamicObject material = BusinessDataServiceHelper.loadSingle("ocdbd_iteminfo", "material", new QFilter("id","=",giftId).toArray());
			DynamicObject materielid = DynamicObjectUtil.getDynamicObject(material, "material");
			
			giftInfo.set("itemid", giftId);// 商品
            giftInfo.set("materielid", materielid);//款号
			giftInfo.set("activityname", activityId);// 活动
			//赠品类型 基础资料-活动-赠品字段-类型
			giftInfo.set("gifttype", giftTypeId);
			// itemclass, guider and guidephone are read per gift map; the top-level guiderId only
			// decides the bill's operator.
			giftInfo.set("itemclassid", giftMap.get("itemclass"));// 商品分类
			giftInfo.set("receivenum", giftMap.get("receivenum"));// 领取数量
			giftInfo.set("unit", giftMap.get("unit"));// 领取单位
			giftInfo.set("receivetime", nowTime); // 领取时间
			giftInfo.set("guiderid", giftMap.get("guider"));// 导购员
			giftInfo.set("guidephone", giftMap.get("guidephone"));// 导购员电话

			// 库存类型等信息
			DynamicObject giftSet = QueryServiceHelper.queryOne("ocdbd_giftset", // giftset
					"goodsentry.stocktypeid, goodsentry.warehouseid",
					getGiftSetFilter(storeId, activityId, giftId).toArray());
			// If no gift set matches, the line gets no stock type, warehouse or stock org.
			// Otherwise the gift set's warehouse is used when it is non-zero, and the store's
			// delivery warehouse otherwise. In both branches, stockoryid comes from a started
			// (startstatus B) im_warehousesetup for that warehouse.
			if (giftSet != null) {
				long stockTypeId = DynamicObjectUtil.getLong(giftSet, "goodsentry.stocktypeid");
				giftInfo.set("stocktypeid", stockTypeId);
				long warehouse = DynamicObjectUtil.getLong(giftSet, "goodsentry.warehouseid");
				if (warehouse != 0) {
					giftInfo.set("warehouseid", warehouse);
					QFilter qFilter = new QFilter("warehouse", "=", warehouse);
					qFilter.and("startstatus", "=", "B");
					DynamicObject warehouseSetup = QueryServiceHelper.queryOne("im_warehousesetup", "org",
							qFilter.toArray());
					if (warehouseSetup != null) {
						giftInfo.set("stockoryid", DynamicObjectUtil.getLong(warehouseSetup, "org"));
					}
				} else {
					// Fallback: the store's own warehouse flagged isdelivery 1, mapped to its ERP
					// warehouse id. A zero erpwarehouseid leaves the warehouse unset.
					QFilter qFilter = new QFilter("ownerchannelid", "=", storeId);
					qFilter.and("isdelivery", "=", "1");
					DynamicObject erpWarehouse = QueryServiceHelper.queryOne("ococic_warehouse",
							"erpwarehouseid", qFilter.toArray());
					if (erpWarehouse != null) {
						long erpWarehouseId = DynamicObjectUtil.getLong(erpWarehouse, "erpwarehouseid");
						if (erpWarehouseId != 0) {
							giftInfo.set("warehouseid", erpWarehouseId);
							qFilter = new QFilter("warehouse", "=", erpWarehouseId);
							qFilter.and("startstatus", "=", "B");
							DynamicObject warehouseSetup = QueryServiceHelper.queryOne("im_warehousesetup",
									"org", qFilter.toArray());
							if (warehouseSetup != null) {
								giftInfo.set("stockoryid", DynamicObjectUtil.getLong(warehouseSetup, "org"));
							}
						}
					}
				}
			}

			giftInfo.set("deliverstatusid", DELIVERSTATUS_NODELIVER);

			giftrecentry.add(giftInfo); // add到集合里面
		}

		// 集合收集
		newDynObj.set("giftrecentry", giftrecentry);
		// 数据放入到集合里面，后续使用SaveServiceHelper批量保存
		tempArrays.add(newDynObj);

		// 校验数量
		// 商品
		long itemId = (Long) giftsList.get(0).get("item");
		// 当前领取的数量
		Map<Long, BigDecimal> queryAllGiftsNum = queryAllGiftsNum(storeId, activityId, itemId, memberId);
		// Only the first line's item is checked against singleQty; other items in the request are
		// not totalled. Example: 3 already received, two request lines for that item with
		// receivenum 1 each, singleQty 4: 3+1+1=5 > 4, so code 102 is returned and nothing is
		// saved, although a bill number has already been drawn.
		BigDecimal allGiftsNum = queryAllGiftsNum.get(itemId);
		BigDecimal singleQty = (BigDecimal) giftParams.get("singleQty");
		// Saved bills plus this request's quantity of the item may not pass singleQty, which
		// must be present.
		for (Map<String, Object> giftMap : giftsList) {
			// itemId is a primitive long, so a gift map whose item is null throws
			// NullPointerException on unboxing here.
			if (itemId == (Long) giftMap.get("item")) {
				allGiftsNum = allGiftsNum.add((BigDecimal) giftMap.get("receivenum"));
			}
		}
		// A total equal to singleQty passes; only a strictly greater total is rejected.
		boolean isExceedTotalQty = allGiftsNum.compareTo(singleQty) > 0;
		if (isExceedTotalQty) {
			result.put("code", "102");// 表示领取数量超出限制
			result.put("success", false);
			result.put("message", "领取数量超出限制！");
			return result;
		}

		// The bill goes in one save call; a non-empty result array is treated as success and
		// returned as data.
		Object[] resultMap = SaveServiceHelper.save(tempArrays.toArray(new DynamicObject[tempArrays.size()]));
		if (resultMap != null && resultMap.length > 0) {
			result.put("code", "100");// 表示生成领取单成功
			result.put("success", true);
			result.put("message", "生成领取单成功");
			result.put("data", resultMap);
		} else {
			result.put("code", "101");// 表示生成领取单失败
			result.put("success", false);
			result.put("message", "生成领取单失败");
			result.put("data", resultMap);
		}

		return result;
	}

	/**
	 * 
	 * 功能描述：根据门店，活动，商品获取领取的数量
	 *
	 * @param storeId
	 *            门店ID
	 * @param activityId
	 *            活动ID
	 * @param itemId
	 *            商品ID
	 * @param memberId
	 *            会员ID
	 * @return key:商品ID，value：已领取数量
	 */
	public static Map<Long,BigDecimal> queryAllGiftsNum(Long storeId, Long activityId, Long itemId, long memberId){
		// Returns an empty map when any id is null, otherwise a single entry keyed by itemId.
		Map<Long,BigDecimal> result = new HashMap<Long,BigDecimal>();
		BigDecimal giftNum = BigDecimal.ZERO;
		if(storeId == null || activityId == null || itemId == null) {
			return result;
		}
		
		giftNum = queryGiftsNum(storeId, activityId, itemId, memberId);
		result.put(itemId, giftNum);
		
		return result;
	}
	
	/**
	 * 功能描述：根据门店，活动，商品获取领取的数量
	 * 
	 * @param storeId
	 *            门店ID
	 * @param activityId
	 *            活动ID
	 * @param itemId
	 *            商品ID
	 * @param memberId
	 *            会员Id
	 * @return
	 */
	public static BigDecimal queryGiftsNum(Long storeId, Long activityId, Long itemId, long memberId) {
		BigDecimal giftNum = BigDecimal.ZERO;
		if(storeId == null || activityId == null || itemId == null) {
			return giftNum;
		}
		
		QFilter qFilter = new QFilter("storeid", "=", storeId);
		// memberId 0 or below drops the member condition, so the total covers every member of the
		// store; saveRecGiftsNum relies on this.
		if (memberId > 0) {
			qFilter.and("memberid", "=", memberId);
		}
		qFilter.and("giftrecentry.activityname", "=", activityId);
		qFilter.and("giftrecentry.itemid", "=", itemId);
		qFilter.and("billstatus", "=", "C");
		qFilter.and("receivestatus", "=", "1");
		DynamicObjectCollection giftsInfo = QueryServiceHelper.query("ocpos_giftrecbill", "giftrecentry.receivenum",
				qFilter.toArray());
		// Each returned row carries one entry's receivenum, which is added to the total; an empty
		// result leaves zero.
		if (CollectionUtils.isEmpty(giftsInfo) == false) {
			for (DynamicObject giftInfo : giftsInfo) {
				BigDecimal receiveNum = DynamicObjectUtil.getBigDecimal(giftInfo, "giftrecentry.receivenum");
				giftNum = giftNum.add(receiveNum);
			}
		}
		return giftNum;
	}
	
	/**
	 * 
	 * 功能描述：商品的领取数量反写到giftset
	 *
	 * @param storeId
	 * @param activityId
	 * @param itemId
	 * @return
	 */
	public static boolean saveRecGiftsNum(Long storeId, Long activityId, Long itemId) {
		DynamicObject[] giftSets = BusinessDataServiceHelper.load("ocdbd_giftset",
				"goodsentry, goodsentry.goodsid, goodsentry.receivedqty",
				getGiftSetFilter(storeId, activityId, itemId).toArray());

		// 获取领取的数量
		BigDecimal giftNum = queryGiftsNum(storeId, activityId, itemId, 0);
		for (DynamicObject giftSet : giftSets) {
			DynamicObjectCollection goodsentry = giftSet.getDynamicObjectCollection("goodsentry");
			for (DynamicObject goods : goodsentry) {
				long goodsid = goods.getLong("goodsid.id");
				// Only goods rows for this item receive the total; other rows in the loaded gift
				// sets are saved unchanged.
				if (itemId == goodsid) {
					goods.set("receivedqty", giftNum);
				}
			}
		}
		// The method returns true only on success; a failed update is logged with its stack trace
		// and rethrown, never turned into false.
		try {
			SaveServiceHelper.update(giftSets);
			return true;
		} catch (Throwable e) {
			logger.error("礼品领取数量反写失败:");
			logger.error(ExceptionUtils.getStackTrace(e));
			throw e;
		}
	}

	/**
	 * 功能描述：商品赠送的时候，查询giftset使用的fileter
	 * 
	 * @param storeId
	 * @param activityId
	 * @param itemId
	 * @return
	 */
	public static QFilter getGiftSetFilter(Long storeId, Long activityId, Long itemId) {
		// Three alternatives are joined with or. A gift set matches when storesetting is 1 and
		// branchid is the store; or storesetting is 2 with controlmethod 0, for any store; or
		// storesetting is 2 with controlmethod 1 and the store is listed in branchentry. Each
		// alternative also requires the activity id, the item in goodsentry, activestatus B and
		// status C.
		QFilter qFilter1 = new QFilter("id", "=", activityId);
		qFilter1.and("goodsentry.goodsid", "=", itemId);
		qFilter1.and("branchid", "=", storeId);
		qFilter1.and("storesetting", "=", "1");
		qFilter1.and("activestatus", "=", "B");
		qFilter1.and("status", "=", "C");

		QFilter qFilter2 = new QFilter("storesetting", "=", "2");
		qFilter2.and("controlmethod", "=", "0");
		qFilter2.and("id", "=", activityId);
		qFilter2.and("goodsentry.goodsid", "=", itemId);
		qFilter2.and("activestatus", "=", "B");
		qFilter2.and("status", "=", "C");

		QFilter qFilter3 = new QFilter("storesetting", "=", "2");
		qFilter3.and("controlmethod", "=", "1");
		qFilter3.and("branchentry.branch", "in", storeId);
		// The "in" operators here are given a single value, so each compares against just that one
		// id.
		qFilter3.and("goodsentry.goodsid", "in", itemId);
		qFilter3.and("id", "=", activityId);
		qFilter3.and("activestatus", "=", "B");
		qFilter3.and("status", "=", "C");

		return qFilter1.or(qFilter2).or(qFilter3);
	}
	
	/**
	 * 
	 * 功能描述：通过活动ID，获取赠品的类型
	 *
	 * @param activityId 活动ID
	 * @return
	 */
	private static long getGiftTypeIdByActivityId(long activityId) {
		QFilter filter = new QFilter("id", "=", activityId);
		String selectFields = "id,gifttype";
		// The gift type comes from the gift-set header whose id is the activity id; it is the same
		// source createGiftRecBill uses.
		DynamicObject giftSetInfo = QueryServiceHelper.queryOne("ocdbd_giftset", selectFields, filter.toArray());
		return DynamicObjectUtil.getLong(giftSetInfo, "gifttype");
	}
	
	/**
	 * 
	 * 功能描述：查询会员在活动下已领的赠品数量
	 *
	 * @param activityId 活动ID
	 * @param memberId 会员ID
	 * @return
	 */
	public static int queryVipRecNum(long activityId,long memberId) {
		int vipHasRecNum = 0;	
		// A zero activity or member id returns 0 without querying.
		if(activityId == 0 || memberId == 0) return vipHasRecNum;
		
		long giftTypeId = getGiftTypeIdByActivityId(activityId);
		QFilter qFilter = new QFilter("memberid", "=", memberId);
		// Filtering by gift type, not by activity, counts the member's receipts under every
		// activity that shares this gift type.
		qFilter.and("giftrecentry.gifttype", "=", giftTypeId);
		qFilter.and("receivestatus", "=", "1");
		qFilter.and("billstatus", "=", "C");
		DynamicObjectCollection giftsInfo = QueryServiceHelper.query("ocpos_giftrecbill", "giftrecentry.receivenum",
				qFilter.toArray());
		if (CollectionUtils.isEmpty(giftsInfo) == false) {
			for (DynamicObject giftInfo : giftsInfo) {
				// intValue truncates each quantity before summing, so a receivenum of 1.5 adds 1.
				vipHasRecNum += DynamicObjectUtil.getBigDecimal(giftInfo, "giftrecentry.receivenum").intValue();
			}
		}
		return vipHasRecNum;
	}

}
