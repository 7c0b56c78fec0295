package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.business.olstore.OlstoreTicketHelper;
import kd.occ.ocpos.common.enums.GiftTypeEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SaleOrderHelper {
	
	private static Log logger = LogFactory.getLog(SaleOrderHelper.class);

	/**
	 * 检查会员积分余额
	 * 
	 * @param mapVipPoint Map(memberId, Map(pointTypeId,point))
	 * @return<memberId,错误信息>
	 */
	public static Map<Long, String> checkVipPointBalance(Map<Long,  Map<Long, BigDecimal>> mapVipPoint) {
		// Only members with at least one shortfall get an entry, so an empty result can mean
		// either that every balance is enough or that the balances could not be read.
		Map<Long, String> vipMsg = new HashMap<>(0);
		List<Long> vipIds = new ArrayList<>(0);
		mapVipPoint.forEach((key,value) ->{
			vipIds.add(key);
		});
		// 查询会员积分余额
		if (vipIds.size() > 0) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("memberIdList", vipIds);
			// No point types are sent to the service; the requested types are filtered out locally
			// below.
			jsonObject.put("pointTypeIdList", new Long[0]);
			Object result = DispatchServiceHelper.invokeBizService("occ", "ocric", "PointRightsService",
					"queryPointSavingByMemberIdList", new Object[] { jsonObject });

			if (result instanceof JSONObject) {
				JSONObject jResult = (JSONObject) result;
				// Any result that is not a JSONObject with code "0" skips all checks and returns
				// the empty map.
				if (StringUtils.equals((String) jResult.get("code"), "0")) {
					JSONObject data = jResult.getJSONObject("data");
					for (Map.Entry<Long, Map<Long, BigDecimal>> entry : mapVipPoint.entrySet()) {
						StringBuilder msg = new StringBuilder();
						// The service keys its data by member id as a string, so the Long key is
						// converted before the lookup.
						String memberId = entry.getKey().toString();
						Map<Long, BigDecimal> mapPoint = entry.getValue();
						List<Long> pointTypeIdList = new ArrayList<>(0);
						mapPoint.forEach((key,value) ->{
							pointTypeIdList.add(key);
						});

						// A member missing from the service data, or with no point types, gets no
						// message.
						if (data.containsKey(memberId)) {
							JSONArray pointTypeArray = data.getJSONArray(memberId);
							if (pointTypeArray != null && pointTypeArray.size() != 0) {
								for (Object dataItem : pointTypeArray) {
									JSONObject pointTypeItem = (JSONObject) dataItem;
									long pointTypeId = CommonUtil.formatObejctToLong(pointTypeItem.get("pointTypeId")); // 积分类型
									// Point types the service returns but the caller did not
									// request are ignored.
									if (!pointTypeIdList.contains(pointTypeId)) {
										continue;
									}
									String pointTypeName = (String) pointTypeItem.get("pointTypeName");// 积分类型名称
									int pointValue = CommonUtil.formatObjectToInt(pointTypeItem.get("availableQty"));// 积分余额
									BigDecimal dPoint = mapPoint.get(pointTypeId);
									if(dPoint != null) {
										int point = CommonUtil.formatObjectToInt(dPoint);
										if (pointValue < point) {// 积分剩余余额不足
											msg.append(String.format("积分类型:【%s】,积分余额不足。", pointTypeName));
										}
									}else{// 积分剩余余额不足
										msg.append(String.format("积分类型:【%s】,积分余额不足。", pointTypeName));
									}
								}

								if (msg.length() > 0) {
									vipMsg.put(entry.getKey(), msg.toString());
								}
							}
						}
					}
				}
			}
		}
		return vipMsg;
	}

	/**
	 * 重新计算赠品序号
	 * @param dataEntity
	 * @param entityId
	 */
	public static void refreshGoodsSeq(DynamicObject dataEntity,String entityId){
		if(!StringUtils.equals(entityId,"ocpos_saleorder")) {
			return;
		}
		DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
		DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "promotionentity");
		if(CollectionUtils.isEmpty(docGoodsEntry) || CollectionUtils.isEmpty(docPromoteEntry)){
			return;
		}

		// Only executed promotions are considered.
		List<DynamicObject> lstPromoteEntry  =  docPromoteEntry
				.stream().filter(x -> DynamicObjectUtils.getBoolean(x,"execute"))
				.collect(Collectors.toList());
		if(CollectionUtils.isEmpty(lstPromoteEntry)){
			return;
		}
		for(DynamicObject doPromoteEntry : lstPromoteEntry){
			DynamicObject doPromoteType =  DynamicObjectUtils.getDynamicObject(doPromoteEntry,"promotiontype");// 促销类型
			String promoteType =DynamicObjectUtils.getString(doPromoteType,"number");
			long promotionId = DynamicObjectUtils.getLong(doPromoteEntry,"promotionid");// 促销活动
			String promoteGoodsSeq = DynamicObjectUtils.getString(doPromoteEntry,"promotiongoodseq");

			// Only these three promotion types write gift sequences back to the promoted rows.
			if(StringUtils.equals(promoteType,"PM-031")
					|| StringUtils.equals(promoteType,"PM-006")
					|| StringUtils.equals(promoteType,PromotionEnum.AMT_ITEM.getPromoteType())){
				// Gift rows are tied to a promotion when their promoteseq equals this promotion
				// row's seq.
				int promoteSeq = DynamicObjectUtils.getInt(doPromoteEntry,"seq");

				List<DynamicObject> lstGoodsEntry = docGoodsEntry.stream()
								.filter(x -> DynamicObjectUtils.getInt(x,"promoteseq") == promoteSeq
								&& StringUtils.equals(DynamicObjectUtils.getString(x,"gifttype") , GiftTypeEnum.PROMOTENEW.getValue()) // 单据体赠品类型 = 促销赠品
								&& DynamicObjectUtils.getBoolean(x,"ispresent")) // 单据体赠品 = 是
								.collect(Collectors.toList());
				if(CollectionUtils.isEmpty(lstGoodsEntry)){// 无赠品
					continue;
				}
				for(DynamicObject doGoodsEntry : lstGoodsEntry){
					int seq = DynamicObjectUtils.getInt(doGoodsEntry,"seq");// 单据体序号
					long goodsId = DynamicObjectUtils.getPkValue(doGoodsEntry,"goodsid");

					// promotiongoodseq is a comma-separated list of goods-row seq values, for
					// example "1,3". Each listed row's promotion links for this promotion and this
					// gift's goods id get the gift row's seq.
					String[] goodsSeqArray = promoteGoodsSeq.split(",");// 赠品序号串
					if(goodsSeqArray.length == 0){// 无赠品序号
						continue;
					}
					for(String goodsSeq : goodsSeqArray) {
						// seq is compared as a string against each split token.
						DynamicObject singleGoodsEntry = docGoodsEntry.stream().filter(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "seq"), goodsSeq))
								.findFirst().orElse(null);
						if (singleGoodsEntry != null) {
							DynamicObjectCollection docPromote = DynamicObjectUtils.getDynamicObjectCollection(singleGoodsEntry, "salesorderpromote");
							if (CollectionUtils.isEmpty(docPromote)) {
								continue;
							}
							for (DynamicObject doPromote : docPromote) {
								long promoteId = DynamicObjectUtils.getLong(doPromote, "promotionactid");
								long promoteGoodsId = DynamicObjectUtils.getPkValue(doPromote, "promotegoodsid");
								// If several gift rows carry the same goods id, the last one
								// processed sets the value.
								if(promoteId == promotionId && promoteGoodsId == goodsId){
									doPromote.set("promotegoodsseq",seq);
								}
							}
						}
					}


				}
			}
		}

	}

	/**
	 * 退货单更新促销赠品序号
	 * @param dataEntity
	 * @param entityId
	 */
	public static void refreshRetGoodsSeq(DynamicObject dataEntity,String entityId) {
		if(!StringUtils.equals(entityId,"ocpos_saleorder_return")) {
			return;
		}

		// Without an original sale order there is no promotion list to match against, so nothing
		// is changed.
		long initSaleOrderId = DynamicObjectUtils.getLong(dataEntity,"initialbillid");
		if(initSaleOrderId == 0){
			return;
		}
		DynamicObject initSaleOrder =  BusinessDataServiceHelper.loadSingle(initSaleOrderId,"ocpos_saleorder");

		DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
		DynamicObjectCollection docInitPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "promotionentity");
		if(CollectionUtils.isEmpty(docGoodsEntry) && CollectionUtils.isEmpty(docInitPromoteEntry)){
			return;
		}

		for(DynamicObject doGoodsEntry :docGoodsEntry ){
			DynamicObjectCollection docPromote =  DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry,"salesorderpromote");
			if(CollectionUtils.isEmpty(docPromote)){
				continue;
			}
			for(DynamicObject doPromote : docPromote) {
				long promoteGoodsId = DynamicObjectUtils.getPkValue(doPromote,"promotegoodsid");
				if(promoteGoodsId == 0){
					continue;
				}
				long promoteId = DynamicObjectUtils.getLong(doPromote,"promotionactid");
				// The first promotion row with the same promotion id is used.
				DynamicObject doInitPromoteEntry =docInitPromoteEntry
						.stream().filter(x -> DynamicObjectUtils.getLong(x,"promotionid") == promoteId)
						.findFirst().orElse(null);
				if(doInitPromoteEntry == null){
					continue;
				}
				// This is the original sale order's promotion seq, compared against promoteseq on
				// the return's rows.
				int  promoteSeq =  DynamicObjectUtils.getInt(doInitPromoteEntry, "seq");
				List<DynamicObject> lstGoodsEntry = docGoodsEntry.stream()
						.filter(x -> DynamicObjectUtils.getInt(x,"promoteseq") == promoteSeq
								&& StringUtils.equals(DynamicObjectUtils.getString(x,"gifttype") , GiftTypeEnum.PROMOTENEW.getValue()) // 单据体赠品类型 = 促销赠品
								&& DynamicObjectUtils.getBoolean(x,"ispresent")) // 单据体赠品 = 是
						.collect(Collectors.toList());
				// With no gift rows for the promotion, the link is reset to 0.
				if(CollectionUtils.isEmpty(lstGoodsEntry)){
					doPromote.set("promotegoodsseq",0);
					continue;
				}
				for(DynamicObject goodsEntryItem : lstGoodsEntry){
					long goodsId =  DynamicObjectUtils.getPkValue(goodsEntryItem,"goodsid");
					// If gift rows exist but none has this goods id, the existing value is left as
					// it is. If several match, the last one wins.
					if(goodsId == promoteGoodsId){
						int seq = DynamicObjectUtils.getInt(goodsEntryItem,"seq");
						doPromote.set("promotegoodsseq",seq);
					}
				}

			}
		}
	}

	/**
	 *   查询关联单据
	 */
	public static DynamicObjectCollection queryDelivery(List<Object> lstDetailId){
		// The filter is on delivery sub-entry ids, so the rows come back flattened per matching
		// entry and sub-entry, not one per bill.
		QFilter filter = new QFilter("goodsentryentity.salesorderdelivery.Id", "in", lstDetailId.toArray());
		String selectFields = "Id,billno,goodsentryentity.mustretqty,"
				+ "goodsentryentity.salesorderdelivery.deliverisdelivery,"// 已送货
				+ "goodsentryentity.salesorderdelivery.signstatus";// 签收状态
		DynamicObjectCollection docs = QueryServiceHelper.query("ocpos_saleorder", selectFields, filter.toArray());

		return docs;
	}

	/**
	 *   查询关联单据
	 */
	public static DynamicObjectCollection queryReturnDelivery(List<Object> lstDetailId){
		QFilter filter = new QFilter("goodsentryentity.salesorderdelivery.Id", "in", lstDetailId.toArray());
		String selectFields = "Id,billno,goodsentryentity.mustretqty,"
				+ "goodsentryentity.salesorderdelivery.deliverisdelivery";// 已送货
		DynamicObjectCollection docs = QueryServiceHelper.query("ocpos_saleorder_return", selectFields, filter.toArray());

		return docs;
	}

	/**
	 * 构建金蝶支付信息
	 * @param orderInfo 销售单详情
	 * @param totalrealamount 金额
	 * @param outTradeNo 交易单号
	 * @param TradeNo 流水号
	 * @return
	 */
	public static List<JSONObject> buildKDPaySuccessParam(DynamicObject orderInfo,BigDecimal totalrealamount, String outTradeNo, String TradeNo) {
		List<JSONObject> result = new ArrayList<>();
		// The finance payment line is added only when a trade number is present.
		if (StringUtil.isNotNull(outTradeNo)) {//判断是否有交易单号
			DynamicObject payWay = BusinessDataServiceHelper.loadSingle(Long
					.valueOf(PaymentModeEnum.getKey("kingdeefinancepay")), "ocdbd_paymode");
			DynamicObject payWayType = BusinessDataServiceHelper.loadSingle(Long.valueOf(960797054941170688L), "ocdbd_paywaytype");
			JSONObject params = new JSONObject();
			params.put("amount", totalrealamount);
			params.put("payWay", payWay);
			params.put("payWayType", payWayType);
			params.put("orderNo", outTradeNo);
			params.put("bankExchangeNo", TradeNo);
			params.put("salebranchid", Long.valueOf(orderInfo.getLong("salebranchid.id")));
			result.add(params);
		}

		 // 礼券抵扣 写入
		DynamicObject ticketInfo=orderInfo.getDynamicObject("payticketinfo");
		if (ticketInfo != null) {
			Long ticketTypeId = ticketInfo.getLong("tickettypeid.id");
			// 查询礼券类型
			DynamicObject ticketType =BusinessDataServiceHelper.loadSingle(ticketTypeId, "ocdbd_ticketstype");
			DynamicObject payWay = BusinessDataServiceHelper.loadSingle(Long.valueOf(PaymentModeEnum.getKey("giftvoucherpay")), "ocdbd_paymode");
			DynamicObject payWayType = BusinessDataServiceHelper.loadSingle(Long.valueOf(960799969067988992L), "ocdbd_paywaytype");
			JSONObject params=new JSONObject();
			// The voucher covers what the cash payment did not. For example, receivable 100 and
			// paid 80 gives a voucher line of 20.
			BigDecimal receivableamount = orderInfo.getBigDecimal("receivableamount").subtract(totalrealamount);
			params.put("amount", receivableamount);
			params.put("payWay", payWay);
			params.put("payWayType", payWayType);
			params.put("cardNo", ticketInfo.getString("number"));
			params.put("ticketInfoId", ticketInfo.getString("id"));
			params.put("ticketInfo", ticketInfo);
			params.put("ticketTypeId", ticketInfo.getString("tickettypeid.id"));
			params.put("ticketType", ticketType);
			result.add(params);
		}

		return result;
	}

	/**
	 *   买单支付成功后，操作
	 */
	public static void afterPaySuccessOperate(DynamicObject orderInfo,BigDecimal totalrealamount){
		// 礼券抵扣
		long storeId=orderInfo.getLong("salebranchid.id");
		long orgId=orderInfo.getLong("bizorgid.id");
		long memberId=orderInfo.getLong("member.id");
		// Returns null when the order has no voucher, and null is what gets logged.
		JSONObject jsonObject1=ticketInfoPay(orderInfo,memberId);
		logger.info("核销礼券 结果："+JSON.toJSONString(jsonObject1));
		// 赠送积分
		JSONObject jsonObject= OlstoreMemberHelper.pointReward(orgId, storeId, memberId, totalrealamount,orderInfo.getString("billno"));
		logger.info("赠送积分 结果："+JSON.toJSONString(jsonObject));
		// 激活礼券
		JSONObject activateResult= OlstoreTicketHelper.activateByPosSaleOrder(orderInfo.getLong("id"));
		logger.info("激活礼券 结果："+JSON.toJSONString(activateResult));
	}

	/**
	 *   礼券支付 （支付；礼券）
	 */
	public static JSONObject ticketInfoPay(DynamicObject orderInfo,long memberId){
		// 礼券抵扣
		DynamicObject ticketInfo=orderInfo.getDynamicObject("payticketinfo");
		if (ticketInfo != null) {
			logger.info(" ticketInfoPay支付后, 礼券正向支付（核销）参数 ticketNumber："+ ticketInfo.getString("number"));
			JSONObject ticketParam=new JSONObject();
			List<Object> numbers = new ArrayList<Object>();
			// Only the single voucher on the order is redeemed.
			numbers.add(ticketInfo.getString("number"));
			ticketParam.put("billsource", "ocgcm_ticketpay");
			ticketParam.put("numbers", numbers);
			ticketParam.put("consumeoperatorid", memberId);// 会员ID
			ticketParam.put("consumetime", orderInfo.get("createTime"));// 消费时间
			ticketParam.put("consumeorgid", orderInfo.get("bizorgid.id"));// 消费组织
			ticketParam.put("consumebranchid", orderInfo.get("salebranchid.id"));// 消费门店
			ticketParam.put("consumebillno", orderInfo.get("billno"));// 消费单据号
			ticketParam.put("consumebillid", orderInfo.get("id"));// 消费单据ID
			ticketParam.put("entityname", "ocpos_saleorder");// 单据实体
			ticketParam.put("option", 1);
			ticketParam.put("opertype", 2);
			logger.info(" ticketInfoPay支付后, 礼券正向支付（核销）参数："+JSONObject.toJSONString(ticketParam));
			return OlstoreTicketHelper.ticketInfoPay(ticketParam);
		}
		// null means the order has no voucher and no redemption was requested.
		return null;
	}
}
