package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SaleOrderHelper {

	/**
	 * 写回优惠金额
	 */
	private static void writeBackDiscountAmount(DynamicObject iniSaleOrder,boolean isReturn ){

		// Spreads the original order's coupon and points discounts across orders whose
		// initialbillid is this order, scaling by quantity. Any missing input, such as no order,
		// no linked orders or no goods entries, returns without saving.
		if (iniSaleOrder==null){
			return;
		}
		// For non-returns, ticket and points gifts are shared onto the original order first, so
		// the amounts read below already include them.
		if (!isReturn){
			// 分摊小票赠送金额
			shareTicketSendAmount(iniSaleOrder);
			// 分摊积分赠送金额
			sharePointSendAmount(iniSaleOrder);
		}
		long iniSaleOrderId = DynamicObjectUtils.getPkValue(iniSaleOrder);
		DynamicObjectType saleOrderType = (DynamicObjectType) ORM.create().getDataEntityType("ocpos_saleorder");
		QFilter qFilter = new QFilter("initialbillid","=",iniSaleOrderId);
		DynamicObjectCollection docBill = QueryServiceHelper.query("ocpos_saleorder", "Id", qFilter.toArray());
		if (CollectionUtils.isEmpty(docBill)){
			return;
		}
		// Ids come from a light query first, and the full orders are then loaded with the
		// saleorder type so their entries can be modified.
		List<Long> lstIds = docBill.stream().map(x -> DynamicObjectUtils.getLong(x, "Id")).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(lstIds)){
			return;
		}
		DynamicObject[] saleOrderArray = BusinessDataServiceHelper.load(lstIds.toArray(), saleOrderType);
		if (saleOrderArray==null||saleOrderArray.length==0){
			return;
		}
		DynamicObjectCollection iniGoodsEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(iniSaleOrder, "goodsentryentity");
		if (CollectionUtils.isEmpty(iniGoodsEntryCollection)){
			return;
		}

		for (DynamicObject saleOrder:saleOrderArray) {
			long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
			// 只对转销售的写回分摊优惠金额
			if (billTypeId==BillTypeEnum.CVTSALE.getId()){
				DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");

				for (DynamicObject doGoodsEntry:docGoodsEntry) {
					int iniSrcSeq = DynamicObjectUtils.getInt(doGoodsEntry, "inisrcseq");
					// A zero inisrcseq means this is the first conversion, so the line is matched
					// through srcseq instead.
					if (iniSrcSeq==0) {// 是否首次转销售 0 首次转销售
						iniSrcSeq =  DynamicObjectUtils.getInt(doGoodsEntry, "srcseq");
					}
					int finalSeq = iniSrcSeq;

					// Lines are paired with the original order by seq. A converted line with no
					// matching seq is left unchanged.
					DynamicObject iniGoodsEntry = iniGoodsEntryCollection.stream().filter(x -> DynamicObjectUtils.getInt(x, "seq") == finalSeq).findFirst().orElse(null);
					if (iniGoodsEntry==null){
						continue;
					}
					BigDecimal iniSaleQty = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "saleqty");
					BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "saleqty");
					// 原单优惠券和积分优惠金额
					BigDecimal iniCouponDiscount = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "coupondiscount");
					BigDecimal iniIntegralDistAmount = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "integraldistamount");
					// For returns, the amounts come from the adret fields of the original line
					// instead of the plain discount fields.
					if (isReturn){
						iniCouponDiscount  = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "adretcoupondiscamount");
						iniIntegralDistAmount = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "adretintegraldistamount");
					}
					BigDecimal singSumShareDiscount = BigDecimal.ZERO;// 用于存单行分摊累计
					// 对比原单数量和现在数量判断是否全量转销,全量转销那么就直接将原单优惠金额赋值过来
					if (iniSaleQty.compareTo(saleQty)==0) {
						if (!isReturn){
							doGoodsEntry.set("coupondiscount",iniCouponDiscount);
							doGoodsEntry.set("integraldistamount",iniIntegralDistAmount);
						}else{
							doGoodsEntry.set("adretcoupondiscamount",iniCouponDiscount);
							doGoodsEntry.set("adretintegraldistamount",iniIntegralDistAmount);
						}
						singSumShareDiscount = iniCouponDiscount.add(iniIntegralDistAmount);
					}else {
						// srcmustretqty decides whether this line absorbs the rounding remainder
						// below.
						BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "srcmustretqty");
						// 优惠券金额分摊
						if (iniCouponDiscount.compareTo(BigDecimal.ZERO)>0){// 如果首次转销售优惠券金额大于0进行分摊
							// The unit share is rounded to 2 decimals HALF_UP. A zero iniSaleQty
							// with a positive amount makes divide throw ArithmeticException.
							BigDecimal singleCouponDiscount = iniCouponDiscount.divide(iniSaleQty,2,RoundingMode.HALF_UP);
							BigDecimal couponDiscount;
							// 如果与必退数量相等,那么就会有一点误差
							if (saleQty.compareTo(mustRetQty)==0){
								// When this line's quantity equals its must-return quantity, the
								// amount is taken as the original total minus the unconverted
								// units at the rounded unit price, so the rounding remainder lands
								// here. For example, 10.00 over 3 units gives 3.33 each; for 2
								// units this yields 10.00 - 1 × 3.33 = 6.67, while the other
								// branch yields 2 × 3.33 = 6.66.
								couponDiscount = iniCouponDiscount.subtract(iniSaleQty.subtract(saleQty).multiply(singleCouponDiscount));
							}else{
								couponDiscount = singleCouponDiscount.multiply(saleQty);
							}
							if (!isReturn){
								BigDecimal bCouponDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "coupondiscount");
								doGoodsEntry.set("coupondiscount",bCouponDiscount.add(couponDiscount));
							}else{
								BigDecimal bAdRetCouponDiscAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "adretcoupondiscamount");
								doGoodsEntry.set("adretcoupondiscamount",bAdRetCouponDiscAmount.add(couponDiscount));
							}
							singSumShareDiscount = singSumShareDiscount.add(couponDiscount);
						}
						// 积分金额分摊
						if (iniIntegralDistAmount.compareTo(BigDecimal.ZERO)>0){// 原单金额大于0
							BigDecimal singleIntegralDistAmount = iniIntegralDistAmount.divide(iniSaleQty,2,RoundingMode.HALF_UP);
							BigDecimal integralDistAmount;
							// 如果与必退数量相等,那么就会有一点误差
							if (saleQty.compareTo(mustRetQty)==0){
								integralDistAmount = iniIntegralDistAmount.subtract(iniSaleQty.subtract(saleQty).multiply(singleIntegralDistAmount));
							}else{
								integralDistAmount = singleIntegralDistAmount.multiply(saleQty);
							}
							if (!isReturn){
								BigDecimal bIntegralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "integraldistamount");
								doGoodsEntry.set("integraldistamount",bIntegralDistAmount.add(integralDistAmount));
							}else{
								BigDecimal bAdRetIntegralDistAmount =  DynamicObjectUtils.getBigDecimal(doGoodsEntry, "adretintegraldistamount");
								doGoodsEntry.set("adretintegraldistamount",bAdRetIntegralDistAmount.add(integralDistAmount));
							}
							singSumShareDiscount = singSumShareDiscount.add(integralDistAmount);
						}
					}
					// 不管是哪种情况都需要将分摊的累计写回
					BigDecimal sumShareDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
					// sumsharediscount is added to, not overwritten, so running this twice on the
					// same orders counts the share twice.
					doGoodsEntry.set("sumsharediscount",sumShareDiscount.add(singSumShareDiscount));
				}
			}
		}

		// 下面代码对改单对优惠的处理
		DynamicObjectCollection querySaleChange = querySaleChangeBill(iniSaleOrderId);
		if (CollectionUtils.isEmpty(querySaleChange)){
			// Without change bills, only the converted orders are saved. The initial order is
			// saved only on the path below.
			SaveServiceHelper.update(saleOrderArray);
			return;
		}
		// 保存所有需要更新的单据
		List<DynamicObject> lstSaleOrder = new ArrayList<>(0);
		lstSaleOrder.addAll(Arrays.asList(saleOrderArray));
		// The initial order is added so it is both a root for sharing and part of the final save.
		lstSaleOrder.add(iniSaleOrder);

		for (DynamicObject saleOrder:lstSaleOrder) {
			long id = DynamicObjectUtils.getPkValue(saleOrder);
			long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
			// Only converted-sale orders and the initial order act as roots. Other loaded orders
			// are reached only as targets inside the recursion.
			if (billTypeId != BillTypeEnum.CVTSALE.getId() && id != iniSaleOrderId){
				continue;
			}
			queryRelationBill(saleOrder,lstSaleOrder,querySaleChange,isReturn);
		}
		// A single update persists every order touched by the recursion, including the initial
		// order.
		SaveServiceHelper.update(lstSaleOrder.toArray(new DynamicObject[0]));
	}

	/**
	 * 查询改单
	 */
	private static DynamicObjectCollection querySaleChangeBill(long iniSaleOrderId) {
		// Selecting entry-level fields returns one row per matching goods entry, which is the
		// granularity queryRelationBill filters on.
		QFilter qFilter = new QFilter("changeitemtype", "<>", "2");
		qFilter.and("initialbillid", "=", iniSaleOrderId);
		qFilter.and("goodsentryentity.saleoption","=" , "1");
		String selectField = "goodsentryentity.Id,goodsentryentity.entrysrcbillid,goodsentryentity.srcbillentryid,goodsentryentity.mustretqty";

		return QueryServiceHelper.query("ocpos_salechange",  selectField, qFilter.toArray());
	}

	/**
	 * 递归查询原单下有关联关系的单据，分摊优惠到关联单据上
	 */
	private static void queryRelationBill(DynamicObject saleOrder,List<DynamicObject> lstSaleOrder
			,DynamicObjectCollection querySaleChange, boolean isReturn) {
		// Shares this order's line discounts onto the linked entries of every order in
		// lstSaleOrder. Linked entries are changed in place, and nothing is saved here.
		DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
		if (CollectionUtils.isEmpty(docGoodsEntry)){
			return;
		}
		for (DynamicObject doGoodsEntry:docGoodsEntry) {
			// 获取原单单据行id跟改单关联
			long entryId = DynamicObjectUtils.getPkValue(doGoodsEntry);
			// Change-bill rows are tied to this line through srcbillentryid, which holds the pk of
			// the source goods entry.
			List<DynamicObject> lstSaleChange = querySaleChange.stream().filter(x -> DynamicObjectUtils.getLong(x, "goodsentryentity.srcbillentryid")==entryId).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(lstSaleChange)){
				continue;
			}
			for (DynamicObject saleChange:lstSaleChange) {
				long changeEntryID = DynamicObjectUtils.getLong(saleChange, "goodsentryentity.Id");
				// 改单必退数量
				BigDecimal changeMustRetQty = DynamicObjectUtils.getBigDecimal(saleChange, "goodsentryentity.mustretqty");
				// 获取原行商品信息
				BigDecimal srcSaleQty = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "saleqty");
				BigDecimal srcCouponDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "coupondiscount");
				BigDecimal srcIntegralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "integraldistamount");
				if (!isReturn){
					srcCouponDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "adretcoupondiscamount");
					srcIntegralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "adretintegraldistamount");
				}
				// Unit shares are rounded to 2 decimals HALF_UP. A zero srcSaleQty makes divide
				// throw ArithmeticException.
				BigDecimal singleCouponDiscount = srcCouponDiscount.divide(srcSaleQty,2,RoundingMode.HALF_UP);
				BigDecimal singleIntegralDistAmount = srcIntegralDistAmount.divide(srcSaleQty,2,RoundingMode.HALF_UP);
				BigDecimal singleSumShareDiscount;
				for (DynamicObject saleOrderChange:lstSaleOrder) {
					DynamicObjectCollection changeGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrderChange, "goodsentryentity");
					if (CollectionUtils.isEmpty(changeGoodsEntry)){
						continue;
					}
					// Only the first entry per order whose srcbillentryid equals the change row's
					// entry id receives the share.
					DynamicObject singleChangeGoodsEntry = changeGoodsEntry.stream().filter(x -> DynamicObjectUtils.getLong(x, "srcbillentryid")==changeEntryID).findFirst().orElse(null);
					if (singleChangeGoodsEntry==null){
						continue;
					}
					BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(singleChangeGoodsEntry, "saleqty");
					// 优惠券分摊
					if (srcCouponDiscount.compareTo(BigDecimal.ZERO)>0){
						BigDecimal couponDiscount;
						if (saleQty.compareTo(srcSaleQty)==0){ // 两单数量相等时
							// When the quantities match, the whole source amount moves across, and
							// the negated total is stored as the adret value instead of being
							// accumulated.
							BigDecimal adRetCouponDiscAmount = BigDecimal.ZERO.subtract(srcCouponDiscount);
							if (!isReturn){// 判断是否是退货新单 false不是 true是退货新单
								singleChangeGoodsEntry.set("coupondiscount",srcCouponDiscount);
								doGoodsEntry.set("adretcoupondiscamount",adRetCouponDiscAmount);
							}else{
								singleChangeGoodsEntry.set("adretcoupondiscamount",adRetCouponDiscAmount);
							}
							singleSumShareDiscount = srcCouponDiscount;// 单行分摊累计
						}else{
							// The remainder-absorbing formula applies when the change bill's
							// must-return quantity equals the source quantity.
							if (changeMustRetQty.compareTo(srcSaleQty)==0){
								couponDiscount = srcCouponDiscount.subtract(srcSaleQty.subtract(saleQty).multiply(singleCouponDiscount));
							}else{
								couponDiscount = singleCouponDiscount.multiply(saleQty);
							}
							if (!isReturn){
								BigDecimal bCouponDiscount = DynamicObjectUtils.getBigDecimal(singleChangeGoodsEntry, "coupondiscount");
								singleChangeGoodsEntry.set("coupondiscount",bCouponDiscount.add(couponDiscount));
								BigDecimal adRetCouponDiscAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "adretcoupondiscamount");
								// The source line's adret amount goes down by each share moved to
								// a linked entry. Its running total is therefore the negative of
								// everything carried forward.
								doGoodsEntry.set("adretcoupondiscamount",adRetCouponDiscAmount.add(BigDecimal.ZERO.subtract(couponDiscount)));
							}else{
								BigDecimal adRetCouponDiscAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "adretcoupondiscamount");
								singleChangeGoodsEntry.set("adretcoupondiscamount",adRetCouponDiscAmount.add(BigDecimal.ZERO.subtract(couponDiscount)));
							}
							singleSumShareDiscount = couponDiscount;// 单行分摊累计
						}
						BigDecimal scSumShareDiscount = DynamicObjectUtils.getBigDecimal(singleChangeGoodsEntry, "sumsharediscount");
						// Reads adret back from the change entry after it was set above, so the
						// new value is what gets added.
						singleChangeGoodsEntry.set("sumsharediscount",scSumShareDiscount.add(DynamicObjectUtils.getBigDecimal(singleChangeGoodsEntry, "adretcoupondiscamount")));
						if (!isReturn){
							BigDecimal sumShareDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
							doGoodsEntry.set("sumsharediscount",sumShareDiscount.subtract(singleSumShareDiscount));
						}
					}
					// 积分金额分摊
					if (srcIntegralDistAmount.compareTo(BigDecimal.ZERO)>0){
						BigDecimal integralDistAmount;
						if (saleQty.compareTo(srcSaleQty)==0){ // 两单数量相等时
							BigDecimal adRetIntegralDistAmount = BigDecimal.ZERO.subtract(srcIntegralDistAmount);
							if (!isReturn){// 判断是否是退货新单 false不是 true是退货新单
								singleChangeGoodsEntry.set("integraldistamount",srcIntegralDistAmount);
								doGoodsEntry.set("adretintegraldistamount",adRetIntegralDistAmount);
							}else{
								srcIntegralDistAmount = BigDecimal.ZERO.subtract(srcIntegralDistAmount);
								singleChangeGoodsEntry.set("adretintegraldistamount",adRetIntegralDistAmount);
							}
							singleSumShareDiscount = srcIntegralDistAmount;// 单行分摊累计
						}else{
							if (changeMustRetQty.compareTo(srcSaleQty)==0){
								integralDistAmount = srcIntegralDistAmount.subtract(srcSaleQty.subtract(saleQty).multiply(singleIntegralDistAmount));
							}else{
								integralDistAmount = singleIntegralDistAmount.multiply(saleQty);
							}
							if (!isReturn){
								BigDecimal bIntegralDistAmount  = DynamicObjectUtils.getBigDecimal(singleChangeGoodsEntry, "integraldistamount");
								singleChangeGoodsEntry.set("integraldistamount",bIntegralDistAmount.add(integralDistAmount));
								BigDecimal adRetIntegralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "adretintegraldistamount");
								doGoodsEntry.set("adretintegraldistamount",adRetIntegralDistAmount.add(BigDecimal.ZERO.subtract(integralDistAmount)));
							}else{
								BigDecimal adRetIntegralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "adretintegraldistamount");
								singleChangeGoodsEntry.set("adretintegraldistamount",adRetIntegralDistAmount.add(BigDecimal.ZERO.subtract(integralDistAmount)));
							}
							singleSumShareDiscount = integralDistAmount;// 单行分摊累计
						}
						BigDecimal scSumShareDiscount = DynamicObjectUtils.getBigDecimal(singleChangeGoodsEntry, "sumsharediscount");
						singleChangeGoodsEntry.set("sumsharediscount",scSumShareDiscount.add(DynamicObjectUtils.getBigDecimal(singleChangeGoodsEntry, "adretintegraldistamount")));
						if (!isReturn){
							BigDecimal sumShareDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
							doGoodsEntry.set("sumsharediscount",sumShareDiscount.subtract(singleSumShareDiscount));
						}
					}
					// 递归
					queryRelationBill(saleOrderChange,lstSaleOrder,querySaleChange,isReturn);
				}
			}
		}
	}

	/**
	 * 回写来源单id
	 * @param initSaleOrder 原单
	 * @param sendEntry 当前兑换商品或消耗商品
	 * @param entityKey 实体
	 * @param mapValue 字段及其值
	 * @param isPromote 是否赠送商品
	 */
	private static void writeBackExeBillId(DynamicObject initSaleOrder,DynamicObject sendEntry,String entityKey,Map<String,Object> mapValue,boolean isPromote){
		// Any null argument makes this a no-op.
		if (initSaleOrder==null||sendEntry==null||mapValue==null) {
			return;
		}
		DynamicObjectCollection docSendEntry;
		int seq = DynamicObjectUtils.getInt(sendEntry, "seq");
		if (!isPromote){
			docSendEntry = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, entityKey);
			if (CollectionUtils.isEmpty(docSendEntry)){
				return;
			}
			// The original entry is matched by seq. With no match, nothing is written.
			DynamicObject doSendEntry = docSendEntry.stream().filter(x -> x.getInt("seq")==seq).findFirst().orElse(null);
			if (doSendEntry==null){
				return;
			}
			// Each key in mapValue is set as a field on the matched entry, overwriting any
			// existing value.
			for (Map.Entry<String, Object> entry:mapValue.entrySet()) {
				doSendEntry.set(entry.getKey(),entry.getValue());
			}
		}else{
			long promotionId = DynamicObjectUtils.getLong(sendEntry, "promotionactid");
			long pointTypeId = DynamicObjectUtils.getPkValue(sendEntry, "pointtype");
			long couponTypeId = DynamicObjectUtils.getPkValue(sendEntry, "coupontype");
			String exeGoodsSeq = DynamicObjectUtils.getString(sendEntry, "exegoodsseq");
			String iniExeGoodsSeq = DynamicObjectUtils.getString(sendEntry, "iniexegoodsseq");
			// A non-empty iniexegoodsseq takes precedence over exegoodsseq for matching.
			if (!StringUtils.isEmpty(iniExeGoodsSeq)){
				exeGoodsSeq = iniExeGoodsSeq;
			}
			DynamicObjectCollection initGoodsCollection = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
			if (CollectionUtils.isEmpty(initGoodsCollection)){
				return;
			}
			for (DynamicObject initGoodsEntry:initGoodsCollection) {
				DynamicObjectCollection iniPromoteCollection = DynamicObjectUtils.getDynamicObjectCollection(initGoodsEntry, entityKey);
				if (CollectionUtils.isEmpty(iniPromoteCollection)){
					return;
				}
				final String finalExeGoodsSeq = exeGoodsSeq;
				// A promotion entry matches only when the activity, point type, coupon type and
				// exegoodsseq all agree. The first match receives every value in mapValue.
				DynamicObject iniPromoteEntry = iniPromoteCollection.stream().filter(x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId
								&& DynamicObjectUtils.getPkValue(x, "pointtype") == pointTypeId
								&& DynamicObjectUtils.getPkValue(x, "coupontype") == couponTypeId
								&& StringUtils.equals(DynamicObjectUtils.getString(x, "exegoodsseq"), finalExeGoodsSeq))
						.findFirst().orElse(null);
				if (iniPromoteEntry==null){
					return;
				}
				for (Map.Entry<String, Object> entry:mapValue.entrySet()) {
					iniPromoteEntry.set(entry.getKey(),entry.getValue());
				}
			}
		}
	}
}
