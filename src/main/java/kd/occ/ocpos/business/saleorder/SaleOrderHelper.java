/*
 * Static helper for POS retail sale orders, returns and exchanges. It records settlement and
 * refund payments, calls electronic pay and refund providers, and grants or takes back tickets,
 * points and gifts, writing their discount shares back to the original order and its carried-over
 * bills. Settlement saving turns each pay row into a PaymentRecord, then into a settlement row
 * through updateSaleOrderAfterPayment or updateSaleOrderAfterRefund, and saves inside a new
 * transaction; point and ticket sending or reversal runs after that transaction closes. Provider
 * calls all go through callUnifyElecSettle, whose branches reply with a JSON whose payStatus "A"
 * means success. Most helpers change the DynamicObjects passed in and leave the saving to their
 * callers; the logger is the only shared state.
 */
package kd.occ.ocpos.business.saleorder;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.payhelper.FinPayTradeHelper;
import kd.occ.ocbase.business.payhelper.PayTradeHelper;
import kd.occ.ocbase.business.payhelper.PaymentFlowHelper;
import kd.occ.ocbase.common.enums.CreditFlowTypeEnum;
import kd.occ.ocbase.common.enums.OptionDirectEnum;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.enums.TicketFlowOperTypeEnum;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.pay.config.CheckOutCounterInfo;
import kd.occ.ocbase.common.pay.config.PayResult;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.common.pay.finpay.BarCodePayGoodsDetail;
import kd.occ.ocbase.common.pay.finpay.util.ResponseEnum;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.MultiBaseDataUtil;
import kd.occ.ocbase.common.util.ORMUtil;
import kd.occ.ocbase.common.util.pos.ItemClassNodeUtil;
import kd.occ.ocdbd.business.helper.CreditMangageHelper;
import kd.occ.ocdbd.business.helper.ticket.TicketsInfoHelper;
import kd.occ.ocdbd.common.enums.VipTypeEnum;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocpos.business.commonhelper.CurrencyHelper;
import kd.occ.ocpos.business.invoice.InvoiceHelper;
import kd.occ.ocpos.business.olstore.OlstoreMemberHelper;
import kd.occ.ocpos.business.olstore.OlstoreTicketHelper;
import kd.occ.ocpos.business.promotion.OlstorePromotionHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.GiftTypeEnum;
import kd.occ.ocpos.common.enums.ReturnModelEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.OlstoreUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 零售单处理辅助类
 *
 */
@SdkDeprecated
public class SaleOrderHelper {

	/**销售支付状态*/
	public static final String PAYSTATUS = "payStatus";
	/**支付时间*/
	public static final String PAYTIME = "payTime";
	/**平台订单号*/
	public static final String TRADENO = "tradeNo";
	/**渠道订单号*/
	public static final String THIRDNO = "thirdNo";
	/**支付流水号*/
	public static final String TRANSNO = "transNo";
	/**支付方订单号*/
	public static final String OUTTRADENO = "outTradeNo";
	/**支付返回消息*/
	public static final String PAYRESPONSE = "payResponse";
	/**退款金额 */
	public static final String REFUNDAMOUNT = "refundAmount";

	/**结算金额 */
    public static final String SETTLEAMOUNT = "settleamount";
	
	/**错误信息 */
	public static final String ERRORMSG = "errorMsg";
	
	/**退款状态 */
	public static final String REFUNDSTATUS = "refundstatus";
	/**
	 * Only logging is shared by the static methods. Several send, activation and ticket flows log
	 * a failure here and carry on instead of throwing, so this log is often the only trace of a
	 * partial failure.
	 */
	private static Log logger = LogFactory.getLog(SaleOrderHelper.class);

	/**
	 * 创建发票，并返回发票ID
	 * @param saleOrder 新创建的销售单据
	 * @param retailOrderId 原零售销售单据Id
	 * @return 发票ID
	 */
	public static String createSaleOrderInvoice(DynamicObject saleOrder,Object retailOrderId) {
		//发票类型，默认蓝票
		String invoiceCloudType = "0";
		// Only a SALERETURN biz type, compared ignoring case, switches the invoice type to "1";
		// every other biz type keeps the default "0" set just above.
		if(saleOrder.getString("biztype").equalsIgnoreCase(BizTypeEnum.SALERETURN.getValue())){
			invoiceCloudType = "1";
		}
		// The original retail bill is read from the ocococ_retailbill entity by the given id. It
		// is passed with the new order to InvoiceHelper, and the string that comes back is
		// returned unchanged as the invoice id.
		DynamicObject retailOrder = BusinessDataServiceHelper.loadSingle(retailOrderId,"ocococ_retailbill");
		return InvoiceHelper.createInvoice(saleOrder, retailOrder,invoiceCloudType);
	}

	/**
	 * 零售销售支付记录保存
	 * <p>
	 * 1.零售单保存支付记录</p>
	 */
	public static void savePayRecordAfterSettleOp(DynamicObject saleOrder, DynamicObjectCollection payRecordList,
			Map<String, String> discountHandleMap) {
		// With no pay records nothing happens at all: no ticket use, no credit work, no status
		// change and no save of the order.
		if (payRecordList == null) {
			return;
		}

		// 是否执行调用积分、卡券处理
		boolean isDoSendHandle = false;
		// Order status written at the end of the settlement; only the change-bill branch below
		// replaces this default "A" with the order's own current status.
		String orderStatus = "A";
		// The current user is loaded once up front and stored on returnopr just before the save,
		// so the bill records who settled it.
		DynamicObject user = BusinessDataServiceHelper
				.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
		// The base bill type id steers every branch below, together with the entity name of the
		// order read on the next line.
		long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
		String entityId = saleOrder.getDataEntityType().getName();
		// A new transaction wraps every step up to and including the save, so a throw in ticket
		// use, credit work or write-back marks this transaction's work for rollback. The point and
		// ticket sending after the block runs outside it.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				// 使用券核销
				DynamicObjectCollection useTicketEntity = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,"useticketentity");
				if (!CollectionUtils.isEmpty(useTicketEntity)) {
					// Collects the number of each used-ticket row that has a ticket set. Rows with
					// no ticket are dropped, and an empty result skips the ticket use call
					// entirely.
					List<String> lstTicketNo = useTicketEntity.stream().filter(x -> !ObjectUtils.isEmpty(DynamicObjectUtils.getDynamicObject(x, "utticket"))).map(
							x -> DynamicObjectUtils.getString(DynamicObjectUtils.getDynamicObject(x, "utticket"),
									"number")).collect(Collectors.toList());
					if (!CollectionUtils.isEmpty(lstTicketNo)) {
						// All used tickets are consumed in one TicketInfoService call. A reply
						// without success is logged and its message is thrown, which rolls back
						// the transaction before any settlement row is written.
						JSONObject jsonResult = ticketPay(saleOrder, lstTicketNo.toArray(new String[] {}), entityId);
						if (!jsonResult.getBoolean("success")) {
							logger.info(String.format("礼券核销失败，原因：%s", jsonResult.getString("message")));
							throw new KDBizException(jsonResult.getString("message"));
						}
					}
				}
				// Retail-entity orders are flagged to have points and tickets sent after commit. A
				// CVTSALE bill type also updates the source bill's pushed-order final state.
				if (StringUtils.equalsIgnoreCase(entityId, BillTypeEnum.RETAIL.getEntityId())) {
					isDoSendHandle = true;
					// 更新源单已下推订货终止状态
					if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
						SaleOrderWriteBackHelper.updateSrcBillPushOrderFinal(saleOrder);
					}
				} else {
					// For other entities the bill type decides. A credit bill settles its
					// receivable rows against credit accounts, final and reserve-final bills
					// update the source bill's pushed-order state, and a change bill keeps its own
					// status and is also flagged for sending after commit.
					if(billTypeId == BillTypeEnum.CREDIT.getId()) {
						DynamicObject branch = DynamicObjectUtils.getDynamicObject(saleOrder, "salebranchid");
						// A credit bill without a sales branch stops here, before any credit
						// account is touched.
						if (branch == null) {
							throw new KDBizException("销售门店为空。");
						}
						boolean isEnableCredit = DynamicObjectUtils.getBoolean(branch, "isenablecredit");
						if (isEnableCredit) {
							// 扣减信用额度
							JSONObject jsonResult = doCreditReceipt(saleOrder);
							if (!jsonResult.getBoolean("success")) {
								logger.info(String.format("赊销收款信用更新失败，原因：%s", jsonResult.getString("message")));
								throw new KDBizException(jsonResult.getString("message"));
							}
						}
					} else if (billTypeId == BillTypeEnum.FINAL.getId() || billTypeId == BillTypeEnum.RESERVEFINAL.getId()) {
						// 更新源单已下推订货终止状态
						SaleOrderWriteBackHelper.updateSrcBillPushOrderFinal(saleOrder);
					} else if (billTypeId == BillTypeEnum.CHANGE.getId()) {
						// For change bills the order status keeps whatever the order already holds
						// instead of the default "A".
						orderStatus = DynamicObjectUtils.getString(saleOrder, "orderstatus");
						isDoSendHandle = true;
						// 换货入库时做退积分、退优惠券处理
						String changeItemType = DynamicObjectUtils.getString(saleOrder, "changeitemtype");
						// Change item type "2" reverses points and tickets inside the transaction,
						// using the caller's discount handling map. Its service calls and bill
						// updates therefore happen before this order's own save.
						if (StringUtils.equals(changeItemType, "2")) {
							refundPointTicket(saleOrder, discountHandleMap);
						}
					}
				}
				// Running totals over the pay records: the equal-value pay amount for the change
				// bill update, and the wipe (clear price) amount that is spread over the goods
				// rows afterwards.
				BigDecimal equalValuePayAmount = BigDecimal.ZERO;
				BigDecimal sumWipeAmount = BigDecimal.ZERO;
				// 为每个支付记录新增结算分录，并更新支付状态
				DynamicObjectCollection finEntryEntity = saleOrder.getDynamicObjectCollection("finentity");
				for (DynamicObject payRecord : payRecordList) {
					DynamicObject payWay = payRecord.getDynamicObject("payway");
					// 非电子支付  订金支付的不在这里处理
					if (!payWay.getBoolean("iselectronicpay") && payRecord.getLong("stageid") <= 0L) {
						PaymentRecord paymentRecord = new PaymentRecord();
						paymentRecord.setPayWay(payWay);
						// Fills the record from the pay row. For credit or coupon pay ways this
						// already performs the credit deduction or ticket use, and either may
						// throw and roll back the transaction.
						setEachPaymentRecord(saleOrder, paymentRecord, payRecord);
						paymentRecord.setPayStatus("A");
						// Each kept pay record gets its own new settlement row.
						// updateSaleOrderAfterPayment fills it, saves the payment flow and moves
						// totalrealamount and stillneedtopay on the order in memory.
						DynamicObject newFinEntity = finEntryEntity.addNew();
						// 这里更新零售单后面会统一保存
						updateSaleOrderAfterPayment(saleOrder, newFinEntity, paymentRecord, null);
						// Only the clearprice pay way gets a wipe amount in setEachPaymentRecord,
						// so this sum is the total of the clear-price rows; null or zero amounts
						// are ignored.
						BigDecimal wipeAmount = paymentRecord.getWipeAmount();
						if (wipeAmount != null && wipeAmount.compareTo(BigDecimal.ZERO) != 0) {
							sumWipeAmount = sumWipeAmount.add(wipeAmount);
						}
						// Equal-value pay records add their amount. E.g. two such rows of 30 and
						// 20 give 50 for the exchange amount update below.
						if (PaymentModeEnum.EqualValuePay.getKey() == DynamicObjectUtils.getPkValue(payWay)) {
							equalValuePayAmount = equalValuePayAmount.add(paymentRecord.getAmount());
						}
					}
				}
				// Only the change bill updates its remaining price difference, using the
				// equal-value sum collected above.
				if (billTypeId == BillTypeEnum.CHANGE.getId()) {
					// 更新换货入库单剩余差价金额
					SaleAmountHelper.updateExchangePayAmount(saleOrder, equalValuePayAmount);
				}
				// 摊销抹零金额
				wipeAmountShare(sumWipeAmount, saleOrder);
				// Marks the sale finished: end time now, the chosen order status and sale status
				// "S".
				saleOrder.set("saleendtime", TimeServiceHelper.now());
				saleOrder.set("orderstatus", orderStatus);
				saleOrder.set("salestatus", "S");  //销售状态为完结
				// Retail, CVTSALE, group and guide bill types try to activate one waiting ticket
				// for the member. saleendtime was set just above, and activation only considers
				// tickets audited before it.
				if (billTypeId == BillTypeEnum.RETAIL.getId() || billTypeId == BillTypeEnum.CVTSALE.getId() || billTypeId == BillTypeEnum.GROUP.getId() || billTypeId == BillTypeEnum.GUIDE.getId() ) {
					//激活券
					activateTicket(saleOrder);
				}
				saleOrder.set("returnopr", user); //记录操作人
				// One save persists the new settlement rows, totals, statuses and operator set
				// above; the earlier helper calls only changed the order in memory.
				SaveServiceHelper.save(new DynamicObject[] { saleOrder });
			} catch (Throwable ex) {
				// Any throwable is logged with the bill number, the transaction is marked for
				// rollback and the same exception is rethrown to the caller.
				logger.info(String.format("单号%s保存支付记录失败，原因：%s",
						DynamicObjectUtils.getString(saleOrder, "billno"), ex.getMessage()));
				handle.markRollback();
				throw ex;
			}
		}
		//零售单、换货单 调用积分或卡券处理
		if (isDoSendHandle) {
			// Sending runs after commit, so a saved settlement stays even if sending fails.
			// doSendHandle acts only on the ocpos_saleorder entity and logs its own errors; the
			// update then persists the executed flags and discount shares it set on the order.
			doSendHandle(entityId, saleOrder);
			SaveServiceHelper.update(saleOrder);
		}
	}

	/**
	 * 零售销售退款记录保存
	 * <p>
	 * 1.零售单保存退款记录</p>
	 */
	public static void saveRefundRecordAfterSettleOp(DynamicObject saleReturn, List<PaymentRecord> paymentRecords,
			Map<String, String> discountHandleMap) {
		// A null bill is rejected before any refund is attempted.
		if (saleReturn == null) {
			throw new KDBizException("订单主键不存在！");
		}
		// When notconfirm is set, the source bill's refund-final write-back in the transaction
		// below is skipped.
		boolean notConfirm = saleReturn.getBoolean("notconfirm");
		String bizType = saleReturn.getString("biztype");
		String billNo = DynamicObjectUtils.getString(saleReturn, "billno");
		DynamicObjectCollection finentity = saleReturn.getDynamicObjectCollection("finentity");
		// First pass, before any transaction: each record without a pay way type gets one, and
		// electronic refunds are sent to the provider straight away.
		for (PaymentRecord paymentRecord : paymentRecords) {
			DynamicObject payWay = paymentRecord.getPayWay();
			DynamicObject payWayType = paymentRecord.getPayWayType();
			// Records without a pay way type take the first type entry of their pay way (see
			// getPayWayType).
			if (payWayType == null) {
				paymentRecord.setPayWayType(getPayWayType(payWay));
			}
			// Only electronic pay ways on a biz type "R" bill call out here. Electronic records on
			// other biz types get no refund and no settlement row anywhere in this method.
			if (payWay.getBoolean("iselectronicpay") && StringUtils.equalsIgnoreCase(bizType, "R")) {
				// 电子支付发起退款
				logger.info(String.format("零售单号%s电子支付退款参数：%s", billNo, paymentRecord.toString()));
				// Saleoption "0" routes to callElecRefund, which picks the provider by pay way id.
				// A failed reply also stores a failure payment flow before this method throws.
				JSONObject payResult = callUnifyElecSettle(saleReturn, paymentRecord, "0");
				if (!payResult.getBoolean("success")) {
					String msg = String.format("零售单号%s外部订单号:%s支付方式%s退款失败", billNo, paymentRecord.getOrderNo(),
							paymentRecord.getPayWay().getString("name"));
					logger.info(String.format("电子支付退款失败，原因：%s", msg));
					throw new KDBizException(msg);
				}
				// The provider refund has already happened at this point; the transaction below
				// cannot undo it.
				DynamicObject newFinentity = finentity.addNew();
				updateSaleOrderAfterRefund(saleReturn, newFinentity, paymentRecord, null);
			}
		}
		DynamicObject user = BusinessDataServiceHelper
				.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
		// Flags decided inside the transaction but acted on only after it commits.
		boolean isRefundPointTicket = false;
		boolean isCancelOlstorePromotion = false;
		// Second pass runs in a new transaction that ends with the bill save; any throw marks
		// rollback and is rethrown.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				//交易类型不是正常订单的时候，更新源单退货状态
				if (!StringUtils.equalsIgnoreCase(bizType, "N")) {
					if (!notConfirm) {
						SaleOrderWriteBackHelper.updateSrcBillPushOrderRefundFinal(saleReturn);
					}
					isRefundPointTicket = true;
					String orderSource = saleReturn.getString("ordersource");
					// Order sources "D" and "E" also get their online-store promotions cancelled
					// after commit.
					if (StringUtils.isNotEmpty(orderSource) && (orderSource.equals("D") || orderSource.equals("E"))) {
						isCancelOlstorePromotion = true;
					}
				}
				// Equal-value refund total for an exchange bill, and the ticket numbers whose full
				// remaining value is refunded and must be red-reversed.
				BigDecimal equalValuePayAmount = BigDecimal.ZERO;
				List<String> lstTicketNo = new ArrayList<>(paymentRecords.size());
				// Only non-electronic records are handled here; the electronic ones were refunded
				// and recorded in the first pass.
				for (PaymentRecord paymentRecord : paymentRecords) {
					BigDecimal settleAmount = paymentRecord.getAmount();
					long sourceBillId = paymentRecord.getSourcebillId();
					long creditAccountId = paymentRecord.getCreditAccountId();
					DynamicObject payWay = paymentRecord.getPayWay();
					DynamicObject payWayType = paymentRecord.getPayWayType();
					if (payWayType == null) {
						paymentRecord.setPayWayType(getPayWayType(payWay));
					}
					long payWayId = DynamicObjectUtils.getPkValue(payWay);
					if (!payWay.getBoolean("iselectronicpay")) {
						String payWayName = DynamicObjectUtils.getString(payWay, "name");
						logger.info(String.format("零售单号%s结算支付列表%s金额%.2f元", billNo, payWayName, settleAmount));
						
						// Credit refunds record the refunding user and pass the negated record
						// amount to the credit account. doCreditReturnPay throws on a failed
						// account update, which rolls back this transaction.
						if (payWayId == PaymentModeEnum.creditpay.getKey()) {
							saleReturn.set("debitopr", user);//记录退款人
							long billId = DynamicObjectUtils.getPkValue(saleReturn);
							boolean rlt = doCreditReturnPay(billId, creditAccountId, settleAmount.negate());  //退款
							if (!rlt) {
								logger.info(String.format("信用账户更新失败，单据ID：%d， 信用账户ID：%d 更新失败", billId, creditAccountId));
								throw new KDBizException("信用账户更新失败。");
							}
							// When the record carries a source bill, that bill's credit-pay state
							// is updated with the record amount as given, not negated.
							if (sourceBillId > 0) {
								// 更新出货单收款状态
								SaleOrderWriteBackHelper.updateSaleOrderFinCreditPay(sourceBillId, creditAccountId,
										settleAmount);
							}
						} else if (PaymentModeEnum.coupon.getKey() == DynamicObjectUtils.getPkValue(payWay)) {
							// 券支付退款
							String cardno = paymentRecord.getCardNo();
							// Ticket info is looked up by the card number; when found, its ticket
							// type is attached so the settlement row and the sales income flag can
							// use it.
							QFilter qFilter = new QFilter("number", "=", cardno);
							DynamicObject ticketInfo = BusinessDataServiceHelper
									.loadSingle("ocdbd_ticketinfo", "id,number,tickettypeid", qFilter.toArray());
							paymentRecord.setTicketInfo(ticketInfo);
							if (ticketInfo != null) {
								paymentRecord.setTicketType(DynamicObjectUtils.getDynamicObject(ticketInfo, "tickettypeid"));
							}
							// 统计该券可退金额
							qFilter = new QFilter("id", "=", paymentRecord.getPayFlowId());
							qFilter = qFilter.and("cardno", "=", cardno);
							qFilter = qFilter.and("paystatus", "=", "A");
							qFilter = qFilter.and("payoption", "=", "1");
							DynamicObject ticketFlow = QueryServiceHelper.queryOne("ocdbd_paymentflow", "settleamount,refundamount,isallrefund", qFilter.toArray());
							if (ticketFlow != null) {
								// 判断此券是否已经被 整单退掉
								boolean isallrefund = ticketFlow.getBoolean("isallrefund");
								BigDecimal ticketsettleamount = ticketFlow.getBigDecimal("settleamount");
								BigDecimal ticketrefundamount = ticketFlow.getBigDecimal("refundamount");
								// Remaining value is settleamount plus refundamount. E.g.
								// settleamount 50 and refundamount -20 give 30: a record of -30
								// equals it and queues the ticket for red reversal, -40 exceeds it
								// and throws, -10 passes without reversal. A flow flagged
								// isallrefund throws unless the amounts are equal.
								BigDecimal surplusamount = ticketsettleamount.add(ticketrefundamount);
								if (settleAmount.negate().compareTo(surplusamount) == 0) {
									lstTicketNo.add(paymentRecord.getCardNo());
								} else if (settleAmount.negate().compareTo(surplusamount) > 0 || isallrefund) {
									logger.info(String.format("退货单号:%s，券号:%s可退余额不足。", billNo, cardno));
									throw new KDBizException(String.format("券号[%s]退款余额不足。", cardno));
								}
							}
						} else if (PaymentModeEnum.cashpay.getKey() == payWayId) {
							// Cash refunds record the current user as cash receiver.
							saleReturn.set("cashreceiver", user);
						}
						// 这里更新零售单后面会统一保存
						DynamicObject newFinentity = finentity.addNew();
						updateSaleOrderAfterRefund(saleReturn, newFinentity, paymentRecord, null);
						// Equal-value records add up for the exchange bill's price-difference
						// update.
						if (PaymentModeEnum.EqualValuePay.getKey() == payWayId) {
							equalValuePayAmount = equalValuePayAmount.add(paymentRecord.getAmount());
						}
					}
				}
				// Biz type "H" updates the remaining price difference with the equal-value total.
				if (StringUtils.equalsIgnoreCase(bizType, "H")) {
					// 更新退货单剩余差价金额
					SaleAmountHelper.updateExchangePayAmount(saleReturn, equalValuePayAmount);
				}
				// Tickets whose full remaining value was refunded are red-reversed in one call; a
				// failed reply throws and rolls back the second pass.
				if (lstTicketNo.size() > 0) {
					JSONObject jsonResult = ticketRefund(saleReturn,lstTicketNo);
					if (!jsonResult.getBoolean("success")) {
						logger.info(String.format("礼券红冲退失败，原因：%s", jsonResult.getString("message")));
						throw new KDBizException(jsonResult.getString("message"));
					}
				}
				// Closes the bill: end time now, sale status "S", order status "I" and the current
				// user as return operator.
				saleReturn.set("saleendtime", TimeServiceHelper.now());
				saleReturn.set("salestatus", "S");  //销售状态为完结
				saleReturn.set("orderstatus", "I");
				saleReturn.set("returnopr", user);
				SaveServiceHelper.save(new DynamicObject[] { saleReturn });
			} catch (Throwable ex) {
				// Rollback is marked before rethrowing, so none of the second-pass database
				// changes are kept.
				handle.markRollback();
				throw ex;
			}
		}
		// 调用积分和卡券退款 模块
		if (isRefundPointTicket && discountHandleMap != null && discountHandleMap.size() > 0) {
			refundPointTicket(saleReturn, discountHandleMap);
			SaveServiceHelper.update(saleReturn);
		}
		// Online-store promotions are cancelled for order sources "D" and "E", again after commit
		// and with a separate update.
		if (isCancelOlstorePromotion) {
			OlstorePromotionHelper.cancelOlstorePromotion(saleReturn);
			SaveServiceHelper.update(saleReturn);
		}
		// 退货单反激活券
		if (!StringUtils.equalsIgnoreCase(bizType, "N")
				&& StringUtils.equals(saleReturn.getDataEntityType().getName(), "ocpos_saleorder_return")) {
			// Return-entity bills that are not biz type "N" try to undo ticket activations their
			// source orders caused; failures there are logged, not thrown.
			unActivateTicket(saleReturn);
		}
	}


    /**
     * 退积分、退优惠券处理，并更新原单及结转单
     *
     * @param saleReturn
     * @param discountHandleMap
     */
    private static void refundPointTicket(DynamicObject saleReturn, Map<String, String> discountHandleMap) {
        // Without an initial bill id these stay null or empty, and every helper called below
        // returns early on a null original order or an empty update list.
        DynamicObject[] cvtBills = null;
        DynamicObject initSaleOrder = null;
        List<DynamicObject> updateBills = new ArrayList<>(0);
        // initialbillid links to the first sale order; it and its carried-over bills are the ones
        // whose discount and return-type fields are rewritten.
        long initialBillId = DynamicObjectUtils.getLong(saleReturn, "initialbillid");
        if (initialBillId > 0) {
            //原正常订单
            initSaleOrder = BusinessDataServiceHelper.loadSingle(initialBillId, "ocpos_saleorder");
            updateBills.add(initSaleOrder);
            //查找结转单
            cvtBills = SaleOrderWriteBackHelper.getLinkDownCvtBills(initialBillId, 0L, false);
            if (cvtBills != null && cvtBills.length > 0) {
                updateBills.addAll(Arrays.asList(cvtBills));
            }
        }
        // Order matters: deductPoint and updateSendTicketStatus fill the four lists below, which
        // updateLinkDownCvtBillDiscAmt then reads. Gift return types and discount moves come
        // after, and one update at the end saves every bill in updateBills.
        String entityId = saleReturn.getDataEntityType().getName();
        List<DynamicObject> lstSendPoint = new ArrayList<>(0);
        List<DynamicObject> lstPromotionPoint = new ArrayList<>(0);
        List<DynamicObject> lstSendTicket = new ArrayList<>(0);
        List<DynamicObject> lstPromotionTicket = new ArrayList<>(0);
        //积分优惠抵扣处理
        String integralDiscountType = discountHandleMap.get("integraldiscounttype");
        if (StringUtils.isEmpty(integralDiscountType)) {
            // 退积分记录
            deductPoint(entityId, saleReturn, initSaleOrder, updateBills, lstSendPoint, lstPromotionPoint);
        }
        //优惠券处理
        String ticketDiscountType = discountHandleMap.get("ticketdiscounttype");
        // Same rule for coupons: an empty type recycles the sent tickets, while a set type is
        // handled only as an amount.
        if (StringUtils.isEmpty(ticketDiscountType)) {
            updateSendTicketStatus(entityId, saleReturn, initSaleOrder, updateBills, lstSendTicket, lstPromotionTicket);
        }
        // 更新结转单的优惠金额
        updateLinkDownCvtBillDiscAmt(initSaleOrder, updateBills, lstSendPoint, lstPromotionPoint, lstSendTicket,
                lstPromotionTicket);
        //更新赠送办卡退换货方式
        writeBackGiftRetType(saleReturn, initSaleOrder);
        // 订单优惠金额处理
        discountAmountHandle(saleReturn, initSaleOrder, updateBills, discountHandleMap);
        // Saves the original and carried-over bills changed by all helpers above;
        // discountAmountHandle may already have updated them once.
        if (!CollectionUtils.isEmpty(updateBills)) {
            SaveServiceHelper.update(updateBills.toArray(new DynamicObject[] {}));
        }
    }


    /**
     * For each returned goods row, moves its coupon and point discounts into discountvalueded
     * (type "1") or discountcustcpst (type "2"), records the returned amount on the matching
     * source row and writes return types to the original, then applies gift values. It needs the
     * original order and update list built by refundPointTicket.
     */
    private static void discountAmountHandle(DynamicObject saleOrder, DynamicObject initSaleOrder, List<DynamicObject> updateBills, Map<String, String> discountHandleMap) {
        if (initSaleOrder == null || CollectionUtils.isEmpty(updateBills)) {
            return;
        }
        // 单据类型
        long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
        // 只有退货单和换货单才回写
        if (billTypeId != BillTypeEnum.RETURN.getId() && billTypeId != BillTypeEnum.CHANGE.getId()) {
            // Only return and change bill types go on; any other bill type leaves all discounts as
            // they are.
            return;
        }
        if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            // 换货单只处理 changeitemtype 为 2 的情况
            String changeItemType = DynamicObjectUtils.getString(saleOrder,"changeitemtype");
            if (!changeItemType.equals("2")) {
                // A change bill of any change item type other than "2" leaves all discounts as
                // they are.
                return;
            }
        }
        // 商品分录
        DynamicObjectCollection goodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        // 订单原始商品分录
        DynamicObjectCollection initGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
        // Goods rows are needed on both this bill and the original order.
        if (CollectionUtils.isEmpty(goodsEntry) || CollectionUtils.isEmpty(initGoodsEntry)) {
            return;
        }

        for (DynamicObject doGoodsEntry : goodsEntry) {
            if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                // 换货单只处理 saleoption 为 0 的商品
                String saleOption = DynamicObjectUtils.getString(doGoodsEntry, "saleoption");
                // On change bills only rows with saleoption "0" are processed; the other rows are
                // skipped.
                if (!StringUtils.equals("0", saleOption)) {
                    continue;
                }
            }

            // 优惠券折扣
            BigDecimal discountValueEde = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountvalueded");
            BigDecimal discountCustCpst = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountcustcpst");
            long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");
            // 源单
            DynamicObject srcSaleOrderBill = updateBills.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == entrySrcBillId).findFirst().orElse(null);
            if (srcSaleOrderBill == null) {
                continue;
            }

            DynamicObjectCollection docSrcGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(srcSaleOrderBill, "goodsentryentity");
            if (CollectionUtils.isEmpty(docSrcGoodsEntry)) {
                continue;
            }
            long srcBillEntryId = DynamicObjectUtils.getLong(doGoodsEntry, "srcbillentryid");
            // srcbillentryid picks the exact source goods row; without a match the row is skipped.
            DynamicObject srcGoodsEntry = docSrcGoodsEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == srcBillEntryId).findFirst().orElse(null);
            if (srcGoodsEntry == null) {
                continue;
            }
            BigDecimal couponDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "coupondiscount");
            BigDecimal adRetCouponDiscAmount = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "adretcoupondiscamount");
            BigDecimal sumShareDiscount = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "sumsharediscount");
            // Type "1" adds the row's coupon discount to discountvalueded and type "2" to
            // discountcustcpst. Both add it to the source's adretcoupondiscamount and cut the
            // source's sumsharediscount by its absolute value; e.g. a coupon discount of 10
            // against a share of 30 leaves 20.
            String ticketDiscountType = discountHandleMap.get("ticketdiscounttype");
            if (StringUtils.equals("1", ticketDiscountType)) {
                doGoodsEntry.set("discountvalueded", discountValueEde.add(couponDiscount));
                srcGoodsEntry.set("adretcoupondiscamount", adRetCouponDiscAmount.add(couponDiscount));
                sumShareDiscount = sumShareDiscount.subtract(couponDiscount.abs());
                srcGoodsEntry.set("sumsharediscount", sumShareDiscount);
            }
            else if (StringUtils.equals("2", ticketDiscountType)) {
                doGoodsEntry.set("discountcustcpst", discountCustCpst.add(couponDiscount));
                srcGoodsEntry.set("adretcoupondiscamount", adRetCouponDiscAmount.add(couponDiscount));
                sumShareDiscount = sumShareDiscount.subtract(couponDiscount.abs());
                srcGoodsEntry.set("sumsharediscount", sumShareDiscount);
            }

            // 回写退回类型
            if (!StringUtils.isEmpty(ticketDiscountType)) {
                if (initGoodsEntry.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x) == DynamicObjectUtils.getPkValue(srcGoodsEntry))) {
                    Map<Integer, Object> seqSyncValue = getWriteBillSeqValueMap(doGoodsEntry, couponDiscount);
                    SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncValue, "goodsentryentity", "adretcoupondiscamount", false, doGoodsEntry,false);
                }

                // 变更回写退回类型
                Map<Integer, Object> seqSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, doGoodsEntry, "ticketsendentity", "goodsseq", ticketDiscountType, "ticketrettype", false, "1");
                // Return types go to ticket send rows matched by goodsseq and to promotion rows
                // filtered by coupon type (send type "1"); both maps are then written to the
                // original order.
                Map<Integer, Object> seqPromoteSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, doGoodsEntry, "salesorderpromote", "goodsseq", ticketDiscountType, "promoterettype", true, "1");
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "ticketsendentity", "ticketrettype", true, doGoodsEntry,false);
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue, "salesorderpromote", "promoterettype", true, doGoodsEntry,true);
            }

            // 积分抵扣
            discountValueEde = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountvalueded");
            discountCustCpst = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountcustcpst");
            BigDecimal integralDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "integraldistamount");
            BigDecimal adRetIntegralDistAmount = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "adretintegraldistamount");
            sumShareDiscount = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "sumsharediscount");
            // Point discounts follow the same "1"/"2" split, against integraldistamount and
            // adretintegraldistamount.
            String integralDiscountType = discountHandleMap.get("integraldiscounttype");
            if (StringUtils.equals("1", integralDiscountType)) {
                doGoodsEntry.set("discountvalueded", discountValueEde.add(integralDiscount));
                srcGoodsEntry.set("adretintegraldistamount", adRetIntegralDistAmount.add(integralDiscount));
                sumShareDiscount = sumShareDiscount.subtract(integralDiscount.abs());
                srcGoodsEntry.set("sumsharediscount", sumShareDiscount);
            }
            else if (StringUtils.equals("2", integralDiscountType)) {
                doGoodsEntry.set("discountcustcpst", discountCustCpst.add(integralDiscount));
                srcGoodsEntry.set("adretintegraldistamount", adRetIntegralDistAmount.add(integralDiscount));
                sumShareDiscount = sumShareDiscount.subtract(integralDiscount.abs());
                srcGoodsEntry.set("sumsharediscount", sumShareDiscount);
            }

            // 回写退回类型
            if (!StringUtils.isEmpty(integralDiscountType)) {
                if (initGoodsEntry.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x) == DynamicObjectUtils.getPkValue(srcGoodsEntry))) {
                    Map<Integer, Object> seqSyncValue = getWriteBillSeqValueMap(doGoodsEntry, integralDiscount);
                    SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncValue, "goodsentryentity", "adretintegraldistamount", false, doGoodsEntry,false);
                }

                // 变更回写退回类型
                Map<Integer, Object> seqSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, doGoodsEntry, "sendintegralentity", "insgoodsseq", integralDiscountType, "pointrettype", false, "2");
                // Point return types use sendintegralentity keyed by insgoodsseq and promotion
                // rows filtered by point type (send type "2").
                Map<Integer, Object> seqPromoteSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, doGoodsEntry, "salesorderpromote", "insgoodsseq", integralDiscountType, "promoterettype", true, "2");
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "sendintegralentity", "pointrettype", true, doGoodsEntry,false);
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue, "salesorderpromote", "promoterettype", true, doGoodsEntry,true);
            }
        }

        // Gift values are applied once for all rows, after the loop; giftvalue holds a JSON object
        // of goods seq to gift amount.
        String giftDiscountType = discountHandleMap.get("giftdiscounttype");
        String giftValue = discountHandleMap.get("giftvalue");
        setGiftDiscountAmount(saleOrder, goodsEntry, giftDiscountType, giftValue, updateBills, initSaleOrder);
        // Saves the original and carried-over bills; refundPointTicket updates them again
        // afterwards.
        if (updateBills.size() > 0) {
            SaveServiceHelper.update(updateBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 处理赠送规则回写的退回类型
     * @param saleOrder 退货单或换货单
     * @param initSaleOrder 原订单
     */
    private static void writeBackGiftRetType(DynamicObject saleOrder, DynamicObject initSaleOrder) {
        // Nothing to write without an original order.
        if (initSaleOrder == null) {
            return;
        }
        long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
        // 只有退货单和换货单才回写
        if (billTypeId != BillTypeEnum.RETURN.getId() && billTypeId != BillTypeEnum.CHANGE.getId()) {
            return;
        }

        if (billTypeId == BillTypeEnum.CHANGE.getId()) {
            // 换货单只处理 changeitemtype 为 2 的情况
            String changeItemType = DynamicObjectUtils.getString(saleOrder,"changeitemtype");
            if (!StringUtils.equals(changeItemType, "2")) {
                return;
            }
        }

        // 商品分录
        DynamicObjectCollection goodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        if (CollectionUtils.isEmpty(goodsEntry)) {
            return;
        }
        // 源单id
        long sourceBillId = DynamicObjectUtils.getLong(saleOrder, "sourcebillid");
        // A bill with no source bill id writes no gift return types.
        if (sourceBillId == 0) {
            return;
        }

        // Manual-gift return types from all rows are gathered here and written to the original
        // once; promotion gift types are written per row inside the loop.
        Map<Integer, Object> seqSyncRetTypeValue = new HashMap<>(0);
        for(DynamicObject goodsItem : goodsEntry) {
            boolean isPresent = DynamicObjectUtils.getBoolean(goodsItem, "ispresent");
            // Gift rows themselves are skipped; the types are set for the gift send rows linked to
            // the paid goods rows.
            if(isPresent) {
                continue;
            }

            if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                // 换货单只处理 saleoption 为 0 的商品
                String saleOption = DynamicObjectUtils.getString(goodsItem, "saleoption");
                if (!StringUtils.equals(saleOption, "0")) {
                    continue;
                }
            }

            // Discount type "0" maps to return type "R" in getWriteBillSeqReturnTypeMap, and send
            // type "0" limits promotion rows to those with a gift goods id.
            Map<Integer, Object> tmpSeqSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, goodsItem, "goodsendentity", "sendgoodsseq", "0", "giftrettype", false, "0");
            seqSyncRetTypeValue.putAll(tmpSeqSyncRetTypeValue);
            Map<Integer, Object> tmpSeqPromoteSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, goodsItem, "salesorderpromote", "exegoodsseq", "0", "promoterettype", true, "0");
            SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, tmpSeqPromoteSyncRetTypeValue, "salesorderpromote", "promoterettype", true, goodsItem,true);
        }
        // With no manual-gift type collected, the original's goodsendentity is left alone.
        if (seqSyncRetTypeValue.size() == 0) {
            return;
        }
        SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "goodsendentity", "giftrettype", true, null, false);
    }

    /**
     * 设置赠送抵扣金额（赠送抵扣和赠送规则抵扣）
     * @param saleOrder 原业务单据
     * @param goodsEntryData 商品分录
     * @param giftDiscountType 折扣类型
     * @param giftValueData 赠送金额
     * @param lstSrcSaleOrderBill 源单
     * @return 是否有回写
     */
    private static boolean setGiftDiscountAmount(DynamicObject saleOrder, DynamicObjectCollection goodsEntryData, String giftDiscountType, String giftValueData, List<DynamicObject> lstSrcSaleOrderBill, DynamicObject initSaleOrder) {
        // No gift value string means nothing to apply, reported as false.
        if (StringUtils.isEmpty(giftValueData)) {
            return false;
        }
        // The string is parsed as a JSON object mapping goods seq, as text, to gift amount; the
        // cast of its values to BigDecimal is unchecked.
        Map<String, BigDecimal> mapGiftValue = (Map<String, BigDecimal>) JSONObject.parse(giftValueData);
        if (mapGiftValue == null) {
            return false;
        }
        Map<Integer, Object> seqSyncValue = new HashMap<>(0);
        Map<Integer, Object> seqSyncRetTypeValue = new HashMap<>(0);
        Map<Integer, Object> seqPromoteSyncRetTypeValue = new HashMap<>(0);
        for (Map.Entry<String, BigDecimal> entry : mapGiftValue.entrySet()) {
            String seq = entry.getKey();
            // The map key is matched against each goods row's seq read as a string; keys with no
            // row are skipped.
            DynamicObject doGoodsEntry = goodsEntryData.stream().filter(x -> seq.equals(DynamicObjectUtils.getString(x,"seq"))).findFirst().orElse(null);
            if (doGoodsEntry == null) {
                continue;
            }
            long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");
            // 源单
            DynamicObject srcSaleOrderBill = lstSrcSaleOrderBill.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == entrySrcBillId).findFirst().orElse(null);
            if (srcSaleOrderBill == null) {
                continue;
            }
            DynamicObjectCollection initGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
            DynamicObjectCollection docSrcGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(srcSaleOrderBill, "goodsentryentity");
            if (CollectionUtils.isEmpty(docSrcGoodsEntry) || CollectionUtils.isEmpty(initGoodsEntry)) {
                continue;
            }
            long srcBillEntryId = DynamicObjectUtils.getLong(doGoodsEntry, "srcbillentryid");
            DynamicObject srcGoodsEntry = docSrcGoodsEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == srcBillEntryId).findFirst().orElse(null);
            if (srcGoodsEntry == null) {
                continue;
            }
            BigDecimal giftValue = entry.getValue();
            BigDecimal discountValueDed = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountvalueded");
            BigDecimal discountCustCpst = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "discountcustcpst");
            BigDecimal adRetGiftDiscountAmount = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "adretgiftdiscamount");
            // The returned gift amount is always added to the source's adretgiftdiscamount; only
            // the line discount field it also lands in depends on the type.
            srcGoodsEntry.set("adretgiftdiscamount", adRetGiftDiscountAmount.add(giftValue));
            // Type "1" puts it into discountvalueded, type "2" into discountcustcpst, any other
            // type into neither.
            if (StringUtils.equals("1", giftDiscountType)) {
                doGoodsEntry.set("discountvalueded", discountValueDed.add(giftValue));
            }
            else if (StringUtils.equals("2", giftDiscountType)) {
                doGoodsEntry.set("discountcustcpst", discountCustCpst.add(giftValue));
            }
            // A source row from a carried-over bill also reports the amount to the original order,
            // keyed by inisrcseq.
            if (initGoodsEntry.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x) == DynamicObjectUtils.getPkValue(srcGoodsEntry))) {
                Map<Integer, Object> tmpSeqSyncValue = getWriteBillSeqValueMap(doGoodsEntry, giftValue);
                seqSyncValue.putAll(tmpSeqSyncValue);
            }

            // Manual gift return types accumulate for one write after the loop; promotion gift
            // types are written right away for this row.
            Map<Integer, Object> tmpSeqSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, doGoodsEntry, "goodsendentity", "sendgoodsseq", giftDiscountType, "giftrettype", false, "0");
            seqSyncRetTypeValue.putAll(tmpSeqSyncRetTypeValue);
            // This map is replaced on each pass, so after the loop it holds only the last row's
            // promotion types for the emptiness check.
            seqPromoteSyncRetTypeValue = getWriteBillSeqReturnTypeMap(saleOrder, initSaleOrder, doGoodsEntry, "salesorderpromote", "sendgoodsseq", giftDiscountType, "promoterettype", true, "0");
            SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue, "salesorderpromote", "promoterettype", true, doGoodsEntry,true);
        }

        // false when no amount or return type was gathered; true after the two writes to the
        // original below.
        if (seqSyncValue.size() == 0 && seqSyncRetTypeValue.size() == 0 && seqPromoteSyncRetTypeValue.size() == 0) {
            return false;
        }
        SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncValue, "goodsentryentity", "adretgiftdiscamount", false, null, false);
        SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "goodsendentity", "giftrettype", true, null, false);
        return true;
    }


    // <editor-fold defaultstate="collapsed" desc="逆向回传退货类型">

    /**
     * 参数说明：
     * @param doGoodsEntry 退货单当前操作行
     * @param iniSaleOrder 原单（源单）
     * @param sendEntryKey 赠品存放分录(赠品,积分,券） -- 取值范围：["goodsendentity","ticketsendentity","sendintegralentity"]
     * @param retTypeKey 赠品退货类型字段
     * @return seqSyncRetTypeValue key：赠品 seq; val:退货类型（促销时为赠品分录行）
     */
    public static Map<Integer,Object> getWriteBillSeqReturnTypeMap(DynamicObject saleOrder,DynamicObject iniSaleOrder,DynamicObject doGoodsEntry, String sendEntryKey, String exeSeqKey,String discountType,String retTypeKey,boolean isPromote,String sendType){
        // An empty map is returned, and nothing is marked, whenever a needed order, row collection
        // or match is missing.
        Map<Integer,Object> seqSyncRetTypeValue = new HashMap<Integer,Object>(0);
        // 无原单时不处理
        if (iniSaleOrder == null)
        {
            return seqSyncRetTypeValue;
        }
        String seq = DynamicObjectUtils.getString(doGoodsEntry, "seq");
        String returnType ="";
        // Discount type to return type: "1" gives "V", "2" gives "C", "0" gives "R", and anything
        // else, null included, gives "T".
        if (StringUtils.equals(discountType, "1")) {
            returnType = "V";
        }else if (StringUtils.equals(discountType, "2")) {
            returnType = "C";
        }else if (StringUtils.equals(discountType, "0")) {
            returnType = "R";
        }else {
            returnType = "T";
        }

        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,"goodsentryentity");
        DynamicObjectCollection iniDocGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(iniSaleOrder,"goodsentryentity");
        // Both this bill and the original must have goods rows.
        if (CollectionUtils.isEmpty(docGoodsEntry) || CollectionUtils.isEmpty(iniDocGoodsEntry)){
            return seqSyncRetTypeValue;
        }
        // Manual path: send rows in this bill's sendEntryKey collection are checked against the
        // original's collection of the same key.
        if (!isPromote){
            // 非促销：手工赠品、积分、券
            DynamicObjectCollection docSendEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, sendEntryKey);
            DynamicObjectCollection docIniSendEntry = DynamicObjectUtils.getDynamicObjectCollection(iniSaleOrder, sendEntryKey);
            if (CollectionUtils.isEmpty(docSendEntry)|| CollectionUtils.isEmpty(docIniSendEntry)) {
                return seqSyncRetTypeValue;
            }
            // Send rows whose comma-separated exeSeqKey list contains this goods row's seq; e.g. a
            // send row with goodsseq "1,3" is picked for goods rows 1 and 3.
            List<DynamicObject> lstSendEntry = docSendEntry.stream().filter(x -> Arrays.asList(StringUtils.split(DynamicObjectUtils.getString(x, exeSeqKey), ",")).contains(seq)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(lstSendEntry)) {
                return seqSyncRetTypeValue;
            }
            for (DynamicObject sendEntry : lstSendEntry) {
                boolean bIsBook = false;
                int sendSeq = DynamicObjectUtils.getInt(sendEntry, "seq");
                String retType = DynamicObjectUtils.getString(sendEntry, retTypeKey);
                // A send row already typed "R" or "T" is not changed again.
                if (StringUtils.equals(retType, "R") || StringUtils.equals(retType, "T")) {
                    continue;
                }

                // 手工赠品
                if (StringUtils.equals(sendEntryKey,"goodsendentity")) {
                    // Manual gift rows: for any type but "R", a send row whose gift still appears
                    // on this bill as a MANUALNEW row with matching promoteseq is skipped.
                    if (!StringUtils.equals(returnType, "R") && docGoodsEntry.stream().anyMatch(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.MANUALNEW.getValue()) && sendSeq == (DynamicObjectUtils.getInt(x, "promoteseq")))) {
                        continue;
                    }else {
                        // Type "T" only applies when the original gift row is booked (isbook) and
                        // has no quantity left to sell; a row that is not a manual gift there is
                        // skipped.
                        if (StringUtils.equals(returnType, "T")){
                            // 判断原单中是否为手工赠品
                            DynamicObject iniGoodsEntry = iniDocGoodsEntry.stream().filter(x -> DynamicObjectUtils.getInt(x,"promoteseq") == sendSeq && StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.MANUALNEW.getValue())).findFirst().orElse(null);
                            if (iniGoodsEntry == null)
                            {
                                // 不是赠品
                                continue;
                            }
                            boolean isBook = DynamicObjectUtils.getBoolean(iniGoodsEntry, "isbook");
                            BigDecimal toSaleQty = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "tosalesqty");
                            if (isBook == false || toSaleQty.compareTo(BigDecimal.ZERO)>0) {
                                // 赠品没有锁定 或者 待销售数量大于0 不处理
                                continue;
                            }
                        }
                        // Type "R" requires the gift row on this bill and on the original; a
                        // booked original gift with zero tosalesqty is turned into "T" instead.
                        if (StringUtils.equals(returnType, "R")) {
                            if(docGoodsEntry.stream().noneMatch(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.MANUALNEW.getValue()) && sendSeq == (DynamicObjectUtils
                                    .getInt(x, "promoteseq")))){
                                continue;
                            }
                            // 判断原单中是否为手工赠品
                           DynamicObject iniGoodsEntry = iniDocGoodsEntry.stream().filter(x -> DynamicObjectUtils.getInt(x,"promoteseq") == sendSeq && StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.MANUALNEW.getValue())).findFirst().orElse(null);
                            if (iniGoodsEntry == null)
                            {
                                // 不是赠品
                                continue;
                            }
                            boolean isBook = DynamicObjectUtils.getBoolean(iniGoodsEntry, "isbook");
                            BigDecimal toSaleQty = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "tosalesqty");
                            if (isBook == true && toSaleQty.compareTo(BigDecimal.ZERO)==0) {
                                // 赠品锁定且待销售数量为0 变成T
                                bIsBook=true;
                            }
                        }
                    }
                } else { // 积分 券
                    // Points and tickets: type "T" is skipped once the original send row was
                    // executed (insisexecute or tisexecute); other entity keys have no execute
                    // check.
                    if (StringUtils.equals(returnType, "T")){
                        DynamicObject doIniSendEntry = docIniSendEntry.stream().filter(x -> DynamicObjectUtils.getInt(x, "seq") == sendSeq).findFirst().orElse(null);
                        if (doIniSendEntry == null){
                            continue;
                        }
                        String executeKey = "";
                        if (StringUtils.equals(sendEntryKey, "sendintegralentity")){
                            executeKey = "insisexecute";
                        }else if (StringUtils.equals(sendEntryKey, "ticketsendentity")){
                            executeKey = "tisexecute";
                        }
                        if (!StringUtils.isEmpty(executeKey)){
                            boolean isExecute = DynamicObjectUtils.getBoolean(doIniSendEntry, executeKey);
                            if (isExecute) {
                                continue;
                            }
                        }
                    }
                }
                // 赠品T
                String typeValue;
                // bIsBook forces "T"; otherwise the mapped return type is used.
                if (bIsBook){
                    typeValue = "T";
                }else{
                    typeValue = returnType;
                }
                // The type is set on this bill's send row and recorded under the send row's seq,
                // for writing to the original.
                sendEntry.set(retTypeKey, typeValue);
                seqSyncRetTypeValue.put(sendSeq, typeValue);
            }

        }else{
            // 促销
            DynamicObjectCollection docSubSendEntry = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry, sendEntryKey);
            List<DynamicObject> lstSubSendEntry = new ArrayList<DynamicObject>(0);
            if (!CollectionUtils.isEmpty(docSubSendEntry)){
                // Promotion rows on this goods row are narrowed by send type: "0" keeps gift
                // goods, "1" coupon types, "2" point types; any other send type selects none.
                if (StringUtils.equals("0",sendType))
                {
                    lstSubSendEntry = docSubSendEntry.stream().filter(x -> DynamicObjectUtils.getDynamicObject(x,
                            "promotegoodsid") != null).collect(Collectors.toList());
                }else if (StringUtils.equals("1",sendType))
                {
                    lstSubSendEntry = docSubSendEntry.stream().filter(x -> DynamicObjectUtils.getDynamicObject(x,
                            "coupontype") != null).collect(Collectors.toList());
                }else if (StringUtils.equals("2",sendType))
                {
                    lstSubSendEntry = docSubSendEntry.stream().filter(x -> DynamicObjectUtils.getDynamicObject(x,
                            "pointtype") != null).collect(Collectors.toList());
                }
            }
            if (CollectionUtils.isEmpty(lstSubSendEntry)) {
                return seqSyncRetTypeValue;
            }
            for (DynamicObject sendEntry : lstSubSendEntry) {
                boolean bIsBook = false;
                // Map key is the promotion row's seq plus this goods row's seq as a number; e.g.
                // promotion row 2 under goods row 3 gives 5.
                int sendSeq = DynamicObjectUtils.getInt(sendEntry, "seq") + CommonUtil.formatObjectToInt(seq);
                int goodsSeq = DynamicObjectUtils.getInt(sendEntry, "promotegoodsseq");
                String retType = DynamicObjectUtils.getString(sendEntry, retTypeKey);
                if (StringUtils.equals(retType, "R") || StringUtils.equals(retType, "T")) {
                    continue;
                }
                // Gift goods: for types other than "R", a row whose promotion gift (PROMOTENEW
                // with seq equal to promotegoodsseq) is still on this bill is skipped.
                if (StringUtils.equals("0", sendType)) {
                    // 促销基于商品查找促销赠品
                    if (!StringUtils.equals(returnType, "R") && docGoodsEntry.stream().anyMatch(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue()) && goodsSeq == ( DynamicObjectUtils.getInt(x, "seq")))) {
                        continue;
                    }else {
                        // Type "T" needs the original promotion gift row with that seq to be
                        // booked with no quantity left to sell.
                        if (StringUtils.equals(returnType, "T")) {
                            DynamicObject iniGoodsEntry = iniDocGoodsEntry.stream().filter(x -> DynamicObjectUtils.getInt(x, "seq") == goodsSeq && StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue())).findFirst().orElse(null);
                            if (iniGoodsEntry == null) {
                                continue;
                            }
                            boolean isBook = DynamicObjectUtils.getBoolean(iniGoodsEntry, "isbook");
                            BigDecimal toSaleQty = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "tosalesqty");
                            if (isBook == false || toSaleQty.compareTo(BigDecimal.ZERO)>0) {
                                // 赠品没有锁定 或者 待销售数量大于0 不处理
                                continue;
                            }
                        }
                        if (StringUtils.equals(returnType, "R")) {
                            // Type "R": the gift row on this bill leads through its inisrcseq to
                            // the original gift row; booked there with zero tosalesqty turns the
                            // type into "T".
                            DynamicObject promoteGoodsEntry = docGoodsEntry.stream().filter(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue()) && goodsSeq == (DynamicObjectUtils.getInt(x, "seq"))).findFirst().orElse(null);
                            if (promoteGoodsEntry == null)
                            {
                                continue;
                            }
                            int iniSeq = DynamicObjectUtils.getInt(promoteGoodsEntry,"inisrcseq");
                            DynamicObject iniGoodsEntry = iniDocGoodsEntry.stream().filter(x -> DynamicObjectUtils.getInt(x,"seq") == iniSeq && StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue())).findFirst().orElse(null);
                            if (iniGoodsEntry == null)
                            {
                                continue;
                            }
                            boolean isBook = DynamicObjectUtils.getBoolean(iniGoodsEntry, "isbook");
                            BigDecimal toSaleQty = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "tosalesqty");
                            if (isBook == true && toSaleQty.compareTo(BigDecimal.ZERO)==0) {
                                bIsBook =true;
                            }
                        }
                    }
                }else {
                    // Coupons or points with type "T": finds the original promotion row by this
                    // goods row's inisrcseq, the same coupon and point types and exegoodsseq equal
                    // to iniexegoodsseq, and skips it once isgift is set there.
                    if (StringUtils.equals(returnType, "T")) {
                        int srcSeq = DynamicObjectUtils.getInt(doGoodsEntry, "inisrcseq");
                        long couponTypeId = DynamicObjectUtils.getPkValue(sendEntry,"coupontype");
                        long pointTypeId = DynamicObjectUtils.getPkValue(sendEntry,"pointtype");
                        String iniExeGoodsSeq = DynamicObjectUtils.getString(sendEntry,"iniexegoodsseq");
                        DynamicObject iniGoodsEntry = iniDocGoodsEntry.stream().filter(x -> DynamicObjectUtils.getInt(x,"seq") == srcSeq ).findFirst().orElse(null);
                        if (iniGoodsEntry == null){
                            continue;
                        }
                        DynamicObjectCollection iniPromoteCollection = DynamicObjectUtils.getDynamicObjectCollection(iniGoodsEntry,"salesorderpromote");
                        if (CollectionUtils.isEmpty(iniPromoteCollection)){
                            continue;
                        }
                        DynamicObject iniPromote = iniPromoteCollection.stream().filter(x -> DynamicObjectUtils.getPkValue(x,"coupontype")== couponTypeId && DynamicObjectUtils.getPkValue(x,"pointtype") == pointTypeId && StringUtils.equals(DynamicObjectUtils.getString(x,"exegoodsseq"),iniExeGoodsSeq)).findFirst().orElse(null);
                        if (iniPromote == null){
                            continue;
                        }
                        boolean isPromoteExecute = DynamicObjectUtils.getBoolean(iniPromote,"isgift");
                        if (isPromoteExecute) {
                            continue;
                        }
                    }
                }
                // 赠品T
                String typeValue;
                if (bIsBook){
                    typeValue = "T" ;
                }else{
                    typeValue = returnType;
                }
                sendEntry.set(retTypeKey, typeValue);
                // For promotions the map value is the promotion row itself, not the type string,
                // which updateIniSouceBillSendValue receives with isPromote true.
                seqSyncRetTypeValue.put(sendSeq, sendEntry);

            }
        }
        return seqSyncRetTypeValue;
    }
    /**
     * Builds a one-entry map from the goods row's inisrcseq, the original order's row seq, to the
     * given value: the form updateIniSouceBillSendValue takes.
     */
    private static Map<Integer,Object> getWriteBillSeqValueMap(DynamicObject doGoodsEntry, BigDecimal value){
        Map<Integer,Object> seqSyncValue = new HashMap<Integer,Object>(0);
        // {key：原单seq ;val:传入值}
        Integer initSeq = DynamicObjectUtils.getInt(doGoodsEntry,"inisrcseq");
        seqSyncValue.put(initSeq,value);
        return seqSyncValue;
    }
    // </editor-fold>



    /**
     * 获取原单红冲退款的支付流水并作逆向处理
     *
     * @param saleReturn
     */
    public static void saveNoWindowRefund(DynamicObject saleReturn) {
        // Refunds without a cashier window: the source bill id is required, and the red-refund
        // payment flows of that source are replayed as refunds.
        long sourcebillId = saleReturn.getLong("sourcebillid");
        if(sourcebillId == 0L){
            throw new KDBizException("无源单ID！");
        }
        DynamicObject[] paymentFlows = PaymentFlowHelper.getRedRefundFlow(sourcebillId);
        if(paymentFlows == null || paymentFlows.length == 0){
            throw new KDBizException("无源单支付流水！");
        }

        long payFlowId = 0L;
        // 待退总金额
        BigDecimal refundAmount = saleReturn.getBigDecimal("receivableamount");
        List<String> lstTicketNo = new ArrayList<>(paymentFlows.length);
        for(DynamicObject paymentFlow : paymentFlows){

            // 待退金额大于等于0,则不需要再处理
            if(refundAmount.compareTo(BigDecimal.ZERO) >= 0){
                break;
            }

            payFlowId = Long.parseLong(paymentFlow.getPkValue().toString());
            // 去掉抹零
            DynamicObject payWay = paymentFlow.getDynamicObject("settlement");
            // Clear-price (wipe) flows are never refunded.
            if(PaymentModeEnum.clearprice.getKey() == payWay.getLong("id")){
                continue;
            }
            DynamicObject payWayType = paymentFlow.getDynamicObject("paywaytype");
            DynamicObject currency = paymentFlow.getDynamicObject("currency");
            // 可退金额
            BigDecimal flowSettleAmount = paymentFlow.getBigDecimal("settleamount");
            // Refundable amount is -(settleamount + refundamount); e.g. settled 60 with nothing
            // refunded gives -60, and with -60 already refunded gives 0, so the flow is skipped.
            BigDecimal flowRefundAmount =  flowSettleAmount.add(paymentFlow.getBigDecimal("refundamount")).negate();
            if(flowRefundAmount.compareTo(BigDecimal.ZERO) < 0){
                // Capped at what is still to refund: with -100 to refund over flows of -60 and
                // -70, the first takes -60, the second is capped at -40, and the loop then stops.
                if(flowRefundAmount.compareTo(refundAmount) < 0){
                    flowRefundAmount = refundAmount;
                }
                // Every processed flow's card number is queued for ticket red reversal, whatever
                // its pay way.
                String cardNo = paymentFlow.getString("cardno");
                lstTicketNo.add(cardNo);
                long creditAccountId = paymentFlow.getLong("creditaccountid");
                // A fresh record mirrors the flow: pay way, type, currency, order number and
                // credit account, with the capped amount and the current time.
                PaymentRecord paymentRecord = new PaymentRecord();
                paymentRecord.setBillId(DynamicObjectUtil.getPkValue(saleReturn));
                paymentRecord.setBillNo(saleReturn.getString("billno"));
                paymentRecord.setPayFlowId(payFlowId);
                paymentRecord.setSourcebillId(sourcebillId);
                paymentRecord.setPayCurrency(currency);
                paymentRecord.setPayWay(payWay);
                paymentRecord.setPayWayType(payWayType);
                paymentRecord.setAmount(flowRefundAmount);
                paymentRecord.setCardNo(cardNo);
                paymentRecord.setPaytime(TimeServiceHelper.now());
                paymentRecord.setCreditAccountId(creditAccountId);
                paymentRecord.setOrderNo(paymentFlow.getString("orderno"));
                // Non-electronic flows are recorded directly; electronic ones on biz type "R" call
                // the provider first and throw if it fails.
                refundPaymentRecord(saleReturn, paymentRecord);
                refundAmount = refundAmount.subtract(flowRefundAmount);
            }
        }

        // 礼券红冲处理
        if (lstTicketNo.size() > 0) {
            logger.info("礼券红冲退begin");
            // A failed ticket reversal is only logged and ends the method, leaving sale status,
            // promotions and the bill unsaved.
            JSONObject jsonResult = ticketRefund(saleReturn, lstTicketNo);
            if (!jsonResult.getBoolean("success")) {
                logger.info("saveNoWindowRefund:" + jsonResult.getString("message"));
                return;
            }
            logger.info("礼券红冲退end");
        }

        // Sale status "S" marks the return finished.
        saleReturn.set("salestatus", "S");

        // Online-store promotions are cancelled, then one update persists the new settlement rows,
        // totals and status.
        OlstorePromotionHelper.cancelOlstorePromotion(saleReturn);
        SaveServiceHelper.update(saleReturn);
    }


    /**
     * 保存退款记录
     *
     * @param saleReturn
     * @param paymentRecord
     */
    private static void refundPaymentRecord(DynamicObject saleReturn, PaymentRecord paymentRecord) {

        // biztype decides whether electronic refunds are attempted.
        String biztype = saleReturn.getString("biztype");
        DynamicObjectCollection finentity = saleReturn.getDynamicObjectCollection("finentity");
        // 只有电子支付需要调用退款,非电子支付直接加退款记录
        if (!paymentRecord.getPayWay().getBoolean("iselectronicpay")) {
            // Non-electronic refunds need no outside call: a settlement row and payment flow are
            // added straight away.
            logger.info("refundPaymentRecord非电子支付begin");
            DynamicObject newFinentity = finentity.addNew();
            updateSaleOrderAfterRefund(saleReturn, newFinentity, paymentRecord, null);
            logger.info("refundPaymentRecord非电子支付end");
        } else {
            // Electronic refunds happen only for biz type "R"; on other biz types such records get
            // no row and no error.
            if (StringUtils.equals(biztype, "R")) {
                logger.info("refundPaymentRecord电子支付begin");
                logger.info("paymentRecord:" + paymentRecord);
                JSONObject payResult = callUnifyElecSettle(saleReturn, paymentRecord, "0");
                boolean isSuccess = payResult.getBoolean("success");
                logger.info("refundPaymentRecord电子支付end");
                // 退款成功且非ccbpos支付时,添加退款记录
                if (isSuccess && PaymentModeEnum.ccbpos.getKey() != DynamicObjectUtils.getPkValue(paymentRecord.getPayWay())) {
                    // A successful refund adds a settlement row except for the ccbpos pay way,
                    // which gets none here.
                    DynamicObject newFinentity = finentity.addNew();
                    updateSaleOrderAfterRefund(saleReturn, newFinentity, paymentRecord, null);
                } else if (!isSuccess) {
                    // A failed provider reply throws with the pay way name and order number.
                    throw new KDBizException(String.format("%s 退款失败。外部订单号：%s", paymentRecord.getPayWay().getString("name"), paymentRecord.getOrderNo()));
                }
            }
        }
    }

/**
 * Copies a settlement pay row into the PaymentRecord for this order and performs the
 * pay-way-specific side effect: credit deduction, cash receiver, wipe amount or ticket use. The
 * caller must set the pay way on the record first.
 */
public static void setEachPaymentRecord(DynamicObject saleOrder, PaymentRecord paymentRecord, DynamicObject payRecord) {
  DynamicObject payWay = paymentRecord.getPayWay();
  paymentRecord.setBillId(DynamicObjectUtil.getPkValue(saleOrder));
  paymentRecord.setBillNo(saleOrder.getString("billno"));

  // The row's own pay way type wins; without one the pay way's first type entry is used.
  DynamicObject payWayType = payRecord.getDynamicObject("paywaytype");

  if (payWayType == null) {
    payWayType = getPayWayType(payWay);
  }

  paymentRecord.setPayWayType(payWayType);

  paymentRecord.setPayCurrency(payRecord.getDynamicObject("paycurrency"));

  paymentRecord.setPaytime(TimeServiceHelper.now());
  // showamount is the amount recorded for every pay way.
  paymentRecord.setAmount(payRecord.getBigDecimal("showamount"));

  long payWayId = CommonUtil.formatObejctToLong(payWay.getPkValue());

  if (PaymentModeEnum.creditpay.getKey() == payWayId) {

    DynamicObject user = BusinessDataServiceHelper.loadSingle(
        Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
    // Credit payments record the current user as debit operator.
    saleOrder.set("debitopr", user);


    DynamicObject branch = DynamicObjectUtils.getDynamicObject(saleOrder, "salebranchid");
    // Without a sales branch, or with credit disabled on it, no credit account is deducted and the
    // record keeps no credit account id.
    if (branch != null) {

      boolean isEnableCredit = DynamicObjectUtils.getBoolean(branch, "isenablecredit");
      if (isEnableCredit) {

        long creditAccountId = DynamicObjectUtils.getLong(payRecord, "creditaccountid");

        paymentRecord.setCreditAccountId(creditAccountId);


        // doCreditPay deducts the row's showamount from its credit account for this order id; a
        // failure throws, otherwise the returned flow id is kept for the settlement row.
        JSONObject jsonResult = doCreditPay(saleOrder.getLong("id"), payRecord);
        if (!jsonResult.getBoolean("success")) {
          throw new KDBizException(jsonResult.getString("message"));
        }

        long creditActionFlowId = jsonResult.getLongValue("creditactionflowid");

        paymentRecord.setCreditFlowId(creditActionFlowId);
      }

    }

  }
  else if (PaymentModeEnum.cashpay.getKey() == payWayId) {

    DynamicObject user = BusinessDataServiceHelper.loadSingle(
        Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
    // Cash payments record the current user as cash receiver.
    saleOrder.set("cashreceiver", user);
  }
  else if (PaymentModeEnum.clearprice.getKey() == payWayId) {

    // The clear-price row's amount is stored on the order as ignoredecimalamt and on the record,
    // where the caller sums it for spreading.
    BigDecimal wipeAmount = payRecord.getBigDecimal("showamount");
    saleOrder.set("ignoredecimalamt", wipeAmount);

    paymentRecord.setWipeAmount(wipeAmount);

  }
  else if (PaymentModeEnum.coupon.getKey() == payWayId) {

    // Coupon payments carry the card number; ticket type and ticket info are loaded only when
    // their ids are positive.
    paymentRecord.setCardNo(payRecord.getString("cardno"));

    long ticketTypeId = DynamicObjectUtil.getLong(payRecord, "paytickettypeid");
    paymentRecord.setTicketTypeId(ticketTypeId);
    if (ticketTypeId > 0L) {

      DynamicObject ticketType = BusinessDataServiceHelper.loadSingle(
          payRecord.get("paytickettypeid"), "ocdbd_ticketstype");
      paymentRecord.setTicketType(ticketType);
    } 

    long ticketId = DynamicObjectUtil.getLong(payRecord, "payticketinfoid");

    if (ticketId > 0L) {

      String entityId = saleOrder.getDataEntityType().getName();
      DynamicObject ticketInfo = BusinessDataServiceHelper.loadSingle(
          payRecord.get("payticketinfoid"), "ocdbd_ticketinfo");
      paymentRecord.setTicketInfo(ticketInfo);

      // Ticket use is called only when a ticket info id is present, for that single card number; a
      // failed reply throws.
      JSONObject jsonResult = ticketPay(saleOrder, new String[] { payRecord.getString("cardno") }, entityId);

      if (!jsonResult.getBoolean("success"))
      {
        throw new KDBizException(jsonResult.getString("message"));
      }
    } 
  } 
}

/**
 * Resolves the pay way type for a pay way from its paywaytype multi-select entries.
 */
public static DynamicObject getPayWayType(DynamicObject payWay) {
  DynamicObjectCollection payWayTypeList = DynamicObjectUtil.getDynamicObjectCollection(payWay, "paywaytype");
  // No entries gives null, even for the kingdeefinancepay pay way.
  if (CollectionUtils.isEmpty(payWayTypeList)) {
    return null;
  }
  DynamicObject payWayTypeObj = null;
  long payWayId = payWay.getLong("id");

  // The kingdeefinancepay pay way always loads one fixed pay way type record by id, the same id
  // the WEIXIN code loads in the overload below.
  if (PaymentModeEnum.getKey("kingdeefinancepay") == payWayId) {
    return BusinessDataServiceHelper.loadSingle(Long.valueOf(960797054941170688L), "ocdbd_paywaytype");
  }

  // Otherwise the first entry's base data (fbasedataid) is the type.
  payWayTypeObj = (DynamicObject)payWayTypeList.get(0);


  return DynamicObjectUtil.getDynamicObject(payWayTypeObj, "fbasedataid");
}



/**
 * Like the one-argument version, but when several type entries exist the authorization code
 * decides which type applies.
 */
public static DynamicObject getPayWayType(DynamicObject payWay, String authCode) {
  // the authorization code is a payment credential, so only whether one was given is logged
  logger.info("授权码：" + (authCode == null ? null : "******"));
  DynamicObjectCollection payWayTypeList = DynamicObjectUtil.getDynamicObjectCollection(payWay, "paywaytype");
  if (CollectionUtils.isEmpty(payWayTypeList)) {
    return null;
  }
  DynamicObject payWayTypeObj = null;
  // The code is parsed only when the pay way lists more than one type; a single entry is used
  // directly.
  if (payWayTypeList.size() > 1) {

    String orgCode = FinPayTradeHelper.parsePaymentCode(authCode);
    logger.info("收款方式代码：" + orgCode);
    // Each known payment code loads one fixed pay way type record by id and returns it as is; any
    // other code falls back to the first entry's base data.
    switch (orgCode) {

      case "WEIXIN":
        payWayTypeObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(960797054941170688L), "ocdbd_paywaytype");
        break;
      case "ALIPAY":
        payWayTypeObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(960797923925358592L), "ocdbd_paywaytype");
        break;
      case "UNIONPAY":
        payWayTypeObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(1117388809705865216L), "ocdbd_paywaytype");
        break;
      case "DCEP":
        payWayTypeObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(960800111724760064L), "ocdbd_paywaytype");
        break;

      default:
        payWayTypeObj = (DynamicObject)payWayTypeList.get(0);
        return DynamicObjectUtil.getDynamicObject(payWayTypeObj, "fbasedataid");
    } 



    return payWayTypeObj;
  } 

  payWayTypeObj = (DynamicObject)payWayTypeList.get(0);
  logger.info("收款方式类型数量：" + payWayTypeList.size());

  return DynamicObjectUtil.getDynamicObject(payWayTypeObj, "fbasedataid");
}


/**
 * Spreads the wiped (clear price) amount over the non-booked goods rows in proportion to
 * balamount, writing realamount and realprice. The last row takes what is left, so the shares add
 * up to the wipe exactly.
 */
private static void wipeAmountShare(BigDecimal wipeAmount, DynamicObject saleOrder) {
  if (wipeAmount == null || wipeAmount.compareTo(BigDecimal.ZERO) == 0) {
    return;
  }

  DynamicObjectCollection entryData = DynamicObjectUtil.getDynamicObjectCollection(saleOrder, "goodsentryentity");
  // No goods rows or no order currency: nothing is spread.
  if (entryData == null || entryData.size() <= 0) {
    return;
  }

  DynamicObject currency = DynamicObjectUtil.getDynamicObject(saleOrder, "currencyid");
  if (currency == null) {
    return;
  }


  // Booked rows (isbook) neither take a share nor count in the total.
  List<DynamicObject> entryRows = entryData.stream().filter(entry -> !DynamicObjectUtil.getBoolean(entry, "isbook")).collect(Collectors.toList());
  if (entryRows.size() == 0) {
    return;
  }

  int row = 0;
  BigDecimal sumRowIgnoreAmt = BigDecimal.ZERO;
  // Total balamount over the same non-booked rows, the base for each row's rate.
  BigDecimal sumReceAmount = entryData.stream().filter(entry -> !DynamicObjectUtil.getBoolean(entry, "isbook"))
    .map(entry -> DynamicObjectUtil.getBigDecimal(entry, "balamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

  for (DynamicObject entryRow : entryRows) {
    
    row++;

    BigDecimal qty = DynamicObjectUtil.getBigDecimal(entryRow, "saleqty");
    BigDecimal realAmount = BigDecimal.ZERO;
    BigDecimal rowBalAmount = DynamicObjectUtil.getBigDecimal(entryRow, "balamount");


    // Precisions come from the order currency, falling back to 2 when not positive.
    int pricePrecision = (DynamicObjectUtil.getInt(currency, "priceprecision") > 0) ? DynamicObjectUtil.getInt(currency, "priceprecision") : 2;


    int amountPrecision = (DynamicObjectUtil.getInt(currency, "amtprecision") > 0) ? DynamicObjectUtil.getInt(currency, "amtprecision") : 2;

    // every row but the last gets its proportional share; the last row takes the remainder
    if (row < entryRows.size()) {
      
      BigDecimal rowAmtRate = BigDecimal.ZERO;
      if (sumReceAmount.compareTo(BigDecimal.ZERO) > 0)
      {
        // Rate is the row's share of the total to 10 places; with a total of zero every rate stays
        // zero and the last row absorbs the whole wipe.
        rowAmtRate = rowBalAmount.divide(sumReceAmount, 10, BigDecimal.ROUND_HALF_EVEN);
      }




      // Trace: wipe 0.30 over balamounts 10 and 20 (total 30). The first rate is 0.3333333333, its
      // share about 0.1, so realamount is 9.90 after rounding.
      BigDecimal rowIgnoreAmt = wipeAmount.multiply(rowAmtRate);
      sumRowIgnoreAmt = sumRowIgnoreAmt.add(rowIgnoreAmt);

      realAmount = rowBalAmount.subtract(rowIgnoreAmt);
      entryRow.set("realamount", realAmount.setScale(amountPrecision, BigDecimal.ROUND_HALF_EVEN));
    }
    else {


      // The last row takes the wipe minus all earlier shares; continuing the trace, 20 - (0.30 -
      // 0.0999999999) rounds to 19.80, so 9.90 + 19.80 = 29.70.
      realAmount = rowBalAmount.subtract(wipeAmount.subtract(sumRowIgnoreAmt));
      entryRow.set("realamount", realAmount.setScale(amountPrecision, BigDecimal.ROUND_HALF_EVEN));
    } 


    BigDecimal realPrice = BigDecimal.ZERO;
    if (qty.compareTo(BigDecimal.ZERO) > 0) {
      // Price uses the unrounded realamount divided by quantity at price precision; a quantity of
      // zero or less leaves realprice 0.
      realPrice = realAmount.divide(qty, pricePrecision, BigDecimal.ROUND_HALF_EVEN);
    }

    entryRow.set("realprice", realPrice);
  } 
}


/**
 * Fills one new settlement row from a payment record, saves its payment flow, and moves the
 * order's paid and still-to-pay totals by the paid amount converted to the order's finance
 * currency.
 */
public static void updateSaleOrderAfterPayment(DynamicObject saleOrder, DynamicObject newFinEntity, PaymentRecord paymentRecord, Map<String, Object> data) {
  // Org and branch are put on the record before the flow is saved, so the flow carries them.
  paymentRecord.setSaleorg(DynamicObjectUtils.getDynamicObject(saleOrder, "bizorgid"));

  paymentRecord.setBranch(DynamicObjectUtils.getDynamicObject(saleOrder, "salebranchid"));

  // Pay flow id 101 is set by afterPaySuccess; for those records no payment flow is saved here.
  if (paymentRecord.getPayFlowId() != 101L) {
    // The flow is saved with "1", the same value callUnifyElecSettle uses for payments.
    PaymentFlowHelper.saveAllPaymentFlow(paymentRecord, "1", (Map)data);
  }

  newFinEntity.set("setllementid", paymentRecord.getPayWay());
  newFinEntity.set("paywaytypeid", paymentRecord.getPayWayType());

  long payWayId = DynamicObjectUtils.getPkValue(paymentRecord.getPayWay());

  String billName = saleOrder.getDataEntityType().getName();

  // The sales income flag is set only on these three order entities.
  if (StringUtils.equals(billName, "ocpos_saleorder") || StringUtils.equals(billName, "ocpos_salechange") || StringUtils.equals(billName, "ocpos_saleorder_final"))
  {
    handleIsSalesIncome(newFinEntity, paymentRecord, true);
  }

  newFinEntity.set("settlecurrid", paymentRecord.getPayCurrency());

  DynamicObject loCurrency = saleOrder.getDynamicObject("locurrencyid");
  long taxTableId = DynamicObjectUtil.getPkValue(saleOrder, "exratetable");
  // Rate from the pay currency to the order's local currency, using the order's exchange rate
  // table at the current time.
  BigDecimal rate = CurrencyHelper.getExChangeRate(
      Long.valueOf(paymentRecord.getPayCurrency().getLong("Id")), 
      Long.valueOf(loCurrency.getLong("Id")), 
      Long.valueOf(taxTableId), 
      new Date());


  // A missing or zero rate is treated as 1.
  if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
    rate = BigDecimal.ONE;
  }

  newFinEntity.set("exchangerate", rate);
  newFinEntity.set("settleamount", paymentRecord.getAmount());


  long creditAccountId = paymentRecord.getCreditAccountId();
  if (PaymentModeEnum.creditpay.getKey() == payWayId) {

    // Credit payments keep the account and credit flow ids, and the whole amount starts as not
    // settled.
    newFinEntity.set("creditaccountid", Long.valueOf(creditAccountId));
    newFinEntity.set("creditflowid", Long.valueOf(paymentRecord.getCreditFlowId()));

    newFinEntity.set("notsettleamount", paymentRecord.getAmount());


    // A due date is set only for a positive credit account on an order with a member.
    if (creditAccountId > 0L) {

      DynamicObject doVipInfo = DynamicObjectUtils.getDynamicObject(saleOrder, "member");
      if (!ObjectUtils.isEmpty(doVipInfo)) {


        DynamicObject doCreditAccount = BusinessDataServiceHelper.loadSingle(Long.valueOf(creditAccountId), "ocdbd_credit_accountinfo");




        int days = 0;
        DynamicObject vipType = DynamicObjectUtils.getDynamicObject(doVipInfo, "viptypeid");
        // Days come from the credit account: individual members use pclimitdays, enterprise
        // members eclimitdays, any other member type pclimitdays.
        if (StringUtils.equals(VipTypeEnum.INDIVIDUAL.getNumber(), DynamicObjectUtils.getString(vipType, "number")))
        {
          days = DynamicObjectUtils.getInt(doCreditAccount, "pclimitdays");
        }
        else if (StringUtils.equals(VipTypeEnum.ENTERPRISE.getNumber(), DynamicObjectUtils.getString(vipType, "number")))
        {

          days = DynamicObjectUtils.getInt(doCreditAccount, "eclimitdays");
        } else {

          days = DynamicObjectUtils.getInt(doCreditAccount, "pclimitdays");
        }  if (days > 0) {


          // Only a positive day count sets receivabledate, today plus that many days; e.g. 30 days
          // after today's formatted date.
          Date today = TimeServiceHelper.today();

          newFinEntity.set("receivabledate", DateUtil.dayAdd(DateUtil.formatDate(today), days));
        } 
      } 
    }
  } 






  newFinEntity.set("paytime", paymentRecord.getPaytime());

  newFinEntity.set("integralconsum", paymentRecord.getRewardPoint());

  newFinEntity.set("cardno", paymentRecord.getCardNo());

  newFinEntity.set("tickettypeid", paymentRecord.getTicketType());
  newFinEntity.set("ticketinfoid", paymentRecord.getTicketInfo());

  newFinEntity.set("cardtypeid", paymentRecord.getBankType());

  newFinEntity.set("tradereference", paymentRecord.getBankExchangeNo());

  newFinEntity.set("bankaccountid", paymentRecord.getBankNo());

  newFinEntity.set("orderno", paymentRecord.getOrderNo());


  newFinEntity.set("stmamount", paymentRecord.getAmount());
  newFinEntity.set("settlementrate", rate);

  DynamicObject currency = saleOrder.getDynamicObject("currencyid");

  BigDecimal finRate = saleOrder.getBigDecimal("financeexchangerate");
  if (finRate == null || finRate.compareTo(BigDecimal.ZERO) == 0) {
    finRate = BigDecimal.ONE;
  }

  // Amount counted against the order: amount × rate ÷ finance rate, rounded half-even to the order
  // currency's amount precision. E.g. 10 at rate 7.1 and finance rate 1 gives 71.00.
  BigDecimal actualPayAmount = paymentRecord.getAmount().multiply(rate).divide(finRate, currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_EVEN);

  if (PaymentModeEnum.CustomerCompensation.getKey() == payWayId) {
    // Customer compensation is recorded on the row but adds nothing to the order totals.
    actualPayAmount = BigDecimal.ZERO;
  }

  BigDecimal totalPayAmount = saleOrder.getBigDecimal("totalrealamount").add(actualPayAmount);


  // stillneedtopay falls and totalrealamount rises by the same converted amount.
  saleOrder.set("stillneedtopay", saleOrder.getBigDecimal("stillneedtopay").subtract(actualPayAmount));


  saleOrder.set("totalrealamount", totalPayAmount);


  // Bank instalment fields are filled only when the record has an instalment activity id.
  if (paymentRecord.getBankStageActId() > 0L) {

    newFinEntity.set("bankstageactid", paymentRecord.getBankStageActId());
    newFinEntity.set("stagenums", paymentRecord.getStageNums());
    newFinEntity.set("stagefee", paymentRecord.getStageFee());
  } 

  saleOrder.set("saleendtime", TimeServiceHelper.now());
}



/**
 * Refund counterpart of updateSaleOrderAfterPayment: the flow is always saved, both rates are
 * fixed at 1 and stillneedtopay is recomputed from receivableamount.
 */
public static void updateSaleOrderAfterRefund(DynamicObject saleReturn, DynamicObject newFinentity, PaymentRecord paymentRecord, Map<String, Object> data) {
  paymentRecord.setSaleorg(DynamicObjectUtils.getDynamicObject(saleReturn, "bizorgid"));

  paymentRecord.setBranch(DynamicObjectUtils.getDynamicObject(saleReturn, "salebranchid"));

  // The flow is saved with "0"; unlike payments there is no pay flow id 101 exception.
  PaymentFlowHelper.saveAllPaymentFlow(paymentRecord, "0", (Map)data);

  newFinentity.set("setllementid", paymentRecord.getPayWay());

  // Refunds never set noreturnamt, since isPayment is false.
  handleIsSalesIncome(newFinentity, paymentRecord, false);

  newFinentity.set("paywaytypeid", paymentRecord.getPayWayType());

  newFinentity.set("settlecurrid", paymentRecord.getPayCurrency());
  // No currency conversion for refunds: both rates are 1 and the amount is used as is.
  newFinentity.set("exchangerate", Integer.valueOf(1));
  newFinentity.set("settleamount", paymentRecord.getAmount());


  newFinentity.set("paytime", paymentRecord.getPaytime());

  newFinentity.set("integralconsum", paymentRecord.getRewardPoint());

  newFinentity.set("cardno", paymentRecord.getCardNo());

  newFinentity.set("tickettypeid", paymentRecord.getTicketType());
  newFinentity.set("ticketinfoid", paymentRecord.getTicketInfo());

  newFinentity.set("cardtypeid", paymentRecord.getBankType());

  newFinentity.set("tradereference", paymentRecord.getBankExchangeNo());

  newFinentity.set("bankaccountid", paymentRecord.getBankNo());

  newFinentity.set("orderno", paymentRecord.getOrderNo());


  newFinentity.set("stmamount", paymentRecord.getAmount());
  newFinentity.set("settlementrate", Integer.valueOf(1));
  


  BigDecimal actualPayAmount = paymentRecord.getAmount();
  long payWayId = DynamicObjectUtils.getPkValue(paymentRecord.getPayWay());
  // Customer compensation refunds add nothing to the totals.
  if (PaymentModeEnum.CustomerCompensation.getKey() == payWayId) {
    actualPayAmount = BigDecimal.ZERO;
  }
  
  BigDecimal totalPayAmount = saleReturn.getBigDecimal("totalrealamount").add(actualPayAmount);
  
  saleReturn.set("totalrealamount", totalPayAmount);
  // stillneedtopay is receivableamount minus the new total. E.g. receivable -100, total 0, refund
  // -60: total becomes -60 and still to pay -40.
  saleReturn.set("stillneedtopay", saleReturn.getBigDecimal("receivableamount").subtract(totalPayAmount));

  saleReturn.set("saleendtime", TimeServiceHelper.now());
}

/**
 * Sets isinsalesincome on the settlement row from the ticket type for coupons, or from the pay way
 * otherwise.
 */
private static void handleIsSalesIncome(DynamicObject newFinEntity, PaymentRecord paymentRecord, boolean isPayment) {
  long payWayId = DynamicObjectUtils.getPkValue(paymentRecord.getPayWay());
  if (PaymentModeEnum.coupon.getKey() == payWayId) {
    // Coupons without a ticket type get neither the flag nor noreturnamt.
    if (paymentRecord.getTicketType() != null) {
      newFinEntity.set("isinsalesincome", Boolean.valueOf(DynamicObjectUtils.getBoolean(paymentRecord.getTicketType(), "isinsalesincome")));
      DynamicObject doTicketType = paymentRecord.getTicketType();
      // On payments, noreturnamt is ticket value minus the amount used; e.g. a 100 ticket used for
      // 80 leaves 20.
      if (doTicketType != null && isPayment) {
        BigDecimal amount = paymentRecord.getAmount();
        BigDecimal ticketValue = DynamicObjectUtils.getBigDecimal(doTicketType, "ticketvalue");
        newFinEntity.set("noreturnamt", ticketValue.subtract(amount));
      } 
    } 
  } else if (paymentRecord.getPayWay() != null) {
    newFinEntity.set("isinsalesincome", Boolean.valueOf(DynamicObjectUtils.getBoolean(paymentRecord.getPayWay(), "isinsalesincome")));
  } 
}


    /**
     * 统一电子支付结算
     *
     * @param saleOrder    当前操作的销售单
     * @param paymentRecord 支付记录
     * @param saleoption   1：支付，其他：退款
     */
    public static JSONObject callUnifyElecSettle(DynamicObject saleOrder, PaymentRecord paymentRecord, String saleoption) {
        // Result starts as success; only a reply status other than "A" or "S" turns it into
        // failure.
        JSONObject result = new JSONObject();
        result.put("success", true);
        String thirdNo = "";
        String transNo = "";
        JSONObject payResponse = null;
        // 实际操作金额
        BigDecimal amount = paymentRecord.getAmount();
        DynamicObject payFromBank = paymentRecord.getPayWay();
        // 支付时为条码，退款时为原支付单号
        String oldOutTradeNo = paymentRecord.getOrderNo();
        //支付时间，退款时使用
        Date paytime = paymentRecord.getPaytime();
        //支付流水ID
        long payFlowId = paymentRecord.getPayFlowId();
        long payFromBankId = payFromBank.getLong("id");
        JSONObject resultMsg = new JSONObject();
        // Saleoption "1" pays with the record's order number as the barcode; any other value
        // refunds against that order number using the original pay time and flow id.
        if (saleoption.equalsIgnoreCase("1")) {
            // 走支付
            resultMsg = JSONObject.parseObject(callElecPay(saleOrder, payFromBankId, amount, oldOutTradeNo));
        } else {
            // 走退款
            resultMsg = JSONObject.parseObject(callElecRefund(saleOrder, payFromBankId, amount, oldOutTradeNo, paytime, payFlowId));
        }
        //支付状态
        String payStatus = resultMsg.getString("payStatus");
        // 支付结果成功
        if (StringUtils.equalsIgnoreCase(payStatus, "A")) {
            // Status "A": the record takes the provider's order number, pay time and trade number,
            // and the result carries the order, third-party and transaction numbers plus the raw
            // response. Fields missing from the reply are read as null and overwrite the record's
            // values.
            paymentRecord.setPayStatus(payStatus);
            oldOutTradeNo = resultMsg.getString("outTradeNo");
            thirdNo = resultMsg.getString("thirdNo");
            transNo = resultMsg.getString("transNo");
            payResponse = resultMsg.getJSONObject("payResponse");
            // 支付单号
            paymentRecord.setOrderNo(oldOutTradeNo);
            //支付时间
            paymentRecord.setPaytime(resultMsg.getDate("payTime"));
            //银行流水号
            String tradeNoMess = resultMsg.getString("tradeNo");
            paymentRecord.setBankExchangeNo(tradeNoMess);
            result.put("outTradeNo", oldOutTradeNo);
            result.put("thirdNo", thirdNo);
            result.put("transNo", transNo);
            result.put("payResponse", payResponse);
            return result;
        } else if (StringUtils.equalsIgnoreCase(payStatus, "S")) {
            return result;
        }
        // Any other status saves a failure flow with the original order number, amount and error
        // text under the same saleoption; the caller's record is left as it was.
        PaymentRecord paymentRecordError = new PaymentRecord();
        paymentRecordError.setBillId(DynamicObjectUtil.getPkValue(saleOrder));
        paymentRecordError.setBillNo(saleOrder.getString("billno"));
        paymentRecordError.setPayStatus(payStatus);
        paymentRecordError.setOrderNo(oldOutTradeNo);
        paymentRecordError.setPayWay(payFromBank);
        paymentRecordError.setAmount(amount);
        paymentRecordError.setPaytime(TimeServiceHelper.now());
        paymentRecordError.setPayCurrency(paymentRecord.getPayCurrency());
        String errorMsg = resultMsg.getString("errorMsg");
        paymentRecordError.setErrorMsg(errorMsg);
        logger.info("callUnifyElecSettle_failureRecord" + paymentRecordError);
        PaymentFlowHelper.saveAllPaymentFlow(paymentRecordError, saleoption, null);
        // Callers check success and, on failure, read errorMsg or build their own message.
        result.put("success", false);
        result.put("errorMsg", errorMsg);
        return result;
    }

    /**
     * 调用电子支付支付
     *
     * @param payFromBank 支付方式ID
     * @param amount      扣款金额
     * @param authCode    条码支付二维码
     */
    private static String callElecPay(DynamicObject saleOrder, long payFromBank, BigDecimal amount, String authCode) {
        // Runs one barcode payment through the provider chosen by pay way id and returns the
        // outcome as a JSON string; payStatus is "A" for success, "B" for failure, "C" for an
        // unknown result, "D" for an unsupported trade status.
        JSONObject payInfo = new JSONObject();
        String tradeNo = "";
        String thirdNo = "";
        String transNo = "";
        String outTradeNo = "";
        Date payTime = TimeServiceHelper.now();
        JSONObject response = null;
        // Overwritten by every branch below; "FAIL" is only the starting value.
        String payStatus = "FAIL";
        BigDecimal refundAmount = BigDecimal.ZERO;
        // 支付结果
        PayResult payResult = null;
        // 单据编号
        String billNo = DynamicObjectUtils.getString(saleOrder, "billno");
        // 制单人
        long operatorId = 0;
        // Creator and sales branch ids go to the provider, 0 when missing.
        DynamicObject operator = saleOrder.getDynamicObject("creator");
        if (operator != null)
            operatorId = operator.getLong("Id");
        // 操作时间
        Date operaTime = TimeServiceHelper.now();
        // 门店
        long branchId = 0;
        DynamicObject branch = saleOrder.getDynamicObject("salebranchid");
        if (branch != null)
            branchId = branch.getLong("Id");
        List<BarCodePayGoodsDetail> barCodePayGoodsDetails = new ArrayList<>();
        String subjectStr = "";
        DynamicObjectCollection goodsEntrys = saleOrder.getDynamicObjectCollection("goodsentryentity");
        // Goods details for the provider: on exchange bills (biz type "H") returned rows
        // (saleoption "0") are left out, and rows without goods are skipped.
        if (goodsEntrys != null && goodsEntrys.size() > 0) {
            String bizType = DynamicObjectUtils.getString(saleOrder, "biztype");
            for (DynamicObject goodsEntry : goodsEntrys) {
                /*商品销售方式：0：退货；1：销售*/
                if (StringUtils.equals(bizType, "H")) {
                    String saleOption = DynamicObjectUtils.getString(goodsEntry, "saleoption");
                    if (StringUtils.equals(saleOption, "0")) {
                        continue;
                    }
                }
                //商品
                DynamicObject goods = goodsEntry.getDynamicObject("goodsid");
                if (goods == null) {
                    continue;
                }
                //主题取第一个商品编码
                if (StringUtils.isEmpty(subjectStr)) {
                    // The first listed goods number becomes the payment subject.
                    subjectStr = goods.getString("number");
                }
                BarCodePayGoodsDetail barCodePayGoodsDetail = new BarCodePayGoodsDetail();
                //商品ID
                barCodePayGoodsDetail.setGoodsId(goods.getString("number"));
                //商品名称
                barCodePayGoodsDetail.setGoodsName(goods.getString("name"));
                //销售数量
                BigDecimal qty = goodsEntry.getBigDecimal("saleqty");
                // Quantity is truncated to a whole number and 0 becomes 1; e.g. 2.7 sends 2 and
                // 0.5 sends 1.
                int count = qty.intValue();
                if (count == 0) {
                    count = 1;
                }
                barCodePayGoodsDetail.setQuantity(count);
                //成交价
                barCodePayGoodsDetail.setPrice(goodsEntry.getBigDecimal("realprice"));
                barCodePayGoodsDetails.add(barCodePayGoodsDetail);
            }
        }
        // With no usable rows a single placeholder line carries the whole amount, so the provider
        // still gets one detail.
        if (CollectionUtils.isEmpty(barCodePayGoodsDetails)) {
            BarCodePayGoodsDetail barCodePayGoodsDetail = new BarCodePayGoodsDetail();
            barCodePayGoodsDetail.setGoodsId("sxsp001");
            barCodePayGoodsDetail.setGoodsName("sxsp001");
            barCodePayGoodsDetail.setQuantity(1);
            barCodePayGoodsDetail.setPrice(amount);
            barCodePayGoodsDetails.add(barCodePayGoodsDetail);
        }
        if (StringUtils.isEmpty(subjectStr)) {
            subjectStr = "sxsp001";
        }
        //设定参数
        CheckOutCounterInfo info = new CheckOutCounterInfo();
        //单据编号
        info.setBillNo(billNo);
        //制单人
        info.setOperatorId(operatorId);
        //操作时间
        info.setOperaTime(operaTime);
        //门店号
        info.setStoreId(branchId);
        //主题
        info.setSubject(subjectStr);
        // The wechatpayment pay way also needs a body and a client IP.
        if (PaymentModeEnum.getKey("wechatpayment") == payFromBank) {
            //商品描述,微信必填
            info.setBody(subjectStr);
            info.setSpbillCreateIp("127.0.0.1");
        }
        // 支付结果的错误信息
        StringBuilder messageStr = new StringBuilder();
        // kingdeefinancepay: a SUCCESS call is judged by bizCode. A processing code starts a
        // polling query with type "1", and only a success code there or in the first reply gives
        // "A".
        if (PaymentModeEnum.getKey("kingdeefinancepay") == payFromBank) {
            //金蝶金融支付
            payResult = FinPayTradeHelper.kingDeeQrCodePay(info, barCodePayGoodsDetails, authCode, amount);
            logger.info(String.format("零售单号%s金蝶金融条码支付kingDeeQrCodePay:%s", billNo, JSON.toJSONString(payResult)));
            TradeStatus kDTradeStatus = payResult.getTradeStatus();
            if (TradeStatus.SUCCESS.equals(kDTradeStatus)) {
                JSONObject payResponse = payResult.getPayResponse();
                tradeNo = payResponse.getString("orgTransNo");
                outTradeNo = payResponse.getString("bizNo");
                //交易处理中
                if (ResponseEnum.TRADE_PROCESSING.getCode().equals(payResponse.getString("bizCode"))) {
                    JSONObject tradeQuery = FinPayTradeHelper.loopQueryResult(outTradeNo, "1", info.getStoreId());
                    logger.info(String.format("零售单号%s金蝶金融条码支付查询tradeQuery:%s", billNo, JSON.toJSONString(tradeQuery)));
                    if (ResponseEnum.TRADE_SUCCESS.getCode().equals(tradeQuery.getString("bizCode"))) {
                        tradeNo = tradeQuery.getString("orgTransNo");
                        payStatus = "A";
                        // The paid amount comes from the first reply even when the query confirmed
                        // success.
                        refundAmount = new BigDecimal(payResponse.getString("amount"));
                    } else {
                        messageStr.append(tradeQuery.getString("bizMsg"));
                        payStatus = "B";
                    }
                } else if (ResponseEnum.TRADE_SUCCESS.getCode().equals(payResponse.getString("bizCode"))) {
                    payStatus = "A";
                    refundAmount = new BigDecimal(payResponse.getString("amount"));
                } else {
                    messageStr.append(payResponse.getString("bizMsg"));
                    payStatus = "B";
                }
            } else if (TradeStatus.FAILED.equals(kDTradeStatus)) {
                // A FAILED call is "B" with the provider's error; any other trade status is "D".
                messageStr.append(":").append(payResult.getErrorMessage());
                payStatus = "B";
            } else {
                messageStr.append(":不支持的交易状态，交易返回异常");
                payStatus = "D";
            }
        } else if (PaymentModeEnum.getKey("umsscan") == payFromBank) {
            //银联扫码条码支付
            payResult = FinPayTradeHelper.umsQrCodePay(info, barCodePayGoodsDetails, authCode, amount);
            logger.info("银联扫码条码支付umsQrCodePay :" + JSON.toJSONString(payResult));
            TradeStatus umsTradeStatus = payResult.getTradeStatus();
            if (TradeStatus.SUCCESS.equals(umsTradeStatus)) {
                JSONObject payResponse = payResult.getPayResponse();
                tradeNo = payResponse.getString("orgTransNo");
                thirdNo = payResponse.getString("thirdNo");
                transNo = payResponse.getString("transNo");
                response = payResponse;
                outTradeNo = payResponse.getString("bizNo");
                if (ResponseEnum.TRADE_PROCESSING.getCode().equals(payResponse.getString("bizCode"))) {
                    JSONObject tradeQuery = FinPayTradeHelper.umsLoopQueryResult(outTradeNo, "1", info.getStoreId());
                    logger.info(String.format("零售单号%s银联扫码条码支付查询tradeQuery:%s", billNo, JSON.toJSONString(tradeQuery)));
                    if (ResponseEnum.TRADE_SUCCESS.getCode().equals(tradeQuery.getString("bizCode"))) {
                        tradeNo = tradeQuery.getString("orgTransNo");
                        thirdNo = tradeQuery.getString("thirdNo");
                        transNo = tradeQuery.getString("transNo");
                        payTime = tradeQuery.getDate("arrivalTime");
                        payStatus = "A";
                        refundAmount = new BigDecimal(payResponse.getString("amount"));
                    } else {
                        messageStr.append(tradeQuery.getString("bizMsg"));
                        payStatus = "B";

                    }
                } else if (ResponseEnum.TRADE_SUCCESS.getCode().equals(payResponse.getString("bizCode"))) {
                    payStatus = "A";
                    payTime = payResponse.getDate("arrivalTime");
                    refundAmount = new BigDecimal(payResponse.getString("amount"));
                } else {
                    messageStr.append(payResponse.getString("bizMsg"));
                    payStatus = "B";
                }
            } else if (TradeStatus.FAILED.equals(umsTradeStatus)) {
                messageStr.append(":").append(payResult.getErrorMessage());
                payStatus = "B";
            } else {
                messageStr.append(":不支持的交易状态，交易返回异常");
                payStatus = "D";
            }
        } else {
            //收银台条码支付
            payResult = PayTradeHelper.getPayData(info, payFromBank, authCode, amount);
            TradeStatus tradestatus = payResult.getTradeStatus();
            if (TradeStatus.SUCCESS.equals(tradestatus)) {
                outTradeNo = payResult.getPayResponse().getString("out_trade_no");
                tradeNo = payResult.getPayResponse().getString("trade_no");
                payStatus = "A";
            } else if (TradeStatus.FAILED.equals(tradestatus)) {
                messageStr.append(":支付失败");
                payStatus = "B";
            } else if (TradeStatus.UNKNOWN.equals(tradestatus)) {
                messageStr.append(":系统异常，订单状态未知");
                payStatus = "C";
            } else {
                messageStr.append(":不支持的交易状态，交易返回异常");
                payStatus = "D";
            }
        }
        // Keys match the class constants (payStatus, payTime, tradeNo and so on), which
        // callUnifyElecSettle reads back.
        payInfo.put("payStatus", payStatus);
        //支付时间
        payInfo.put("payTime", payTime);
        //结账流水号
        payInfo.put("tradeNo", tradeNo);
        //机构订单号
        payInfo.put("thirdNo", thirdNo);
        //交易流水号
        payInfo.put("transNo", transNo);
        //支付响应
        payInfo.put("payResponse", response);
        //交易单号
        payInfo.put("outTradeNo", outTradeNo);
        //实际交易金额
        payInfo.put("refundAmount", refundAmount);
        // 错误信息
        payInfo.put("errorMsg", messageStr.toString());
        logger.info(String.format("零售单号%s金蝶金融条码支付payInfo:%s", billNo, JSON.toJSONString(payInfo)));
        // Returned as a JSON string and parsed again by callUnifyElecSettle.
        return SerializationUtils.toJsonString(payInfo);
    }

    /**
     * 电子支付退款
     *
     * @param payFromBank 支付方式ID
     * @param stmamount   退款金额
     * @param outTradeNo  原单支付单号
     * @param payTime     支付时间
     * @param payFlowId   支付流水ID
     */
    private static String callElecRefund(DynamicObject saleOrder, long payFromBank, BigDecimal stmamount, String outTradeNo, Date payTime, long payFlowId) {
        // Runs one refund through the provider chosen by pay way id and returns the provider's
        // JSON as a string.
        String orderStatemesg = "";
        // 单据编号
        String billNo = saleOrder.getString("billno");
        // 制单人
        long operatorId = 0;
        DynamicObject operator = saleOrder.getDynamicObject("creator");
        if (operator != null)
            operatorId = operator.getLong("Id");
        // 操作时间
        Date operaTime = TimeServiceHelper.now();
        // 门店
        long branchId = 0;
        DynamicObject branch = saleOrder.getDynamicObject("salebranchid");
        if (branch != null)
            branchId = branch.getLong("Id");
        RefundInfo refundData = new RefundInfo();
        //单据编号
        refundData.setBillNo(billNo);
        //制单人
        refundData.setOperatorId(operatorId);
        //操作时间
        refundData.setOperaTime(operaTime);
        //门店号
        refundData.setStoreId(branchId);
        JSONObject orderState = null;
        logger.info("callElecRefund_refundData:" + JSON.toJSONString(refundData));
        logger.info("callElecRefund_stmamount:" + stmamount);
        logger.info("callElecRefund_outTradeNo:" + outTradeNo);
        logger.info("callElecRefund_payWayId:" + payFromBank);
        // alipay, wechatpayment and kingdeefinancepay each have their own refund call; umsscan
        // chooses between refund and cancel.
        if (PaymentModeEnum.getKey("alipay") == payFromBank) {//支付宝
            orderState = callAliRefund(stmamount, outTradeNo, refundData);
        } else if (PaymentModeEnum.getKey("wechatpayment") == payFromBank) {//微信
            orderState = callWxRefund(stmamount, outTradeNo, refundData);
        } else if (PaymentModeEnum.getKey("kingdeefinancepay") == payFromBank) {//金蝶金融
            orderState = callKingDeeFinRefund(stmamount, outTradeNo, refundData);
        } else if (PaymentModeEnum.getKey("umsscan") == payFromBank) {//银联扫码
            //按支付日期判断是否隔日
            boolean isSecondDay = DateUtil.comparePayDate(DateUtil.getDateFormat(payTime));
            //是否同笔费用
            boolean isSameFee = CommonUtils.checkReturnEqualPayAmount(stmamount, String.valueOf(payFlowId));
            //非隔日且金额一致的调用撤销，否则调用退货
            if (isSecondDay || !isSameFee) {
                // 商品id
                List<JSONObject> goodsIdLst = new ArrayList<>();
                // Goods ids are gathered only for the umsscan refund path.
                DynamicObjectCollection goodsEntrys = saleOrder.getDynamicObjectCollection("goodsentryentity");
                if (goodsEntrys != null && goodsEntrys.size() > 0) {
                    String bizType = DynamicObjectUtils.getString(saleOrder, "biztype");
                    for (DynamicObject goodsEntry : goodsEntrys) {
                        /*商品销售方式：0：退货；1：销售*/
                        if (StringUtils.equals(bizType, "H")) {
                            // On exchange bills only returned rows are listed: sale rows
                            // (saleoption "1") are skipped, the reverse of the payment detail.
                            String saleOption = DynamicObjectUtils.getString(goodsEntry, "saleoption");
                            if (StringUtils.equals(saleOption, "1")) {
                                continue;
                            }
                        }
                        JSONObject goodsIdJson = new JSONObject();
                        DynamicObject goods = goodsEntry.getDynamicObject("goodsid");
                        if (goods != null) {
                            goodsIdJson.put("goodsId", goods.getString("number"));
                            goodsIdLst.add(goodsIdJson);
                        }
                    }
                }
                // A placeholder goods id is sent when no row has goods.
                if (CollectionUtils.isEmpty(goodsIdLst)) {
                    JSONObject goodsIdJson = new JSONObject();
                    goodsIdJson.put("goodsId", "sxsp001");
                    goodsIdLst.add(goodsIdJson);
                }
                // Refund path, taken when the payment was on another day or the amount differs
                // from the original flow's amount.
                orderState = callUmsFinRefund(stmamount, goodsIdLst, outTradeNo, refundData);
            } else {
                // Cancel path, for a same-day refund of the full paid amount.
                orderState = callUmsFinCancel(stmamount, outTradeNo, refundData);
            }
        } else {
            // Pay ways without a refund call report status "A" without contacting anyone, and
            // carry no other fields.
            orderState = new JSONObject();
            orderState.put("payStatus", "A");
        }
        orderStatemesg = SerializationUtils.toJsonString(orderState);
        logger.info("callElecRefund_result:" + orderStatemesg);
        return orderStatemesg;
    }


    /**
     * 调用金蝶金融退款
     */
    protected static JSONObject callKingDeeFinRefund(BigDecimal stmamount, String outTradeNo, RefundInfo refundData) {
        // kingdeefinancepay refund, with the same status codes as payment except that a FAILED
        // call gives "C".
        RefundResult refundResult;
        JSONObject refundInfo = new JSONObject();
        String tradeNo = "";
        String payStatus = "FAIL";
        BigDecimal refundAmount = BigDecimal.ZERO;
        Date refundTime = TimeServiceHelper.now();
        refundData.setOutTradeNo(outTradeNo);
        logger.info("金蝶金融退款stmamount :" + stmamount.toString() + "金蝶金融退款outTradeNo :" + outTradeNo);
        logger.info("金蝶金融退款refundData :" + JSON.toJSONString(refundData));
        // The absolute amount is sent, so a negative refund amount is accepted.
        refundResult = FinPayTradeHelper.kingDeeRefund(refundData, stmamount.abs());
        logger.info("金蝶金融退款refundResult :" + JSON.toJSONString(refundResult));
        //退款交易返回的状态
        TradeStatus tradestatus = refundResult.getTradeStatus();
        StringBuilder messageStr = new StringBuilder();
        if (TradeStatus.SUCCESS.equals(tradestatus)) {
            JSONObject refundResponse = refundResult.getRefundResponse();
            logger.info("金蝶金融退款refundResponse :" + JSON.toJSONString(refundResponse));
            String refundNo = refundResponse.getString("bizNo");
            //原交易金融机构流水号
            tradeNo = refundResponse.getString("oriPayOrgTransNo");
            if (StringUtils.isEmpty(tradeNo)) {
                tradeNo = refundResponse.getString("thirdNo");
            }
            //交易处理中
            if (ResponseEnum.TRADE_PROCESSING.getCode().equals(refundResponse.getString("bizCode"))) {
                // Query type "12" polls the refund, where payment polling used "1".
                JSONObject tradeQuery = FinPayTradeHelper.loopQueryResult(refundNo, "12", refundData.getStoreId());
                logger.info("金蝶金融退款查询tradeQuery :" + JSON.toJSONString(tradeQuery) + tradeNo);
                if (ResponseEnum.TRADE_SUCCESS.getCode().equals(tradeQuery.getString("bizCode"))) {
                    if (StringUtils.isEmpty(tradeNo)) {
                        tradeNo = refundResponse.getString("outNo");
                    }
                    payStatus = "A";
                    // The refunded amount is read from the refund reply, not from the query.
                    refundAmount = new BigDecimal(refundResponse.getString("refundAmount"));
                } else {
                    messageStr.append(tradeQuery.getString("bizMsg"));
                    payStatus = "B";
                }
            } else if (ResponseEnum.TRADE_SUCCESS.getCode().equals(refundResponse.getString("bizCode"))) {
                payStatus = "A";
                refundAmount = new BigDecimal(refundResponse.getString("refundAmount"));
            } else {
                messageStr.append(refundResponse.getString("bizMsg"));
                payStatus = "B";
            }

        } else if (TradeStatus.FAILED.equals(tradestatus)) {
            messageStr.append(refundResult.getErrorMessage());
            payStatus = "C";
        } else {
            messageStr.append(":不支持的交易状态，交易返回异常");
            payStatus = "D";
        }
        refundInfo.put("payStatus", payStatus);
        refundInfo.put("payTime", refundTime);
        refundInfo.put("tradeNo", tradeNo);
        refundInfo.put("outTradeNo", outTradeNo);
        refundInfo.put("refundAmount", refundAmount);
        refundInfo.put("errorMsg", messageStr.toString());
        logger.info("金蝶金融退款refundInfo :" + JSON.toJSONString(refundInfo));
        return refundInfo;
    }


    /**
     * 银联扫码退款
     *
     * @param stmamount    单据支付金额
     * @param goodsIdLst   单据商品集合
     * @param outTradeNo   传入的商户订单号
     * @param refundData   金融配置信息
     * @return 退款信息
     */
    protected static JSONObject callUmsFinRefund(BigDecimal stmamount, List<JSONObject> goodsIdLst, String outTradeNo,
                                                 RefundInfo refundData) {
        // umsscan refund: success codes as in callKingDeeFinRefund, with the raw refund reply
        // added to the result.
        JSONObject refundInfo = new JSONObject();
        String tradeNo = "";
        BigDecimal refundAmount = BigDecimal.ZERO;
        JSONObject refundResponse = null;
        String payStatus;
        Date refundTime = TimeServiceHelper.now();
        refundData.setOutTradeNo(outTradeNo);
        // The absolute amount and the goods ids are sent with the original order number.
        RefundResult refundResult = FinPayTradeHelper.umsRefund(refundData, goodsIdLst, stmamount.abs());
        logger.info("银联扫码退款refundResult :" + JSON.toJSONString(refundResult));
        TradeStatus tradestatus = refundResult.getTradeStatus();
        StringBuilder errorMessage = new StringBuilder();
        if (TradeStatus.SUCCESS.equals(tradestatus)) {
            refundResponse = refundResult.getRefundResponse();
            logger.info("银联扫码退款refundResponse :" + JSON.toJSONString(refundResponse));
            String refundNo = refundResponse.getString("bizNo");
            tradeNo = refundResponse.getString("orgTransNo");
            if (ResponseEnum.TRADE_PROCESSING.getCode().equals(refundResponse.getString("bizCode"))) {
                // A processing reply is polled with query type "12"; the query supplies the trade
                // number on success.
                JSONObject tradeQuery = FinPayTradeHelper.umsLoopQueryResult(refundNo, "12", refundData.getStoreId());
                logger.info("银联扫码退款查询tradeQuery :" + JSON.toJSONString(tradeQuery) + tradeNo);
                if (ResponseEnum.TRADE_SUCCESS.getCode().equals(tradeQuery.getString("bizCode"))) {
                    tradeNo = tradeQuery.getString("orgTransNo");
                    payStatus = "A";
                    refundAmount = new BigDecimal(refundResponse.getString("refundAmount"));
                } else {
                    errorMessage.append(tradeQuery.getString("bizMsg"));
                    payStatus = "B";
                }
            } else if (ResponseEnum.TRADE_SUCCESS.getCode().equals(refundResponse.getString("bizCode"))) {
                payStatus = "A";
                refundAmount = new BigDecimal(refundResponse.getString("refundAmount"));
            } else {
                errorMessage.append(refundResponse.getString("bizMsg"));
                payStatus = "B";
            }
        } else if (TradeStatus.FAILED.equals(tradestatus)) {
            // FAILED gives "C", any other trade status "D".
            errorMessage.append(refundResult.getErrorMessage());
            payStatus = "C";
        } else {
            errorMessage.append(":不支持的交易状态，交易返回异常");
            payStatus = "D";
        }
        refundInfo.put("payStatus", payStatus);
        refundInfo.put("payTime", refundTime);
        refundInfo.put("tradeNo", tradeNo);
        refundInfo.put("outTradeNo", outTradeNo);
        refundInfo.put("refundAmount", refundAmount);
        refundInfo.put("payResponse", refundResponse);
        refundInfo.put("errorMsg", errorMessage.toString());
        logger.info("银联扫码退款refundInfo :" + JSON.toJSONString(refundInfo));
        return refundInfo;
    }

    /**
     * 银联扫码撤销
     *
     * @param stmamount  最新支付行金额
     * @param outTradeNo 传入的商户订单号
     * @param refundData 金融配置信息
     * @return 撤销信息
     */
    protected static JSONObject callUmsFinCancel(BigDecimal stmamount, String outTradeNo, RefundInfo refundData) {
        // umsscan cancel of a same-day full payment; there is no polling and no trade number.
        JSONObject refundInfo = new JSONObject();
        String payStatus;
        Date refundTime = TimeServiceHelper.now();
        refundData.setOutTradeNo(outTradeNo);
        RefundResult refundResult = FinPayTradeHelper.umsCancel(refundData, stmamount.abs());
        logger.info("银联扫码撤销refundResult :" + JSON.toJSONString(refundResult));
        TradeStatus tradestatus = refundResult.getTradeStatus();
        StringBuilder errorMessage = new StringBuilder();
        if (TradeStatus.SUCCESS.equals(tradestatus)) {
            JSONObject refundResponse = refundResult.getRefundResponse();
            logger.info("银联扫码撤销refundResponse :" + JSON.toJSONString(refundResponse));
            // Only a success code gives "A"; any other code is "B" with the provider's message.
            if (ResponseEnum.TRADE_SUCCESS.getCode().equals(refundResponse.getString("bizCode"))) {
                payStatus = "A";
            } else {
                errorMessage.append(refundResponse.getString("bizMsg"));
                payStatus = "B";
            }
        } else if (TradeStatus.FAILED.equals(tradestatus)) {
            errorMessage.append(refundResult.getErrorMessage());
            payStatus = "C";
        } else {
            errorMessage.append(":不支持的交易状态，交易返回异常");
            payStatus = "D";
        }
        refundInfo.put("payStatus", payStatus);
        refundInfo.put("payTime", refundTime);
        refundInfo.put("outTradeNo", outTradeNo);
        // The reported refund amount is the absolute requested amount, whatever the status.
        refundInfo.put("refundAmount", stmamount.abs());
        refundInfo.put("errorMsg", errorMessage.toString());
        logger.info("银联扫码撤销refundInfo :" + JSON.toJSONString(refundInfo));
        return refundInfo;
    }

    /**
     * 调用支付宝退款服务
     *
     * @param stmamount  退款金额
     * @param outTradeNo 传入商户订单号
     * @param refundData 退款基础信息
     * @return 退款信息
     */
    protected static JSONObject callAliRefund(BigDecimal stmamount, String outTradeNo, RefundInfo refundData) {
        // alipay refund: the absolute amount is refunded against the original order number through
        // PayTradeHelper.
        JSONObject refundInfo = new JSONObject();
        String tradeNo = "";
        String payStatus = "FAIL";
        BigDecimal refundAmount = BigDecimal.ZERO;
        // The second argument differs from the one callWxRefund passes (1) and goes straight to
        // PayTradeHelper.
        RefundResult refundResult = PayTradeHelper.getRefundData(refundData, 2L, "", outTradeNo, stmamount.abs());
        TradeStatus tradestatus = refundResult.getTradeStatus();
        StringBuilder errorMessage = new StringBuilder();
        // Error text is gathered before the status is known, so even a successful reply may carry
        // a message.
        if (StringUtils.isNotEmpty(refundResult.getErrorMessage())) {
            errorMessage.append(refundResult.getErrorMessage());
        }
        if (refundResult.getRefundResponse() != null) {
            String subMsg = refundResult.getRefundResponse().getString("sub_msg");
            if (StringUtils.isNotEmpty(subMsg)) {
                String subCode = refundResult.getRefundResponse().getString("sub_code");
                // These two sub codes are shown as an insufficient refundable amount message.
                if ("ACQ.REASON_TRADE_REFUND_FEE_ERR".equals(subCode) || "ACQ.REFUND_AMT_NOT_EQUAL_TOTAL".equals(subCode)) {
                    subMsg = "可退金额不足";
                }
                errorMessage.append(subMsg);
            }
        }
        if (TradeStatus.SUCCESS.equals(tradestatus)) {
            // Success takes trade_no and refund_fee from the reply.
            tradeNo = refundResult.getRefundResponse().getString("trade_no");
            String refundFee = refundResult.getRefundResponse().getString("refund_fee");
            payStatus = "A";
            refundAmount = new BigDecimal(refundFee);
        } else if (TradeStatus.FAILED.equals(tradestatus)) {
            // FAILED is "B", UNKNOWN "C", anything else "D".
            errorMessage.append(":支付宝退款失败");
            payStatus = "B";
        } else if (TradeStatus.UNKNOWN.equals(tradestatus)) {
            errorMessage.append(":系统异常，订单状态未知");
            payStatus = "C";
        } else {
            errorMessage.append(":不支持的交易状态，交易返回异常");
            payStatus = "D";
        }
        refundInfo.put("payStatus", payStatus);
        refundInfo.put("payTime", TimeServiceHelper.now());
        refundInfo.put("tradeNo", tradeNo);
        refundInfo.put("outTradeNo", outTradeNo);
        refundInfo.put("refundAmount", refundAmount);
        refundInfo.put("errorMsg", errorMessage.toString());
        return refundInfo;
    }

    /**
     * 调用微信退款服务
     *
     * @param stmamount  退款金额
     * @param outTradeNo 传入商户订单号
     * @param refundData 退款基础信息
     * @return 退款信息
     */
    protected static JSONObject callWxRefund(BigDecimal stmamount, String outTradeNo, RefundInfo refundData) {
        // wechatpayment refund, with the same status mapping as callAliRefund.
        JSONObject refundInfo = new JSONObject();
        String tradeNo = "";
        String payStatus = "FAIL";
        BigDecimal refundAmount = BigDecimal.ZERO;
        Date refundTime = TimeServiceHelper.now();
        RefundResult refundResult = PayTradeHelper.getRefundData(refundData, 1L, "", outTradeNo, stmamount.abs());
        logger.info("callWxRefund_refundResult:" + refundResult);
        TradeStatus paystatus = refundResult.getTradeStatus();
        StringBuilder errorMessage = new StringBuilder();
        if (StringUtils.isNotEmpty(refundResult.getErrorMessage())) {
            errorMessage.append(refundResult.getErrorMessage());
        }
        // 错误信息
        if (refundResult.getRefundResponse() != null) {
            String returnMsg = refundResult.getRefundResponse().getString("return_msg");
            // 微信没有错误码，只能判断错误信息
            if (!"OK".equals(returnMsg)) {
                // Any return_msg other than "OK" is added to the errors; "invalid refund_fee" is
                // shown as an insufficient refundable amount message.
                if ("invalid refund_fee".equals(returnMsg)) {
                    returnMsg = "可退金额不足";
                }
                errorMessage.append(returnMsg);
            }
            // err_code_des is appended as well when present.
            if (StringUtils.isNotEmpty(refundResult.getRefundResponse().getString("err_code_des"))) {
                errorMessage.append(refundResult.getRefundResponse().getString("err_code_des"));
            }
        }
        logger.info("callWxRefund_TradeStatus:" + paystatus);
        if (TradeStatus.SUCCESS.equals(paystatus)) {
            // 支付完成，获取三方订单号，退款金额
            tradeNo = refundResult.getRefundResponse().getString("transaction_id");
            // Success takes transaction_id as the trade number and refund_fee as the refunded
            // amount.
            String refundFee = refundResult.getRefundResponse().getString("refund_fee");
            payStatus = "A";
            refundAmount = new BigDecimal(refundFee);
        } else if (TradeStatus.FAILED.equals(paystatus)) {
            errorMessage.append(":微信退款失败");
            payStatus = "B";
        } else if (TradeStatus.UNKNOWN.equals(paystatus)) {
            errorMessage.append(":系统异常，订单状态未知");
            payStatus = "C";
        } else {
            errorMessage.append(":不支持的交易状态，交易返回异常");
            payStatus = "D";
        }
        logger.info("callWxRefund_paystatus:" + payStatus);
        refundInfo.put("payStatus", payStatus);
        refundInfo.put("payTime", refundTime);
        refundInfo.put("tradeNo", tradeNo);
        refundInfo.put("outTradeNo", outTradeNo);
        refundInfo.put("refundAmount", refundAmount);
        refundInfo.put("errorMsg", errorMessage.toString());
        return refundInfo;
    }

    /**
     * 更新支付信息
     *
     * @param saleOrder
     * @param paramsList
     */
    public static void afterPaySuccess(DynamicObject saleOrder, List<JSONObject> paramsList, String payoption) {
        // 更新销售单支付信息及保存，支持一次支持多种支付方式
        Date paytime = TimeServiceHelper.now();

        // Audit runs on ocpos_saleorder for payments and on ocpos_saleorder_return once a refund
        // param has been processed.
        String entityNumber = "ocpos_saleorder";

        if (!CollectionUtils.isEmpty(paramsList)) {
            //判断是否重复，重复的行次不再添加，比如卡支付或者券支付
            List<String> cardNoList = new ArrayList<>();
            // Card numbers already on settlement rows, so a card or ticket is not recorded twice.
            DynamicObjectCollection finEntryEntity = saleOrder.getDynamicObjectCollection("finentity");
            if (finEntryEntity != null && finEntryEntity.size() > 0) {
                for (DynamicObject finEntry : finEntryEntity) {
                    String cardNo = DynamicObjectUtils.getString(finEntry, "cardno");
                    if (StringUtils.isNotEmpty(cardNo)) {
                        cardNoList.add(cardNo);
                    }
                }
            }
            // Each param map, as built by buildKDPaySuccessParam, becomes one payment record and
            // one new settlement row.
            for (JSONObject params : paramsList) {
                PaymentRecord payRecord = new PaymentRecord();
                payRecord.setBillId(DynamicObjectUtil.getPkValue(saleOrder));
                payRecord.setBillNo(saleOrder.getString("billno"));
                if (params.containsKey("orderNo")) {
                    payRecord.setOrderNo(params.getString("orderNo"));
                }
                if (params.containsKey("bankExchangeNo")) {
                    payRecord.setBankExchangeNo(params.getString("bankExchangeNo"));
                }
                if (params.containsKey("payWay")) {
                    DynamicObject payWay = (DynamicObject) params.getObject("payWay", DynamicObject.class);
                    payRecord.setPayWay(payWay);

                    DynamicObject payWayType = (DynamicObject) params.getObject("payWayType", DynamicObject.class);
                    payRecord.setPayWayType(payWayType);
                }
                if (params.containsKey("amount")) {
                    BigDecimal payAmount = params.getBigDecimal("amount");
                    payRecord.setAmount(payAmount);
                    // sumbalamount is overwritten by every param with an amount, so the last one
                    // is kept.
                    saleOrder.set("sumbalamount", payAmount);
                }
                if (params.containsKey("cardNo")) {
                    String paramCardNo = params.getString("cardNo");
                    //卡暂时只能使用一次，这边需要判断是否重复，重复时，不再保存
                    if (cardNoList.size() > 0 && cardNoList.contains(paramCardNo)) {
                        // A card number already recorded skips the whole param; a new one is
                        // remembered for the rest of the list.
                        continue;
                    }
                    cardNoList.add(paramCardNo);
                    payRecord.setCardNo(paramCardNo);
                }
                if (params.containsKey("ticketInfoId")) {
                    payRecord.setTicketInfoId(params.getLong("ticketInfoId"));
                }
                if (params.containsKey("ticketInfo")) {
                    DynamicObject ticketInfo = (DynamicObject) params.getObject("ticketInfo", DynamicObject.class);
                    payRecord.setTicketInfo(ticketInfo);
                }
                if (params.containsKey("ticketTypeId")) {
                    payRecord.setTicketTypeId(params.getLong("ticketTypeId"));
                }
                if (params.containsKey("ticketType")) {
                    DynamicObject ticketType = (DynamicObject) params.getObject("ticketType", DynamicObject.class);
                    payRecord.setTicketType(ticketType);
                }
                // Every record uses the order currency, the same pay time and status "A".
                DynamicObject payCurrency = saleOrder.getDynamicObject("currencyid");
                payRecord.setPayCurrency(payCurrency);
                payRecord.setPaytime(paytime);
                payRecord.setPayStatus("A");
                // Flow id 101 makes updateSaleOrderAfterPayment skip saving a payment flow; the
                // refund path saves one regardless.
                payRecord.setPayFlowId(101L);

                DynamicObject newFinEntity = finEntryEntity.addNew();
                // Payoption "1" runs the online-store promotion check before each payment row is
                // filled; any other value fills the row as a refund.
                if (payoption.equalsIgnoreCase("1")) {
                    //判断是否满足促销条件
                    OlstorePromotionHelper.executeOlstorePromotion(saleOrder);

                    updateSaleOrderAfterPayment(saleOrder, newFinEntity, payRecord, null);
                } else {
                    entityNumber = "ocpos_saleorder_return";
                    updateSaleOrderAfterRefund(saleOrder, newFinEntity, payRecord, null);
                }
                // The order is saved after every param.
                SaveServiceHelper.save(new DynamicObject[] {saleOrder});
            }

        }
        // Order status "A" for payments and "I" for refunds, with sale status "S" in both cases.
        if (payoption.equalsIgnoreCase("1")) {
            saleOrder.set("orderstatus", "A");
        } else {
            saleOrder.set("orderstatus", "I");
        }

        saleOrder.set("salestatus", "S");
        //调用审核操作
        OperationResult result = SaveServiceHelper.saveOperate("audit", entityNumber, new DynamicObject[] {saleOrder},
            OperateOption.create());
        // A failed audit is only logged; the method goes on.
        if (!result.isSuccess()) {
            logger.info("支付更新完调用审核操作失败！result=" + result.getAllErrorOrValidateInfo());
        }
        //线上门店门店结算营业员调整（保存数据）
        long sysUserId = OlstoreUtil.getOperatorSysUserByCustomerId(
            DynamicObjectUtils.getPkValue(saleOrder, "bizorgid"),
            DynamicObjectUtils.getPkValue(saleOrder, "salebranchid"));

        logger.info("线上门店结算销售员" + sysUserId);
        // Modifier and auditor are set to the online-store operator user found for the org and
        // branch, then the order is updated.
        saleOrder.set("modifier", sysUserId);
        saleOrder.set("modifier_id", sysUserId);
        saleOrder.set("auditor", sysUserId);
        saleOrder.set("auditor_id", sysUserId);
        // 保存
        SaveServiceHelper.update(saleOrder);
    }

    /**
     * 反算联退金额上给原支付方式上原
     *
     * @param sourceSaleOrder
     * @param sourceFin
     * @param noElectricPayRecords
     * @param returnPayList
     */
    public static void getOriginPayType(DynamicObject sourceSaleOrder, DynamicObject sourceFin,
                                        DynamicObjectCollection noElectricPayRecords,
                                        List<Map<String, Object>> electricPayMapList,
                                        DynamicObjectCollection returnPayList) {
        // Splits the return amount of one settlement row back over the original order's pay ways;
        // the original is found through the source order's sourcebillid.
        DynamicObject iniSourceBill = sourceSaleOrder.getDynamicObject("sourcebillid");
        Object iniBillId = iniSourceBill == null ? null : iniSourceBill.getPkValue();

        //联退单支付金额 考虑正负
        BigDecimal orderAmount = sourceFin.getBigDecimal("stmamount");
        // Amount still to place, starting at the row's stmamount.
        BigDecimal mustRefundAmt = orderAmount;

        BigDecimal refundAmt = BigDecimal.ZERO;

        //2、根据iniBillId查找原单的支付方式，上还款单已还金额，直到反算金额正好退到还款单
        if (iniBillId != null) {
            DynamicObject iniSaleOrder =
                BusinessDataServiceHelper.loadSingle(iniBillId, "ocpos_saleorder");
            // A missing original order leaves both output lists untouched.
            if (iniSaleOrder == null) {

                return;
            }
            DynamicObjectCollection saleOrderFinEntry = iniSaleOrder.getDynamicObjectCollection("finentity");
            // Pay ways are used in row order: each takes stmamount minus refundamount, capped at
            // what is left. E.g. 100 over rows with 60 and 80 left gives 60, then 40.
            for (DynamicObject finEntry : saleOrderFinEntry) {
                DynamicObject payway = finEntry.getDynamicObject("setllementid");
                BigDecimal stmamount = finEntry.getBigDecimal("stmamount");
                BigDecimal refundamount = finEntry.getBigDecimal("refundamount");
                BigDecimal stillAmount = stmamount.subtract(refundamount);
                if (stillAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    // 已经全部退货
                    continue;
                } else if (stillAmount.compareTo(mustRefundAmt) >= 0) {
                    refundAmt = mustRefundAmt;
                } else {
                    refundAmt = stillAmount;
                }
                // Non-electronic pay ways add a deposit row to returnPayList with the negated
                // amount, and the same row to noElectricPayRecords.
                if (PaymentModeEnum.getNoElectricPayList()
                    .contains(CommonUtil.formatObejctToLong(payway.getPkValue()))) {
                    DynamicObject nonElectricReturnPayRow = returnPayList.addNew();
                    nonElectricReturnPayRow.set("returnpayway", payway);
                    nonElectricReturnPayRow.set("returntime", finEntry.get("paytime"));
                    nonElectricReturnPayRow.set("returncurrency", finEntry.getDynamicObject("settlecurrid"));
                    nonElectricReturnPayRow.set("hasreturnamount", refundAmt.multiply(new BigDecimal("-1")));
                    nonElectricReturnPayRow.set("isdeposit", true);
                    noElectricPayRecords.add(nonElectricReturnPayRow);
                } else {
                    // Electronic pay ways become maps with the original order number and pay time,
                    // for a later provider refund.
                    Map<String, Object> electricPayMap = new HashMap<String, Object>();
                    electricPayMap.put("setllementid", payway);
                    electricPayMap.put("settleamount", refundAmt);
                    electricPayMap.put("stmamount", refundAmt);
                    electricPayMap.put("orderno", finEntry.getString("orderno"));
                    electricPayMap.put("paytime", finEntry.getDate("paytime"));
                    electricPayMap.put("settlecurrid", finEntry.getDynamicObject("settlecurrid"));
                    electricPayMap.put("isdeposit", true);

                    electricPayMapList.add(electricPayMap);
                }
                mustRefundAmt = mustRefundAmt.subtract(refundAmt);
                // Stops once the whole amount is placed; rows already fully refunded were skipped.
                if (mustRefundAmt.compareTo(BigDecimal.ZERO) <= 0) {
                    return;

                }
            }

        }

    }

    /**
     * 初始数据
     *
     * @param model
     */
    public static void initData(IDataModel model) {

        // Resets a new sale order form for the current user's branch; salebranchid must already be
        // set on the model.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject branch = (DynamicObject) model.getValue("salebranchid");
        long branchId = DynamicObjectUtils.getPkValue(branch);
        // Org comes from the branch's saleorg.
        long orgId = DynamicObjectUtil.getPkValue(branch, "saleorg");

        // 库存组织
        model.setItemValueByID("bizorgid", orgId);
        model.setValue("terminaltype", "R");
        // 客户
        Object customer = SystemParamUtil.getDefaultCustomer(orgId, branchId);
        model.setValue("customerid", customer);

        // 销售员 操作员 开票员
        model.setItemValueByID("saler", 0L);
        // Salesman is cleared just above; creator and cashier are the current user.
        model.setItemValueByID("creator", userId);
        model.setItemValueByID("cashier", userId);
        // 币别字段信息赋值
        CurrencyHelper.getCurrency(Long.valueOf(orgId));
        Map<String, Object> currencyMap = CurrencyHelper.initCurrency(branch, orgId);
        model.setItemValueByID("currencyid", currencyMap.get("currencyid"));
        model.setItemValueByID("locurrencyid", currencyMap.get("locurrencyid"));
        model.setItemValueByID("exratetable", currencyMap.get("exratetable")); // 汇率表
        model.setValue("financeexchangerate", currencyMap.get("financeexchangerate"));

        // 默认赋值
        model.setItemValueByID("member", 0L);

        // Customer details and source numbers are cleared for a fresh bill, and the goods rows are
        // replaced by one empty row.
        model.setValue("customername", "");
        model.setValue("customerphone", "");
        model.setValue("customeraddress", "");
        model.setValue("sourcebillno", "");
        model.setValue("initialbillno", "");
        // 删除商品分录已有数据
        model.deleteEntryData("goodsentryentity");
        // 新增商品分录
        model.createNewEntryRow("goodsentryentity");
    }

    /**
     * 按门店过滤礼券
     */
    public static List<DynamicObject> getTicketInfosByBranch(DynamicObject[] ticketInfos, long branchId) {
        // Keeps the tickets usable at a branch; a branch id of 0 or less keeps them all.
        List<DynamicObject> list = new ArrayList<>(ticketInfos.length);
        if (branchId > 0) {
            for (DynamicObject ticketInfo : ticketInfos) {
                DynamicObject ticketType = DynamicObjectUtil.getDynamicObject(ticketInfo, "tickettypeid");
                String ctrlMethod = DynamicObjectUtil.getString(ticketType, "controlmethod");
                long saleBranchId = DynamicObjectUtil.getPkValue(ticketInfo, "publishbranchid");
                DynamicObjectCollection branchs = DynamicObjectUtil.getDynamicObjectCollection(ticketType, "treeentryentity");

                // Only ticket types marked isoutlinestore are considered; control method "0"
                // allows any branch, "1" only the publishing branch, "2" the branches listed on
                // the type.
                boolean applyAll = StringUtils.equals(ctrlMethod, "0");
                boolean isOutLineStore = DynamicObjectUtil.getBoolean(ticketType, "isoutlinestore");
                if (isOutLineStore) {
                    boolean applyPublishStore = StringUtils.equals(ctrlMethod, "1") && saleBranchId == branchId;
                    boolean applyStore = StringUtils.equals(ctrlMethod, "2")
                            && branchs.stream().anyMatch(x -> DynamicObjectUtil.getPkValue(x, "branch") == branchId);
                    if (applyAll || applyPublishStore || applyStore) {
                        list.add(ticketInfo);
                    }
                }
            }
        } else {
            list = Arrays.stream(ticketInfos).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 按商品过滤礼券
     */
    public static List<DynamicObject> getTicketInfoByGoods(List<DynamicObject> lstTicketInfos, List<Long> lstGoods) {
        // Keeps tickets whose type covers all goods or lists any of the given goods ids.
        List<DynamicObject> list = new ArrayList<>(lstTicketInfos.size());
        if (!CollectionUtils.isEmpty(lstGoods)) {
            for (DynamicObject ticketInfo : lstTicketInfos) {
                DynamicObject ticketType = DynamicObjectUtil.getDynamicObject(ticketInfo, "tickettypeid");
                boolean isAllGoods = DynamicObjectUtil.getBoolean(ticketType, "isallgoods");
                DynamicObjectCollection goods = DynamicObjectUtil.getDynamicObjectCollection(ticketType, "tictgoodsentry");
                if (isAllGoods || goods.stream().anyMatch(x -> lstGoods.contains(DynamicObjectUtil.getPkValue(x, "goods")))) {
                    list.add(ticketInfo);
                }
            }
        } else {
            // With no goods ids the input list itself is returned.
            list = lstTicketInfos;
        }
        return list;
    }

    /**
     * 根据礼券使用方式获取单据抵扣总金额
     * 
     * @param saleOrder
     * @param doTicketType
     * @param usageMode
     * @return
     */
    public static BigDecimal calcGoodsAmount(DynamicObject saleOrder, DynamicObject doTicketType, String usageMode) {
        // Deduction base for a ticket type on an order: goods rows whose item matches the type's
        // goods, classes or brands.
        BigDecimal sumAmount = BigDecimal.ZERO;
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtil.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        DynamicObjectCollection docTictGoods = DynamicObjectUtil.getDynamicObjectCollection(doTicketType, "tictgoodsentry");
        // Without goods rows or ticket goods entries the result is zero.
        if (!ObjectUtils.isEmpty(docGoodsEntry) && !ObjectUtils.isEmpty(docTictGoods)) {
            // 商品分类id
            List<Long> lstGoodsClassifyId = new ArrayList<>();
            // <!--商品分类-->，如果有，使用商品的<!--商品分类-->匹配，没有为空
            docTictGoods.stream()
                .filter(p -> DynamicObjectUtil.getPkValue(p.getDynamicObject("goodsclassify")) > 0L)
                .forEach(p -> lstGoodsClassifyId.add(DynamicObjectUtil.getPkValue(p.getDynamicObject("goodsclassify"))));
            // 品牌
            List<Long> lstBrandId = new ArrayList<>();
            // <!--品牌-->，如果有，使用商品的<!--品牌-->匹配，没有为空
            docTictGoods.stream().filter(p -> DynamicObjectUtil.getPkValue(p.getDynamicObject("brand")) > 0L).forEach(p -> lstBrandId.add(DynamicObjectUtil.getPkValue(p.getDynamicObject("brand"))));
            // 商品
            List<Long> lstGoodsId = new ArrayList<>();
            // <!--指定商品--> 如果有，使用商品<!--商品-->匹配
            docTictGoods.stream().filter(p -> DynamicObjectUtil.getPkValue(p.getDynamicObject("goods")) > 0L).forEach(p -> lstGoodsId.add(DynamicObjectUtil.getPkValue(p.getDynamicObject("goods"))));
            // One item query combines the listed goods, class and brand ids with enable and status
            // conditions, in the order chained here.
            QFilter filter = F7Utils.getEnableStatus();
            filter.and("id", "in", lstGoodsId);
            if (!ObjectUtils.isEmpty(lstGoodsClassifyId)) {
                filter.or("itemclassentity.goodsclasssid", "in", lstGoodsClassifyId);
            }
            if (!ObjectUtils.isEmpty(lstBrandId)) {
                filter.or("itembrands", "in", lstBrandId);
            }
            filter.and("enable", "=", "1");
            filter.and("status", "=", "C");
            String selectFields = ORMUtil.appendFieldsToStr(new String[] {"id"});
            DynamicObjectCollection itemData = QueryServiceHelper.query("ocdbd_iteminfo", selectFields, filter.toArray());
            for (DynamicObject doGoodsEntry : docGoodsEntry) {
                // 开单商品表体商品
                DynamicObject doGoods = DynamicObjectUtil.getDynamicObject(doGoodsEntry, "goodsid");
                if (doGoods != null
                    && itemData.stream().anyMatch(p -> p.getLong("id") == DynamicObjectUtil.getPkValue(doGoods))) {
                    // Usage mode "1" sums balamount of all matching rows; mode "2" returns the
                    // discount price of the first match; any other mode leaves zero.
                    if (StringUtils.equals("1", usageMode)) {
                        // - 抵扣金,累加匹配上商品的<!--分摊金额-->（balamount）
                        BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
                        sumAmount = sumAmount.add(balAmount);
                    } else if (StringUtils.equals("2", usageMode)) {
                        // - 抵用金 取匹配上商品的<!--成交价--> (discountprice)
                        BigDecimal balPrice = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "discountprice");
                        sumAmount = sumAmount.add(balPrice);
                        return sumAmount;
                    }
                }
            }
        }
        return sumAmount;
    }

    /**
     * 礼券核销
     */
    private static JSONObject ticketPay(DynamicObject saleOrder, String[] lstTicketNo, String billFormId) {

        // Consumes the given ticket numbers for this order through
        // TicketInfoService.ticketInfoPay; callers read the reply's success and message.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("billsource", "ocgcm_ticketpay");
        jsonObject.put("numbers", lstTicketNo);
        jsonObject.put("consumeoperatorid", RequestContext.get().getCurrUserId());
        jsonObject.put("consumetime", TimeServiceHelper.now());
        jsonObject.put("consumeorgid",
                DynamicObjectUtil.getPkValue(DynamicObjectUtil.getDynamicObject(saleOrder, "bizorgid")));
        jsonObject.put("consumebranchid",
                DynamicObjectUtil.getPkValue(DynamicObjectUtil.getDynamicObject(saleOrder, "salebranchid")));
        jsonObject.put("consumebillno", DynamicObjectUtil.getString(saleOrder, "billno"));
        jsonObject.put("consumebillid", DynamicObjectUtil.getPkValue(saleOrder));
        jsonObject.put("entityname", billFormId);
        // option and opertype are sent as fixed strings here; ticketInfoPay further down sends the
        // same values as integers.
        jsonObject.put("option", "1");
        jsonObject.put("opertype", "2");
        JSONObject jsonResult = CommonUtils.doService("occ", "ocgcm", "TicketInfoService", "ticketInfoPay",
                jsonObject);
        return jsonResult;
    }
    
    /**
     * Red-reverses the given ticket numbers for this return; an empty list reports success without
     * calling the service.
     */
    private static JSONObject ticketRefund(DynamicObject saleOrder, List<String> lstTicketNo) {

        JSONObject jsonResult = new JSONObject();
        if (!CollectionUtils.isEmpty(lstTicketNo)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("billsource", "ocgcm_ticketrefund");
            jsonObject.put("numbers", lstTicketNo.toArray());
            jsonObject.put("sourcebillid", DynamicObjectUtils.getPkValue(saleOrder));
            jsonObject.put("sourcebillno", DynamicObjectUtils.getString(saleOrder, "billno"));
            jsonObject.put("branchid", DynamicObjectUtils.getPkValue(saleOrder, "salebranchid"));
            jsonObject.put("orgid", DynamicObjectUtils.getPkValue(saleOrder, "bizorgid"));
            jsonObject.put("operatorid", RequestContext.get().getCurrUserId());
            jsonResult = CommonUtils.doService("occ", "ocgcm", "TicketInfoService", "ticketInfoRefund",
                jsonObject);    
        } else {
            jsonResult.put("success", Boolean.TRUE);
            jsonResult.put("message", "");
        }
        
        return jsonResult;
    }

    
    /**
     * 信用账户核销
     * 
     * @param saleOrderId 
     * @param pay 
     * @return
     */
    private static JSONObject doCreditPay(Long saleOrderId, DynamicObject pay) {

        // Deducts the pay row's showamount from its credit account for this order and reports
        // success, message and the credit flow id.
        JSONObject jsonResult = new JSONObject();
        boolean isSuccess = true;
        String message = "";

        BigDecimal showAmount = DynamicObjectUtils.getBigDecimal(pay, "showamount");
        long creditAccountId = DynamicObjectUtils.getLong(pay, "creditaccountid");

        // 更新客户信用账户信息
        Map<String, Object> mResult = CreditMangageHelper.updateCreditActByCreditPay(creditAccountId, showAmount, saleOrderId);

        // The service's creditActionFlowid is passed on under the key creditactionflowid, which
        // setEachPaymentRecord reads.
        if (!CommonUtil.formatObjectToBoolean(mResult.get("success"))) {
            // 返回失败信息
            isSuccess = false;
            message = "信用账户更新失败。";
        } else {
            jsonResult.put("creditactionflowid", mResult.get("creditActionFlowid"));
        }
        jsonResult.put("success", isSuccess);
        jsonResult.put("message", message);

        return jsonResult;
    }

    /**
     * 按应收明细进行信用结算
     * 
     * @param saleOrder
     * @return
     */
    private static JSONObject doCreditReceipt(DynamicObject saleOrder) {

        // Settles each receivable row against its credit account; the first row with no account or
        // a failed update stops the loop with a message naming that row's seq.
        JSONObject jsonObject = new JSONObject();
        boolean isSuccess = true;
        String message = "";

        // 应收明细
        DynamicObjectCollection docArEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "arentryentity");
        // No receivable rows counts as success.
        if (!ObjectUtils.isEmpty(docArEntry)) {
            // POS开单单据ID
            long billId = 0L;
            // 信用账户
            long creditAccountId = 0L;
            // 本次结算金额
            BigDecimal thisArSettleAmount = BigDecimal.ZERO;

            billId = DynamicObjectUtils.getPkValue(saleOrder);
            for (DynamicObject doItem : docArEntry) {

                // 信用账户首先检查是否存在
                creditAccountId = DynamicObjectUtils.getLong(doItem, "creditaccountid");
                if (creditAccountId == 0L) {
                    isSuccess = false;
                    message = String.format("应收明细第%s行,信用账户为空。", DynamicObjectUtils.getString(doItem, "seq"));
                    break;
                }

                long arSrcBillId = DynamicObjectUtils.getLong(doItem, "arsrcbillid");
                thisArSettleAmount = DynamicObjectUtils.getBigDecimal(doItem, "thisarsettleamount");

                // 更新账户信息
                Map<String, Object> mResult = CreditMangageHelper.updateCreditActByReCreditPay(creditAccountId, thisArSettleAmount.negate(), arSrcBillId,
                    CreditFlowTypeEnum.CREDIT_RETAIL_COLLECTION.getValue());

                // The credit account gets the negated settlement amount for the row's source bill;
                // on success the receivable's used credit is updated by the same amount, not
                // negated.
                if (!CommonUtil.formatObjectToBoolean(mResult.get("success"))) {
                    isSuccess = false;
                    message = String.format("应收明细第%s行,信用账户更新失败。", DynamicObjectUtils.getString(doItem, "seq"));
                    break;
                } else {
                    // 更新应收的已用信用额度
                    PaymentFlowHelper.updateRecCreditAmount(creditAccountId, arSrcBillId, thisArSettleAmount);
                }
            }
        }

        jsonObject.put("success", isSuccess);
        jsonObject.put("message", message);

        return jsonObject;
    }

    /**
     * 退货
     * 
     * @param billId
     * @param creditAccountId
     * @param settleAmount
     * @return
     */
    private static boolean doCreditReturnPay(long billId, long creditAccountId, BigDecimal settleAmount) {
        // An account id of 0 or less does nothing; a failed update throws, so the method only ever
        // returns true.
        if (creditAccountId > 0) {
            Map<String, Object> mResult = CreditMangageHelper.updateCreditActByReCreditPay(creditAccountId, settleAmount, billId,
                    CreditFlowTypeEnum.CREDIT_RETAIL_REJECT.getValue());
            if (!CommonUtil.formatObjectToBoolean(mResult.get("success"))) {
                throw new KDBizException("信用账户更新失败。");
            }
        }
        return true;
    }

    /**
     * 赠送礼券
     * 
     * @param saleOrder POS零售单主表
     * @param sendList 赠送礼券列表
     * @param initSaleOrder 源POS零售单
     */
    private static boolean sendTicket(String entityId, DynamicObject saleOrder, List<DynamicObject> sendList, DynamicObject initSaleOrder) {

        // Gifts the manual tickets in sendList in one service call and marks them executed on this
        // order and the original; false for an empty list, missing send rows or a failed call.
        boolean notConfirm = DynamicObjectUtils.getBoolean(saleOrder, "notconfirm");
        boolean result;
        if (sendList != null && sendList.size() > 0) {
            int index = 0;

            String billNo = DynamicObjectUtils.getString(saleOrder, "billno");
            // 运营组织
            long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
            // 门店
            long channelId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");

            // 修改人
            long modifierId = DynamicObjectUtils.getPkValue(saleOrder, "modifier");
            // 基础单据类型
            long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
            // POS零售单ID
            long posSaleOrderId = DynamicObjectUtils.getPkValue(saleOrder);
            // 礼券赠送分录
            DynamicObjectCollection docTicketEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "ticketsendentity");
            // 非空校验
            if (CollectionUtils.isEmpty(docTicketEntry)) {
                return false;
            }
            Map<String, HashMap<String, Object>> tickets = new HashMap<>(0);
            // Rows already executed are left out, so tickets are not given twice; the rest are
            // keyed tickets1, tickets2 and so on.
            for (DynamicObject doSendData : sendList) {
                boolean bIsExecute = DynamicObjectUtils.getBoolean(doSendData, "tisexecute");
                // 已执行的跳过，避免重复赠送礼券
                if (bIsExecute) {
                    continue;
                }

                index++;
                // 会员ID
                long memberId = DynamicObjectUtils.getPkValue(doSendData, "emember");
                HashMap<String, Object> ticketInfo = new HashMap<>(0);
                ticketInfo.put("tickettypeid", DynamicObjectUtils.getPkValue(doSendData, "tickettype"));
                ticketInfo.put("bizorgid", orgId);
                ticketInfo.put("qty", DynamicObjectUtils.getInt(doSendData, "qty"));
                ticketInfo.put("vipid", memberId);
                ticketInfo.put("realsaleamount", BigDecimal.ZERO);
                ticketInfo.put("gifterid", modifierId);
                ticketInfo.put("giftorgid", orgId);
                ticketInfo.put("giftbranchid", channelId);
                ticketInfo.put("giftbillno", billNo);
                ticketInfo.put("giftbillid", posSaleOrderId);
                ticketInfo.put("ticketstatus", TicketStatusEnum.SEND.getName());
                ticketInfo.put("comment", "零售开单手工赠送礼券");
                tickets.put("tickets" + index, ticketInfo);
            }

            // 礼券赠送
            JSONObject jsonResult = CommonUtils.doService("occ", "ocgcm", "TicketInfoService", "gift", tickets);
            result = CommonUtil.formatObjectToBoolean(jsonResult.get("success"));
            // On success every row in sendList is looked up among this order's send rows and
            // marked.
            if (result) {
                // 写后赠送成功
                for (DynamicObject doSendData : sendList) {
                    String seqKey = "seq";
                    int seq = DynamicObjectUtils.getInt(doSendData, "seq");
                    // 过号追缴且未标记不确认时，按源单礼券序号匹配分录
                    if (billTypeId == BillTypeEnum.CVTSALE.getId() && !notConfirm) {
                        // On a CVTSALE bill that needs confirming, sendList holds the source
                        // bill's rows, so they are matched by initicketseq instead of seq.
                        seqKey = "initicketseq";
                    }

                    String finalSeqKey = seqKey;
                    DynamicObject doTicketEntry = docTicketEntry.stream().filter(x -> DynamicObjectUtils.getInt(x, finalSeqKey) == seq).findFirst().orElse(null);
                    // Only the ocpos_saleorder entity marks rows, and writeBackExeBillId copies
                    // the flag and executing bill id to the original's row with the same seq.
                    if (doTicketEntry != null && StringUtils.equals(entityId, "ocpos_saleorder")) {
                        doTicketEntry.set("tisexecute", Boolean.TRUE);
                        doTicketEntry.set("ticketexebillid", posSaleOrderId);

                        Map<String, Object> mapValue = new HashMap<>(0);
                        mapValue.put("tisexecute", Boolean.TRUE);
                        mapValue.put("ticketexebillid", posSaleOrderId);

                        writeBackExeBillId(initSaleOrder, doTicketEntry, "ticketsendentity", mapValue, false);
                    }
                }

            } else {
                // A failure message is only logged.
                String message = jsonResult.get("message").toString();
                if (!StringUtils.isEmpty(message)) {
                    logger.info("零售开单赠送礼券,单号：" + billNo + "赠送失败，失败原因：" + message);
                }
            }

        } else {
            result = false;
        }

        return result;
    }

    /**
     * 赠送积分
     * 
     * @param saleOrder 销售单主表
     * @param sendList 赠送积分列表
     * @param initSaleOrder 源POS零售单
     */
    private static boolean sendPoint(String entityId, DynamicObject saleOrder, List<DynamicObject> sendList, DynamicObject initSaleOrder) {

        // Grants the manual points in sendList, one PointRightsService call per row not yet
        // executed; true only when no call failed.
        boolean notConfirm = DynamicObjectUtils.getBoolean(saleOrder, "notconfirm");
        boolean result;
        if (sendList != null && sendList.size() > 0) {            
            JSONObject jsonObject = new JSONObject();

            // 零售开单表头内码，作为赠送积分接口的源单ID
            long saleOrderId = DynamicObjectUtils.getPkValue(saleOrder);
            // 单据编号，作为赠送积分接口的源单编码
            String billNo = DynamicObjectUtils.getString(saleOrder, "billno");
            // 业务组织 作为积分赠送接口的业务组织ID
            long lOrgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
            // 销售门店,作为积分赠送接口的渠道ID
            long channelId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
            // 基础单据类型
            long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
            
            // 进件金额==应收合计
            BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "receivableamount");
            // 币别
            long currencyId = DynamicObjectUtils.getPkValue(saleOrder, "currencyid");
            // 积分赠送异常次数
            int errCnt = 0;
            
            DynamicObjectCollection docIntegralEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "sendintegralentity");

            // An order without point send rows reports false.
            if (CollectionUtils.isEmpty(docIntegralEntry)) {
                return false;
            }

            for (DynamicObject doSendIntegralEntry : sendList) {                
                // 是否实际执行积分，已执行的跳过，避免重复赠送
                boolean bIsExecute = DynamicObjectUtils.getBoolean(doSendIntegralEntry, "insisexecute");
                if (bIsExecute) {
                    continue;
                }

                // Each call gets a new request id.
                jsonObject.put("requestUuid", UUID.randomUUID().toString());
                // 会员id
                jsonObject.put("memberId", DynamicObjectUtils.getPkValue(doSendIntegralEntry, "insmember"));
                // 交易时间
                jsonObject.put("transactionTime", DateUtil.getDateFormat(TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss"));
                // 积分业务类型ID(固定内码)
                jsonObject.put("pointBizTypeId", 1052237644077201408L);
                // 积分Map(积分类型,积分值)
                Map<Long, Integer> pointMap = new HashMap<>(2);
                pointMap.put(DynamicObjectUtils.getPkValue(doSendIntegralEntry, "insmempointtype"), DynamicObjectUtils.getInt(doSendIntegralEntry, "insintegral"));
                jsonObject.put("pointMap", pointMap);
                // 组织ID
                jsonObject.put("orgId", lOrgId);
                // 渠道ID
                jsonObject.put("channelId", channelId);
                // 源单ID
                jsonObject.put("srcBillId", saleOrderId);
                // 源单编号
                jsonObject.put("srcNo", billNo);
                // 源单单据标识
                jsonObject.put("srcBillEntityId", "ocpos_saleorder");
                // 进件金额
                jsonObject.put("transactionAmount", receivableAmount);
                // 进件币别ID
                jsonObject.put("transCurrencyId", currencyId);
                // 变动说明
                jsonObject.put("comment", "零售开单赠送积分");

                JSONObject jsonResult = CommonUtils.doService("occ", "ocric", "PointRightsService", "increaseAvailablePoint", jsonObject);
                boolean result1 = CommonUtil.formatObjectToBoolean(jsonResult.get("success"));
                // A failed row is logged, counted and left unmarked; the loop goes on.
                if (!result1) {
                    String message = jsonResult.get("message").toString();
                    if (!StringUtils.isEmpty(message)) {
                        logger.info("零售开单赠送积分,单号：" + billNo + "赠送失败，失败原因：" + message);
                    }
                    errCnt++;
                    continue;
                }
            
                String seqKey = "seq";
                int seq = DynamicObjectUtils.getInt(doSendIntegralEntry, "seq");
                // 过号追缴且未标记不确认时，按源单积分序号匹配分录
                if (billTypeId == BillTypeEnum.CVTSALE.getId() && !notConfirm) {
                    // On a CVTSALE bill that needs confirming, rows are matched by inipointseq.
                    seqKey = "inipointseq";
                }

                String finalSeqKey = seqKey;
                DynamicObject doIntegralEntry = docIntegralEntry.stream().filter(x -> DynamicObjectUtils.getInt(x, finalSeqKey) == seq).findFirst().orElse(null);
                // Only ocpos_saleorder rows are marked, and the flag and executing bill id are
                // copied to the original.
                if (doIntegralEntry != null && StringUtils.equals(entityId, "ocpos_saleorder")) {
                    doIntegralEntry.set("insisexecute", Boolean.TRUE);
                    doIntegralEntry.set("pointexebillid", saleOrderId);
                    Map<String, Object> mapValue = new HashMap<>(0);
                    mapValue.put("insisexecute", Boolean.TRUE);
                    mapValue.put("pointexebillid", saleOrderId);

                    writeBackExeBillId(initSaleOrder, doIntegralEntry, "sendintegralentity", mapValue, false);
                }
            }
            // An empty list returns false, but a list of already-executed rows returns true when
            // the order has point rows.
            result = errCnt == 0;
        } else {
            result = false;
        }
        return result;
    }

	/**
	 * 写回优惠金额
	 */
	private static void writeBackDiscountAmount(DynamicObject iniSaleOrder,boolean isReturn ){

		// Without an original order nothing is shared.
		if (iniSaleOrder==null){
			return;
		}
		// For sending, the original's ticket and point shares are recomputed first; for returns
		// the current adret fields are used as they are.
		if (!isReturn){
			// 分摊小票赠送金额
			shareTicketSendAmount(iniSaleOrder);
			// 分摊积分赠送金额
			sharePointSendAmount(iniSaleOrder);
		}
		long iniSaleOrderId = DynamicObjectUtils.getPkValue(iniSaleOrder);
		DynamicObjectType saleOrderType = (DynamicObjectType) ORM.create().getDataEntityType("ocpos_saleorder");
		// All sale orders whose initialbillid is the original are loaded; only their CVTSALE bills
		// take a share.
		QFilter qFilter = new QFilter("initialbillid","=",iniSaleOrderId);
		DynamicObjectCollection docBill = QueryServiceHelper.query("ocpos_saleorder", "Id", qFilter.toArray());
		if (CollectionUtils.isEmpty(docBill)){
			return;
		}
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
					// inisrcseq 0 marks a first carry-over, whose source row is found by srcseq
					// instead.
					int iniSrcSeq = DynamicObjectUtils.getInt(doGoodsEntry, "inisrcseq");
					if (iniSrcSeq==0) {// 是否首次转销售 0 首次转销售
						iniSrcSeq =  DynamicObjectUtils.getInt(doGoodsEntry, "srcseq");
					}
					int finalSeq = iniSrcSeq;

					DynamicObject iniGoodsEntry = iniGoodsEntryCollection.stream().filter(x -> DynamicObjectUtils.getInt(x, "seq") == finalSeq).findFirst().orElse(null);
					if (iniGoodsEntry==null){
						continue;
					}
					BigDecimal iniSaleQty = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "saleqty");
					BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "saleqty");
					// 原单优惠券和积分优惠金额
					BigDecimal iniCouponDiscount = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "coupondiscount");
					BigDecimal iniIntegralDistAmount = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "integraldistamount");
					// For returns the returned amounts (the adret fields) are shared instead of
					// the discounts.
					if (isReturn){
						iniCouponDiscount  = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "adretcoupondiscamount");
						iniIntegralDistAmount = DynamicObjectUtils.getBigDecimal(iniGoodsEntry, "adretintegraldistamount");
					}
					BigDecimal singleSumShareDiscount = BigDecimal.ZERO;// 用于存单行分摊累计
					// 对比原单数量和现在数量判断是否全量转销,全量转销那么就直接将原单优惠金额赋值过来
					if (iniSaleQty.compareTo(saleQty)==0) {
						// A row carried over with the full original quantity copies the amounts as
						// they are.
						if (!isReturn){
							doGoodsEntry.set("coupondiscount",iniCouponDiscount);
							doGoodsEntry.set("integraldistamount",iniIntegralDistAmount);
						}else{
							doGoodsEntry.set("adretcoupondiscamount",iniCouponDiscount);
							doGoodsEntry.set("adretintegraldistamount",iniIntegralDistAmount);
						}
						singleSumShareDiscount = iniCouponDiscount.add(iniIntegralDistAmount);
					}else {
						BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "srcmustretqty");
						// 优惠券金额分摊
						if (iniCouponDiscount.compareTo(BigDecimal.ZERO)>0){// 如果首次转销售优惠券金额大于0进行分摊
							// Partial: a unit amount rounded to 2 places times the quantity, or,
							// when the quantity equals srcmustretqty, the total minus the other
							// units. E.g. 10.00 over 3 units is 3.33 per unit; 1 unit takes 3.33,
							// or 10 - 2 × 3.33 = 3.34.
							BigDecimal singleCouponDiscount = iniCouponDiscount.divide(iniSaleQty,2,RoundingMode.HALF_UP);
							BigDecimal couponDiscount;
							// 如果与必退数量相等,那么就会有一点误差
							if (saleQty.compareTo(mustRetQty)==0){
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
							singleSumShareDiscount = singleSumShareDiscount.add(couponDiscount);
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
							singleSumShareDiscount = singleSumShareDiscount.add(integralDistAmount);
						}
					}
					// 不管是哪种情况都需要将分摊的累计写回
					BigDecimal sumShareDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
					// Whatever was shared is added to the row's sumsharediscount.
					doGoodsEntry.set("sumsharediscount",sumShareDiscount.add(singleSumShareDiscount));
				}
			}
		}

		// 下面代码对改单对优惠的处理
		DynamicObjectCollection querySaleChange = querySaleChangeBill(iniSaleOrderId);
		// With no change bills the loaded bills are saved and the method ends.
		if (CollectionUtils.isEmpty(querySaleChange)){
			SaveServiceHelper.update(saleOrderArray);
			return;
		}
		// 保存所有需要更新的单据
		List<DynamicObject> lstSaleOrder = new ArrayList<>(0);
		lstSaleOrder.addAll(Arrays.asList(saleOrderArray));
		// The original joins the list, so change bills hanging off it are found as well.
		lstSaleOrder.add(iniSaleOrder);

		for (DynamicObject saleOrder:lstSaleOrder) {
			long id = DynamicObjectUtils.getPkValue(saleOrder);
			long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
			// Only carried-over bills and the original are starting points for the recursive
			// split.
			if (billTypeId != BillTypeEnum.CVTSALE.getId() && id != iniSaleOrderId){
				continue;
			}
			queryRelationBill(saleOrder,lstSaleOrder,querySaleChange,isReturn);
		}
		// One update saves the original and all loaded bills touched above.
		SaveServiceHelper.update(lstSaleOrder.toArray(new DynamicObject[0]));
	}

	/**
	 * 查询改单
	 */
	private static DynamicObjectCollection querySaleChangeBill(long iniSaleOrderId) {
		// Change bills of the same original whose change item type is not "2" and whose rows are
		// sale rows (saleoption "1"); the result has one flat record per matching goods row.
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
		// Moves coupon and point discounts from each goods row of this bill to the rows created
		// from it by change bills, then recurses into the bills that received a share.
		DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
		if (CollectionUtils.isEmpty(docGoodsEntry)){
			return;
		}
		for (DynamicObject doGoodsEntry:docGoodsEntry) {
			// 获取原单单据行id跟改单关联
			long entryId = DynamicObjectUtils.getPkValue(doGoodsEntry);
			// Change rows whose source entry is this goods row.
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
				if (isReturn){
					srcCouponDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "adretcoupondiscamount");
					srcIntegralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "adretintegraldistamount");
				}
				// Per-unit amounts rounded to 2 places, used for partial quantities.
				BigDecimal singleCouponDiscount = srcCouponDiscount.divide(srcSaleQty,2,RoundingMode.HALF_UP);
				BigDecimal singleIntegralDistAmount = srcIntegralDistAmount.divide(srcSaleQty,2,RoundingMode.HALF_UP);
				BigDecimal singleSumShareDiscount;
				// Every bill in the list is searched for a receiving row, and after sharing the
				// method recurses into that bill.
				for (DynamicObject saleOrderChange:lstSaleOrder) {
					DynamicObjectCollection changeGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrderChange, "goodsentryentity");
					if (CollectionUtils.isEmpty(changeGoodsEntry)){
						continue;
					}
					// The receiving row is the one whose srcbillentryid is the change row's id.
					DynamicObject singleChangeGoodsEntry = changeGoodsEntry.stream().filter(x -> DynamicObjectUtils.getLong(x, "srcbillentryid")==changeEntryID).findFirst().orElse(null);
					if (singleChangeGoodsEntry==null){
						continue;
					}
					BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(singleChangeGoodsEntry, "saleqty");
					// 优惠券分摊
					if (srcCouponDiscount.compareTo(BigDecimal.ZERO)>0){
						BigDecimal couponDiscount;
						// Equal quantities move the whole amount: outside returns the child gets
						// the coupon discount and the parent a negated adretcoupondiscamount; for
						// returns the child gets the negated adret amount.
						if (saleQty.compareTo(srcSaleQty)==0){ // 两单数量相等时
							BigDecimal adRetCouponDiscAmount = BigDecimal.ZERO.subtract(srcCouponDiscount);
							if (!isReturn){// 判断是否是退货新单 false不是 true是退货新单
								singleChangeGoodsEntry.set("coupondiscount",srcCouponDiscount);
								doGoodsEntry.set("adretcoupondiscamount",adRetCouponDiscAmount);
							}else{
								singleChangeGoodsEntry.set("adretcoupondiscamount",adRetCouponDiscAmount);
							}
							singleSumShareDiscount = srcCouponDiscount;// 单行分摊累计
						}else{
							// Partial moves take the remainder when the change row's must-return
							// quantity equals the parent's quantity, else unit amount × quantity,
							// as in writeBackDiscountAmount.
							if (changeMustRetQty.compareTo(srcSaleQty)==0){
								couponDiscount = srcCouponDiscount.subtract(srcSaleQty.subtract(saleQty).multiply(singleCouponDiscount));
							}else{
								couponDiscount = singleCouponDiscount.multiply(saleQty);
							}
							if (!isReturn){
								BigDecimal bCouponDiscount = DynamicObjectUtils.getBigDecimal(singleChangeGoodsEntry, "coupondiscount");
								singleChangeGoodsEntry.set("coupondiscount",bCouponDiscount.add(couponDiscount));
								BigDecimal adRetCouponDiscAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "adretcoupondiscamount");
								doGoodsEntry.set("adretcoupondiscamount",adRetCouponDiscAmount.add(BigDecimal.ZERO.subtract(couponDiscount)));
							}else{
								BigDecimal adRetCouponDiscAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "adretcoupondiscamount");
								singleChangeGoodsEntry.set("adretcoupondiscamount",adRetCouponDiscAmount.add(BigDecimal.ZERO.subtract(couponDiscount)));
							}
							singleSumShareDiscount = couponDiscount;// 单行分摊累计
						}
						BigDecimal scSumShareDiscount = DynamicObjectUtils.getBigDecimal(singleChangeGoodsEntry, "sumsharediscount");
						// The receiving row's sumsharediscount adds its adretcoupondiscamount;
						// outside returns the parent's sumsharediscount drops by the moved amount.
						singleChangeGoodsEntry.set("sumsharediscount",scSumShareDiscount.add(DynamicObjectUtils.getBigDecimal(singleChangeGoodsEntry, "adretcoupondiscamount")));
						if (!isReturn){
							BigDecimal sumShareDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
							doGoodsEntry.set("sumsharediscount",sumShareDiscount.subtract(singleSumShareDiscount));
						}
					}
					// 积分金额分摊
					if (srcIntegralDistAmount.compareTo(BigDecimal.ZERO)>0){
						BigDecimal integralDistAmount;
						// Points follow the same equal, remainder or per-unit rules with the point
						// fields.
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
		// Copies the given field values from a send row of this order to the matching row of the
		// original; missing inputs do nothing.
		if (initSaleOrder==null||sendEntry==null||mapValue==null) {
			return;
		}
		DynamicObjectCollection docSendEntry;
		int seq = DynamicObjectUtils.getInt(sendEntry, "seq");
		// Manual send rows match the original's row in the same collection with the same seq.
		if (!isPromote){
			docSendEntry = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, entityKey);
			if (CollectionUtils.isEmpty(docSendEntry)){
				return;
			}
			DynamicObject doSendEntry = docSendEntry.stream().filter(x -> x.getInt("seq")==seq).findFirst().orElse(null);
			if (doSendEntry==null){
				return;
			}
			for (Map.Entry<String, Object> entry:mapValue.entrySet()) {
				doSendEntry.set(entry.getKey(),entry.getValue());
			}
		}else{
			// Promotion rows match on activity, point type, coupon type and exegoodsseq
			// (iniexegoodsseq when set), in every goods row of the original.
			long promotionId = DynamicObjectUtils.getLong(sendEntry, "promotionactid");
			long pointTypeId = DynamicObjectUtils.getPkValue(sendEntry, "pointtype");
			long couponTypeId = DynamicObjectUtils.getPkValue(sendEntry, "coupontype");
			String exeGoodsSeq = DynamicObjectUtils.getString(sendEntry, "exegoodsseq");
			String iniExeGoodsSeq = DynamicObjectUtils.getString(sendEntry, "iniexegoodsseq");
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
					continue;
				}
				final String finalExeGoodsSeq = exeGoodsSeq;
				DynamicObject iniPromoteEntry = iniPromoteCollection.stream().filter(x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId
								&& DynamicObjectUtils.getPkValue(x, "pointtype") == pointTypeId
								&& DynamicObjectUtils.getPkValue(x, "coupontype") == couponTypeId
								&& StringUtils.equals(DynamicObjectUtils.getString(x, "exegoodsseq"), finalExeGoodsSeq))
						.findFirst().orElse(null);
				if (iniPromoteEntry==null){
					continue;
				}
				for (Map.Entry<String, Object> entry:mapValue.entrySet()) {
					iniPromoteEntry.set(entry.getKey(),entry.getValue());
				}
			}
		}
	}

	//销售订单发送赠券、积分及促销赠送
	public static void doSendHandle(String entityId, DynamicObject saleOrder) {

		// Sends manual and promotion points and tickets for a finished sale order, then spreads
		// their value over the goods rows; only ocpos_saleorder is handled.
		if (!StringUtils.equals(entityId, "ocpos_saleorder")) {
			return;
		}

		try {
			long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
			long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
			long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");

			// This branch parameter decides how booked goods hold back gifts: "0" with CVTSALE
			// sends the source bill's gifts for goods now picked up, "1" sends everything on
			// retail, reserve, guide and group bills.
			String bookExeDiscTiming = SystemParamUtil.getBookExeDiscTiming(orgId, branchId);
			boolean notConfirm = DynamicObjectUtils.getBoolean(saleOrder, "notconfirm");

			List<DynamicObject> lstSendTicket = new ArrayList<>(0);
			List<DynamicObject> lstSendPoint = new ArrayList<>(0);
			List<DynamicObject> lstPromotionTicket = new ArrayList<>(0);
			List<DynamicObject> lstPromotionPoint = new ArrayList<>(0);
			// 转销单：按源单商品是否被预约提货，筛选要发送的赠券、积分、促销
			if (StringUtils.equals("0", bookExeDiscTiming)
					&& (BillTypeEnum.CVTSALE.getId() == billTypeId)) {
				// The source sale orders are loaded from the rows' entrysrcbillid.
				DynamicObjectCollection docGoodsEntry = saleOrder.getDynamicObjectCollection("goodsentryentity");
				List<Object> lstId = docGoodsEntry.stream().map(x -> x.getLong("entrysrcbillid"))
						.collect(Collectors.toList());
				// 获得源销售订单
				DynamicObjectType billDt = (DynamicObjectType) ORM.create().getDataEntityType("ocpos_saleorder");
				DynamicObject[] srcSaleOrderBills = BusinessDataServiceHelper.load(lstId.toArray(), billDt);
				if (!ObjectUtils.isEmpty(srcSaleOrderBills) && srcSaleOrderBills.length > 0) {
					for (DynamicObject doSrcBill : srcSaleOrderBills) {
						DynamicObjectCollection docSrcGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(
								doSrcBill, "goodsentryentity");
						// 赠券
						DynamicObjectCollection docSrcSendTicketEntry = DynamicObjectUtils.getDynamicObjectCollection(
								doSrcBill, "ticketsendentity");
						if (!CollectionUtils.isEmpty(docSrcSendTicketEntry)
								&& !CollectionUtils.isEmpty(docSrcGoodsEntry)) {
							for (DynamicObject doSrcSendTicketEntry : docSrcSendTicketEntry) {
								String goodsSeq = DynamicObjectUtils.getString(doSrcSendTicketEntry,
										"goodsseq");
								String ticketRetType = DynamicObjectUtils.getString(doSrcSendTicketEntry,
										"ticketrettype");
								// A source ticket row is sent only when it has no return type and
								// isSendCheck accepts its goods; point rows follow the same rule
								// below.
								if (StringUtils.isEmpty(ticketRetType)
										&& isSendCheck(goodsSeq, docSrcGoodsEntry, docGoodsEntry)) {
									lstSendTicket.add(doSrcSendTicketEntry);
								}
							}
						}
						// 积分
						DynamicObjectCollection docSendPointEntry = DynamicObjectUtils.getDynamicObjectCollection(
								doSrcBill, "sendintegralentity");
						if (!CollectionUtils.isEmpty(docSendPointEntry) && !CollectionUtils.isEmpty(docSrcGoodsEntry)) {
							for (DynamicObject doSendPointEntry : docSendPointEntry) {
								String goodsSeq = DynamicObjectUtils.getString(doSendPointEntry,
										"insgoodsseq");
								String pointRetType = DynamicObjectUtils.getString(doSendPointEntry,
										"pointrettype");
								if (StringUtils.isEmpty(pointRetType)
										&& isSendCheck(goodsSeq, docSrcGoodsEntry, docGoodsEntry)) {
									lstSendPoint.add(doSendPointEntry);
								}
							}
						}
						// 促销
						DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(
								doSrcBill, "promotionentity");
						if (!CollectionUtils.isEmpty(docPromoteEntry) && !CollectionUtils.isEmpty(docSrcGoodsEntry)) {
							for (DynamicObject doPromoteEntry : docPromoteEntry) {
								String goodsSeq = DynamicObjectUtils.getString(doPromoteEntry,
										"promotiongoodseq");
								String promoteId = DynamicObjectUtils.getString(doPromoteEntry,
										"promotionid");
								long promoteRuleId = DynamicObjectUtils.getLong(doPromoteEntry,
										"promoteruleid");
								// An executed promotion whose goods pass isSendCheck adds its
								// point and ticket rows from getPromoteSendList.
								if (DynamicObjectUtils.getBoolean(doPromoteEntry, "execute")
										&& isSendCheck(goodsSeq, docSrcGoodsEntry, docGoodsEntry)) {
									Map<String, List<DynamicObject>> lstMap = getPromoteSendList(goodsSeq,
											bookExeDiscTiming, promoteId, promoteRuleId, docSrcGoodsEntry,
											docPromoteEntry);
									List<DynamicObject> SendIntegralEntity = lstMap
											.get("sendintegralentity");
									if (!CollectionUtils.isEmpty(SendIntegralEntity)) {
										lstPromotionPoint.addAll(SendIntegralEntity);
									}
									List<DynamicObject> ticketSendEntity = lstMap
											.get("ticketsendentity");
									if (!CollectionUtils.isEmpty(ticketSendEntity)) {
										lstPromotionTicket.addAll(ticketSendEntity);
									}
								}
							}
						}
					}
				}
			} else if (StringUtils.equals("1", bookExeDiscTiming)
					&& (BillTypeEnum.RETAIL.getId() == billTypeId || BillTypeEnum.RESERVE.getId() == billTypeId
							|| BillTypeEnum.GUIDE.getId() == billTypeId || BillTypeEnum.GROUP.getId() == billTypeId)) {
				// 不考虑要赠送的商品是否被预约提货
				lstSendTicket = new ArrayList<>(saleOrder.getDynamicObjectCollection("ticketsendentity"));
				// Timing "1": all manual rows are sent whether goods are booked or not, and
				// promotion rows come from every goods row.
				lstSendPoint = new ArrayList<>(saleOrder.getDynamicObjectCollection("sendintegralentity"));
				// 促销赠积分和赠券按照商品一一判断
				doSendHandle(saleOrder, bookExeDiscTiming, lstPromotionPoint, lstPromotionTicket);
			} else if ((BillTypeEnum.RETAIL.getId() == billTypeId || BillTypeEnum.GUIDE.getId() == billTypeId
					|| BillTypeEnum.GROUP.getId() == billTypeId) || BillTypeEnum.CHANGE.getId() == billTypeId
					|| (notConfirm && BillTypeEnum.CVTSALE.getId() == billTypeId)) {

				// Otherwise retail, guide, group and change bills, and CVTSALE bills that need no
				// confirming, skip send rows tied to any booked goods row.
				DynamicObjectCollection ticketSendEntity = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
						"ticketsendentity");
				DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
						"goodsentryentity");
				// 收款赠券
				getNotContainsBookSendList(ticketSendEntity, docGoodsEntry, lstSendTicket, "goodsseq");
				DynamicObjectCollection pointSendEntity = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
						"sendintegralentity");
				// 收款积分
				getNotContainsBookSendList(pointSendEntity, docGoodsEntry, lstSendPoint, "insgoodsseq");
				List<DynamicObject> lstPromotionSendPoint = new ArrayList<>(0);
				List<DynamicObject> lstPromotionSendTicket = new ArrayList<>(0);
				doSendHandle(saleOrder, bookExeDiscTiming, lstPromotionSendPoint, lstPromotionSendTicket);
				// 促销赠积分

				getNotContainsBookSendList(lstPromotionSendPoint, docGoodsEntry, lstPromotionPoint, "exegoodsseq");
				// 促销赠券

				getNotContainsBookSendList(lstPromotionSendTicket, docGoodsEntry, lstPromotionTicket, "exegoodsseq");

			}
			DynamicObject initSaleOrder = null;
			// For non-exchange bills the original order is read from cache by initialbillid, to
			// receive the executed flags.
			String srcChangeItemType = DynamicObjectUtils.getString(saleOrder, "srcchangeitemtype");
			if (StringUtils.isEmpty(srcChangeItemType)) {// 非换货单，取源单
				long initSaleOrderId = DynamicObjectUtils.getLong(saleOrder, "initialbillid");
				if (initSaleOrderId > 0) {
					initSaleOrder = BusinessDataServiceHelper.loadSingleFromCache(initSaleOrderId, "ocpos_saleorder");
				}
			}
			if (notConfirm && BillTypeEnum.CVTSALE.getId() == billTypeId) {
				// A CVTSALE bill that needs no confirming acts as its own original.
				initSaleOrder = saleOrder;
			}

			// All three sends are tried; each returns whether it did anything.
			boolean isSendPont = sendPoint(entityId, saleOrder, lstSendPoint, initSaleOrder);
			boolean isSendTicket = sendTicket(entityId, saleOrder, lstSendTicket, initSaleOrder);
			boolean isSendPromote = doPromotionTicketAndPointSend(entityId, saleOrder, lstPromotionTicket,
					lstPromotionPoint, initSaleOrder);
			// 存在源单
			if (initSaleOrder != null) {
				// Any successful send reshares discounts on the original and its carried-over
				// bills; the original is updated either way.
				if (isSendPont || isSendTicket || isSendPromote) {
					// 回写源单折扣金额
					writeBackDiscountAmount(initSaleOrder, false);
				}
				SaveServiceHelper.update(initSaleOrder);
			} else {
				// 按照赠券积分金额占比计算折后金额
				shareTicketSendAmount(saleOrder);
				// 发积分处理
				sharePointSendAmount(saleOrder);
				// 是换货单，将赋值保存
				if (StringUtils.isNotEmpty(srcChangeItemType)) {
					// Without an original the order shares the amounts itself; only exchange bills
					// are saved here, other bills by the caller.
					SaveServiceHelper.update(saleOrder);
				}
			}

		} catch (Exception e) {
			// Errors are logged and swallowed, so the caller's flow goes on.
			logger.error("零售开单单号：" + DynamicObjectUtils.getString(saleOrder, "billno") + "赠券增积分异常" + e.getStackTrace());

		}

	}

	/**
	 * <h2>筛选出不含预约商品的赠送分录</h2>
	 */
	private static void getNotContainsBookSendList(List<DynamicObject> sendEntity,
			DynamicObjectCollection docGoodsEntry, List<DynamicObject> lstEntity, String goodsSeqKey) {

		// Adds to lstEntity each send row none of whose goods rows, by the comma-separated seq
		// field, is booked.
		if (CollectionUtils.isEmpty(sendEntity) || CollectionUtils.isEmpty(docGoodsEntry)) {
			return;
		}
		for (DynamicObject sendItem : sendEntity) {
			String goodsSeq = DynamicObjectUtils.getString(sendItem,
					goodsSeqKey);
			// Rows with no goods seq are not sent.
			if (StringUtils.isEmpty(goodsSeq)) {
				continue;
			}
			boolean isContainsBook = false;
			String[] goodsSeqArray = goodsSeq.split(",");
			for (String seq : goodsSeqArray) {
				DynamicObject doGoodsEntry = docGoodsEntry.stream()
						.filter(x -> StringUtils.equals(DynamicObjectUtils.getString(x, "seq"), seq)).findFirst()
						.orElse(null);
				if (doGoodsEntry != null && DynamicObjectUtils.getBoolean(doGoodsEntry, "isbook")) {
					isContainsBook = true;
					break;
				}
			}
			if (!isContainsBook) {
				lstEntity.add(sendItem);
			}
		}
	}

	/**
	 * <h2>汇总分录级促销的赠积分、赠券</h2>
	 */
	private static void doSendHandle(DynamicObject saleOrder, String bookExeDiscTiming,
			List<DynamicObject> lstPromotionPoint, List<DynamicObject> lstPromotionTicket) {
		// Collects the point and ticket promotion rows of all goods rows through
		// getPromoteSendList, with no goods seq or rule.
		DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
				"goodsentryentity");// 商品分录
		// 分录级促销
		DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,
				"promotionentity");
		Map<String, List<DynamicObject>> lstMap = getPromoteSendList("", bookExeDiscTiming, "", 0L, docGoodsEntry,
				docPromoteEntry);
		List<DynamicObject> sendIntegralEntity = lstMap.get("sendintegralentity");
		if (!CollectionUtils.isEmpty(sendIntegralEntity)) {
			lstPromotionPoint.addAll(sendIntegralEntity);
		}
		List<DynamicObject> ticketSendEntity = lstMap.get("ticketsendentity");
		if (!CollectionUtils.isEmpty(ticketSendEntity)) {
			lstPromotionTicket.addAll(ticketSendEntity);
		}

	}

	/**
	 * Decides whether a source bill's gift follows the goods into this carried-over bill: true
	 * only when some listed source goods is booked and linked to a row here, and no booked listed
	 * goods still has a must-return quantity. E.g. booked rows 1 and 2 linked here with
	 * must-return 0 give true; if row 2 still has 1 left, false.
	 */
	private static boolean isSendCheck(String goodsSeq, DynamicObjectCollection docSrcGoodsEntry,
			DynamicObjectCollection docGoodsEntry) {
		String[] arrayGoodsSeq = goodsSeq.split(",");
		// 发送商品分录不存在
		if (arrayGoodsSeq.length == 0) {
			return false;
		}
		int cnt = 0; // 发送赠送商品是否已被预约提货
		int matchCnt = 0; // 发送赠送商品是否存在预约
		for (String seq : arrayGoodsSeq) {
			DynamicObject doSrcGoodsEntry = docSrcGoodsEntry.stream()
					.filter(x -> StringUtils.equals(x.getString("seq"), seq)).findFirst().orElse(null);
			if (doSrcGoodsEntry != null && DynamicObjectUtils.getBoolean(doSrcGoodsEntry, "isbook")) {
				// 该赠送商品参与了预约
				long srcEntryId = DynamicObjectUtils.getPkValue(doSrcGoodsEntry);
				if (docGoodsEntry
						.stream().filter(x -> DynamicObjectUtils.getLong(x,
								"srcbillentryid") == srcEntryId)
						.count() > 0) {
					matchCnt++;
				}

				// 判断该商品本次是否被预约提货（或部分预约提货）
				BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(doSrcGoodsEntry, "mustretqty");
				if (mustRetQty.compareTo(BigDecimal.ZERO) > 0) {
					cnt++;
				}
			}
		}
		if (matchCnt == 0) {
			return false;
		}
		if (cnt == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the point and ticket promotion rows to send, keyed sendintegralentity and
	 * ticketsendentity.
	 */
	private static Map<String, List<DynamicObject>> getPromoteSendList(String goodsSeq, String bookExeDiscTiming,
			String promoteId, Long proRuleId, DynamicObjectCollection docGoodsEntry,
			DynamicObjectCollection docPromoteEntry) {
		List<DynamicObject> lstPointData = new ArrayList<>(0);
		List<DynamicObject> lstTicketData = new ArrayList<>(0);
		Map<String, List<DynamicObject>> mapData = new HashMap<>(0);
		// 执行时点为"1"，或执行时点为"0"且未指定商品序号时，按全部商品分录处理
		if (StringUtils.equals("1", bookExeDiscTiming)
				|| (StringUtils.equals("0", bookExeDiscTiming)
						&& StringUtils.isEmpty(goodsSeq))) {
			// 循环商品分录
			for (DynamicObject doGoodsEntry : docGoodsEntry) {
				DynamicObjectCollection docPromotionEntry = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry,
						"salesorderpromote");
				if (CollectionUtils.isEmpty(docPromotionEntry)) {
					continue;
				}
				List<DynamicObject> lstPromoteData = new ArrayList<>(docPromotionEntry);
				Map<String, List<DynamicObject>> mapDataPromote = getPromoteTicketOrPointList(lstPromoteData);
				// 以促销的角度循环判断
				checkPromoteList(mapDataPromote, lstPointData, lstTicketData, docPromoteEntry);
			}
		} else {
			// For a given goods seq list only promotion rows of the given activity are taken: from
			// the first row only, unless the rule's item group is "1".
			String[] arraysGoodsSeq = goodsSeq.split(",");
			// An empty seq string splits into one empty element rather than none.
			if (arraysGoodsSeq.length == 0) {
				return mapData;
			}
			// 获取销售单--->赠品商品分录--->促销信息
			String itemGroup = "";
			// The promotion rule is loaded only for a positive rule id; otherwise item group stays
			// empty.
			if (proRuleId > 0) {
				DynamicObject doPromoteRule = BusinessDataServiceHelper.loadSingle(proRuleId,
						"ocdpm_promote_rule");
				itemGroup = DynamicObjectUtils.getString(doPromoteRule, "itemgroup");
			}
			if (!StringUtils.equals("1", itemGroup)) {
				DynamicObject doGoodsEntry = docGoodsEntry.stream()
						.filter(x -> StringUtils.equals(x.getString("seq"), arraysGoodsSeq[0]))
						.findFirst().orElse(null);
				if (doGoodsEntry == null) {
					return mapData;
				}
				DynamicObjectCollection docPromotionEntry = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry,
						"salesorderpromote");
				if (CollectionUtils.isEmpty(docPromotionEntry)) {
					return mapData;
				}
				List<DynamicObject> lstPromoteData = docPromotionEntry.stream()
						.filter(x -> StringUtils.equals(x.getString("promotionactid"), promoteId))
						.collect(Collectors.toList());
				if (CollectionUtils.isEmpty(lstPromoteData)) {
					return mapData;
				}
				Map<String, List<DynamicObject>> mapDataPromote = getPromoteTicketOrPointList(lstPromoteData);
				// 以促销的角度循环判断
				checkPromoteList(mapDataPromote, lstPointData, lstTicketData, docPromoteEntry);
			} else {
				for (String seq : arraysGoodsSeq) {
					DynamicObject doGoodsEntry = docGoodsEntry.stream()
							.filter(x -> StringUtils.equals(x.getString("seq"), seq)).findFirst()
							.orElse(null);
					if (doGoodsEntry == null) {
						continue;
					}
					DynamicObjectCollection docPromotionEntry = DynamicObjectUtils
							.getDynamicObjectCollection(doGoodsEntry, "salesorderpromote");
					if (CollectionUtils.isEmpty(docPromotionEntry)) {
						continue;
					}
					List<DynamicObject> lstPromoteData = docPromotionEntry.stream()
							.filter(x -> StringUtils.equals(x.getString("promotionactid"), promoteId))
							.collect(Collectors.toList());
					if (CollectionUtils.isEmpty(lstPromoteData)) {
						continue;
					}
					Map<String, List<DynamicObject>> mapDataPromote = getPromoteTicketOrPointList(lstPromoteData);
					// 以促销的角度循环判断
					checkPromoteList(mapDataPromote, lstPointData, lstTicketData, docPromoteEntry);
				}
			}
		}
		mapData.put("sendintegralentity", lstPointData);
		mapData.put("ticketsendentity", lstTicketData);
		return mapData;

	}


	/**
	 * Adds promotion rows that have no return type yet and belong to an activity in the order's
	 * promotion list, once per activity, exegoodsseq and point or coupon type.
	 */
	private static void checkPromoteList(Map<String, List<DynamicObject>> mapDataPromote,
			List<DynamicObject> lstPointData, List<DynamicObject> lstTicketData,
			DynamicObjectCollection docPromoteEntry) {

		if (CollectionUtils.isEmpty(docPromoteEntry)) {
			return;
		}
		List<DynamicObject> lstPointPromote = mapDataPromote.get("sendintegralentity");
		if (!CollectionUtils.isEmpty(lstPointPromote)) {
			for (DynamicObject pointPromote : lstPointPromote) {
				long promotionId = DynamicObjectUtils.getLong(pointPromote, "promotionactid");
				String exeGoodsSeq = DynamicObjectUtils.getString(pointPromote, "exegoodsseq");
				long pointTypeId = DynamicObjectUtils.getPkValue(pointPromote, "pointtype");
				String promoteRetType = DynamicObjectUtils.getString(pointPromote,
						"promoterettype");
				if (!StringUtils.isEmpty(promoteRetType)) {
					continue;
				}
				DynamicObject doPromoteEntry = docPromoteEntry.stream()
						.filter(x -> DynamicObjectUtils.getLong(x, "promotionid") == promotionId)
						.findFirst().orElse(null);
				if (doPromoteEntry == null) {
					continue;
				}
				if (lstPointData.stream().noneMatch(
						x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId
								&& StringUtils.equals(
										DynamicObjectUtils.getString(x, "exegoodsseq"),
										exeGoodsSeq)
								&& DynamicObjectUtils.getPkValue(x, "pointtype") == pointTypeId)) {
					lstPointData.add(pointPromote);
				}
			}
		}
		List<DynamicObject> lstTicketPromote = mapDataPromote.get("ticketsendentity");
		if (!CollectionUtils.isEmpty(lstTicketPromote)) {
			for (DynamicObject ticketPromote : lstTicketPromote) {
				long promotionId = DynamicObjectUtils.getLong(ticketPromote, "promotionactid");
				String exeGoodsSeq = DynamicObjectUtils.getString(ticketPromote, "exegoodsseq");
				long couponTypeId = DynamicObjectUtils.getPkValue(ticketPromote, "coupontype");
				String promoteRetType = DynamicObjectUtils.getString(ticketPromote,
						"promoterettype");
				if (!StringUtils.isEmpty(promoteRetType)) {
					continue;
				}
				DynamicObject doPromoteEntry = docPromoteEntry.stream()
						.filter(x -> DynamicObjectUtils.getLong(x, "promotionid") == promotionId)
						.findFirst().orElse(null);
				if (doPromoteEntry == null) {
					continue;
				}
				if (lstTicketData.stream().noneMatch(
						x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId
								&& StringUtils.equals(
										DynamicObjectUtils.getString(x, "exegoodsseq"),
										exeGoodsSeq)
								&& DynamicObjectUtils.getPkValue(x, "coupontype") == couponTypeId)) {
					lstTicketData.add(ticketPromote);
				}
			}
		}
	}

	/**
	 * Splits promotion rows by promotion type number into point rows and ticket rows; other types
	 * and rows without a type are dropped, and a row appears at most once.
	 */
	private static Map<String, List<DynamicObject>> getPromoteTicketOrPointList(List<DynamicObject> docPromotionEntry) {
		Map<String, List<DynamicObject>> mapData = new HashMap<>(0);
		List<DynamicObject> lstPromotionTicket = new ArrayList<>(0);
		List<DynamicObject> lstPromotionPoint = new ArrayList<>(0);
		for (DynamicObject doPromotionEntry : docPromotionEntry) {
			DynamicObject doPromoteType = DynamicObjectUtils.getDynamicObject(doPromotionEntry,
					"promotiontypeid");
			if (ObjectUtils.isEmpty(doPromoteType)) {
				continue;
			}
			String promoteType = DynamicObjectUtils.getString(doPromoteType, "number");
			switch (promoteType) {
			// 积分
			case "PM-023":
			case "PM-034":
			case "PM-039":
				if (!lstPromotionPoint.contains(doPromotionEntry)) {
					lstPromotionPoint.add(doPromotionEntry);
				}
				break;
			// 赠券
			case "PM-025":
			case "PM-035":
			case "PM-037":
				if (!lstPromotionTicket.contains(doPromotionEntry)) {
					lstPromotionTicket.add(doPromotionEntry);
				}
				break;
			default:
				break;
			}
		}
		mapData.put("sendintegralentity", lstPromotionPoint);
		mapData.put("ticketsendentity", lstPromotionTicket);
		return mapData;
	}


    /**
     * 执行开单赠送票券及积分
     *
     * @param entityId
     * @param saleOrder
     * @param lstPromotionTicket
     * @param lstPromotionPoint
     */
    public static boolean doPromotionTicketAndPointSend(String entityId, DynamicObject saleOrder
        , List<DynamicObject> lstPromotionTicket, List<DynamicObject> lstPromotionPoint, DynamicObject initSaleOrder) {
        // Sends promotion tickets in one call and promotion points one call per row to the order's
        // member, skipping rows already marked isgift, and marks sent rows on this order and the
        // original.
        boolean result = false;
        String billNo = DynamicObjectUtils.getString(saleOrder, "billno");
        try {
            long billId = DynamicObjectUtils.getPkValue(saleOrder);
            long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
            long channelId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
            long memberId = DynamicObjectUtils.getPkValue(saleOrder, "member");
            long currencyId = DynamicObjectUtils.getPkValue(saleOrder, "currencyid");
            long modifierId = DynamicObjectUtils.getPkValue(saleOrder, "modifier");
            BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(saleOrder, "receivableamount");
            DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
            // No goods rows: nothing is sent.
            if (CollectionUtils.isEmpty(docGoodsEntry)) return false;

            if (lstPromotionTicket.size() > 0) {
                //不做退货模式校验，直接赠送
                Map<String, HashMap<String, Object>> tickets = new HashMap<>(0);
                int index = 0;
                for (DynamicObject doPromotionTicket : lstPromotionTicket) {
                    boolean bIsExecute = DynamicObjectUtils.getBoolean(doPromotionTicket, "isgift");
                    if (bIsExecute) continue;
                    index += 1;
                    //票券
                    HashMap<String, Object> ticketInfo = new HashMap<>(0);
                    ticketInfo.put("tickettypeid", DynamicObjectUtils.getPkValue(doPromotionTicket, "coupontype"));
                    ticketInfo.put("bizorgid", orgId);
                    // promotsaleqty is the ticket count for the gift.
                    ticketInfo.put("qty", DynamicObjectUtils.getInt(doPromotionTicket, "promotsaleqty"));
                    ticketInfo.put("vipid", memberId);
                    ticketInfo.put("realsaleamount", BigDecimal.ZERO);
                    ticketInfo.put("gifterid", modifierId);
                    ticketInfo.put("giftorgid", orgId);
                    ticketInfo.put("giftbranchid", channelId);
                    ticketInfo.put("giftbillid", billId);
                    ticketInfo.put("giftbillno", billNo);
                    ticketInfo.put("ticketstatus", TicketStatusEnum.SEND.getName());
                    ticketInfo.put("comment", "零售开单促销赠送礼券");
                    tickets.put("tickets" + index, ticketInfo);
                }
                JSONObject jsonResult = CommonUtils.doService("occ", "ocgcm", "TicketInfoService", "gift", tickets);
                result = CommonUtil.formatObjectToBoolean(jsonResult.get("success"));
                if (result) {
                    // Marks all ticket rows as given after one successful call.
                    updatePromoteSendStatus(entityId, billId, docGoodsEntry, lstPromotionTicket, initSaleOrder);
                } else {
                    String message = jsonResult.get("message").toString();
                    if (!StringUtils.isEmpty(message))
                        logger.info("零售开单赠送礼券,单号：" + billNo + "赠送失败，失败原因：" + message);
                }
            }

            if (lstPromotionPoint.size() > 0) {
                for (DynamicObject doPromotionPoint : lstPromotionPoint) {
                    boolean bIsExecute = DynamicObjectUtils.getBoolean(doPromotionPoint, "isgift");
                    if (bIsExecute) continue;
                    //积分
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("requestUuid", UUID.randomUUID().toString());
                    jsonObject.put("memberId", memberId);
                    jsonObject.put("transactionTime", DateUtil.getDateFormat(TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss"));
                    jsonObject.put("pointBizTypeId", 1052237644077201408L);
                    //取积分赠送数量
                    Map<Long, Integer> pointMap = new HashMap<>(2);
                    pointMap.put(DynamicObjectUtils.getPkValue(doPromotionPoint, "pointtype"), DynamicObjectUtils.getInt(doPromotionPoint, "promotsaleqty"));
                    jsonObject.put("pointMap", pointMap);
                    jsonObject.put("orgId", orgId);
                    jsonObject.put("channelId", channelId);
                    jsonObject.put("srcBillId", billId);
                    jsonObject.put("srcNo", billNo);
                    jsonObject.put("srcBillEntityId", entityId);
                    jsonObject.put("transactionAmount", receivableAmount);
                    jsonObject.put("transCurrencyId", currencyId);
                    jsonObject.put("comment", "零售开单促销赠送积分");
                    JSONObject jsonResult = CommonUtils.doService("occ", "ocric", "PointRightsService", "increaseAvailablePoint", jsonObject);
                    // Result is overwritten by each point call, so the return value reflects the
                    // last call made.
                    result = CommonUtil.formatObjectToBoolean(jsonResult.get("success"));
                    if (result) {
                        updatePromoteSendStatus(entityId, billId, docGoodsEntry, Collections.singletonList(doPromotionPoint), initSaleOrder);
                    } else {
                        String message = jsonResult.get("message").toString();
                        if (!StringUtils.isEmpty(message))
                            logger.info("零售开单赠送积分,单号：" + billNo + "赠送失败，失败原因：" + message);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and reported as false.
            logger.error("零售开单促销赠送积分礼券,单号：" + billNo + "赠送失败，失败原因：" + e.getMessage(), e);
            result = false;
        }
        return result;
    }

    /**
     * 更新促销已赠送状态
     * @param entityId entityId
     * @param docGoodsEntry docGoodsEntry
     * @param lstPromotion lstPromotion
     */
    private static void updatePromoteSendStatus(String entityId, long billId, DynamicObjectCollection docGoodsEntry
            , List<DynamicObject> lstPromotion, DynamicObject initSaleOrder) {
        // Marks isgift and the executing bill id on every promotion row of the order that matches
        // a sent row by activity, point type, coupon type and goods seq (initial or current), and
        // copies them to the original.
        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            DynamicObjectCollection docPromotionEntry = DynamicObjectUtils.getDynamicObjectCollection(doGoodsEntry, "salesorderpromote");
            if (CollectionUtils.isEmpty(docPromotionEntry)) continue;
            for (DynamicObject doPromotionEntry : docPromotionEntry) {
                long promotionId = DynamicObjectUtils.getLong(doPromotionEntry, "promotionactid");
                long pointTypeId = DynamicObjectUtils.getPkValue(doPromotionEntry, "pointtype");
                long couponTypeId = DynamicObjectUtils.getPkValue(doPromotionEntry, "coupontype");
                String exeGoodsSeq = DynamicObjectUtils.getString(doPromotionEntry, "exegoodsseq");
                String iniExeGoodsSeq = DynamicObjectUtils.getString(doPromotionEntry, "iniexegoodsseq");
                if (!StringUtils.isEmpty(iniExeGoodsSeq)) exeGoodsSeq = iniExeGoodsSeq;
                String finalExeGoodsSeq = exeGoodsSeq;
                boolean isExist = lstPromotion.stream().anyMatch(x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId
                        && DynamicObjectUtils.getPkValue(x, "pointtype") == pointTypeId
                        && DynamicObjectUtils.getPkValue(x, "coupontype") == couponTypeId
                        && (StringUtils.equals(DynamicObjectUtils.getString(x, "exegoodsseq"), finalExeGoodsSeq)
                        || StringUtils.equals(DynamicObjectUtils.getString(x, "iniexegoodsseq"), finalExeGoodsSeq)));
                // Only ocpos_saleorder rows are marked.
                if (isExist && StringUtils.equals(entityId, "ocpos_saleorder")) {
                    doPromotionEntry.set("isgift", true);
                    doPromotionEntry.set("promoteexebillid", billId);
                    Map<String, Object> mapValue = new HashMap<>(0);
                    mapValue.put("isgift", true);
                    mapValue.put("promoteexebillid", billId);
                    writeBackExeBillId(initSaleOrder, doPromotionEntry, "salesorderpromote", mapValue, true);
                }
            }
        }
    }

    /**
     * 退货成功后，扣减积分
     *
     * @param saleReturn        销售退货单
     * @param lstPromotionPoint 促销赠送积分
     */
    public static void deductPoint(String entityId, DynamicObject saleReturn, DynamicObject initSaleOrder, List<DynamicObject> updateBills,
                                   List<DynamicObject> lstSendPoint, List<DynamicObject> lstPromotionPoint) {
        // Takes back points the original order granted for the returned goods, where the branch's
        // point return mode allows it, and marks the send rows as returned.
        try {
            if (!StringUtils.equals(entityId, BillTypeEnum.RETURN.getEntityId())
                    && !StringUtils.equals(entityId, BillTypeEnum.CHANGE.getEntityId())) return;
            if (initSaleOrder == null || CollectionUtils.isEmpty(updateBills)) return;
            long billId = DynamicObjectUtils.getPkValue(saleReturn);
            String billNo = DynamicObjectUtils.getString(saleReturn, "billno");
            long orgId = DynamicObjectUtils.getPkValue(saleReturn, "bizorgid");
            long branchId = DynamicObjectUtils.getPkValue(saleReturn, "salebranchid");
            long channelId = DynamicObjectUtils.getPkValue(saleReturn, "salebranchid");
            long memberId = DynamicObjectUtils.getPkValue(saleReturn, "member");
            long currencyId = DynamicObjectUtils.getPkValue(saleReturn, "currencyid");
            BigDecimal receivableAmount = DynamicObjectUtils.getBigDecimal(saleReturn, "receivableamount").abs();
            // Only the fixed-rules mode or mode "1" take points back.
            String pointReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "pointreturnmode");
            if (!StringUtils.equals(pointReturnMode, ReturnModelEnum.FixedRules.getValue())
                    && !StringUtils.equals(pointReturnMode, "1")) return;

            DynamicObjectCollection docGoodsEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(saleReturn, "goodsentryentity");
            if (CollectionUtils.isEmpty(docGoodsEntryCollection)) return;
            DynamicObjectCollection iniGoodsEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
            if (CollectionUtils.isEmpty(iniGoodsEntryCollection)) return;
            List<Long> lstPointTypeId = new ArrayList<>(0);
            List<Long> lstGiftBillId = new ArrayList<>(0);
            Map<Integer, Object> seqSyncRetTypeValue = new HashMap<>(0);
            Map<Integer, Object> seqPromoteSyncRetTypeValue = new HashMap<>(0);

            //获取积分赠送退货商品，及款取消本次退货积分类型、单号，作为层层向上的扣减依据
            SaleOrderHelper.checkSendEntry(initSaleOrder, saleReturn, "sendintegralentity", "pointexebillid",
                    "insmempointtype", "pointtype", "insintegral", "insgoodsseq", "pointrettype",
                    lstGiftBillId, seqSyncRetTypeValue, seqPromoteSyncRetTypeValue, lstPointTypeId, lstSendPoint, lstPromotionPoint);
            // checkSendEntry fills the point types, executing bills, return-type maps and the
            // manual and promotion rows to reverse; none found means no deduction.
            if (CollectionUtils.isEmpty(lstPointTypeId) || CollectionUtils.isEmpty(lstGiftBillId)) return;

            for (DynamicObject doRetGoodsEntry : docGoodsEntryCollection) {
                DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(doRetGoodsEntry, "salesorderpromote");
                if (CollectionUtils.isEmpty(docPromoteEntry) || seqPromoteSyncRetTypeValue.size() <= 0) continue;
                // Promotion return types are written to the original once per goods row that has
                // promotion rows, when the map is not empty.
                SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue, "salesorderpromote",
                        "promoterettype", true, doRetGoodsEntry, true);
            }
            //积分退货退回标识
            SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "sendintegralentity",
                    "pointrettype", true, null, false);

            // Promotion points are taken from this bill's member with the promotion quantity;
            // replies are not checked.
            if (lstPromotionPoint.size() > 0) {
                for (DynamicObject doPromotionPoint : lstPromotionPoint) {
                    //积分
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("requestUuid", UUID.randomUUID().toString());
                    jsonObject.put("memberId", memberId);
                    jsonObject.put("transactionTime", DateUtil.getDateFormat(TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss"));
                    jsonObject.put("pointBizTypeId", 1052237644077201408L);
                    Map<Long, Integer> pointMap = new HashMap<>(2);
                    pointMap.put(DynamicObjectUtils.getPkValue(doPromotionPoint, "pointtype"), DynamicObjectUtils.getInt(doPromotionPoint, "promotsaleqty"));
                    jsonObject.put("pointMap", pointMap);
                    jsonObject.put("orgId", orgId);
                    jsonObject.put("channelId", channelId);
                    jsonObject.put("srcBillId", billId);
                    jsonObject.put("srcNo", billNo);
                    jsonObject.put("srcBillEntityId", entityId);
                    jsonObject.put("transactionAmount", receivableAmount);
                    jsonObject.put("transCurrencyId", currencyId);
                    jsonObject.put("comment", "零售退货退回赠送积分");
                    CommonUtils.doService("occ", "ocric", "PointRightsService", "decreaseAvailablePoint", jsonObject);
                }
            }
            //扣减积分
            if (lstSendPoint.size() > 0) {
                // Manual points are taken from each row's own member with its granted amount;
                // replies are not checked.
                for (DynamicObject doSendIntegralEntry : lstSendPoint) {
                    //积分
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("requestUuid", UUID.randomUUID().toString());
                    jsonObject.put("memberId", DynamicObjectUtils.getPkValue(doSendIntegralEntry, "insmember"));
                    jsonObject.put("transactionTime", DateUtil.getDateFormat(TimeServiceHelper.now(), "yyyy-MM-dd HH:mm:ss"));
                    jsonObject.put("pointBizTypeId", 1052237644077201408L);
                    //取积分赠送数量
                    Map<Long, Integer> pointMap = new HashMap<>(2);
                    pointMap.put(DynamicObjectUtils.getPkValue(doSendIntegralEntry, "insmempointtype"), DynamicObjectUtils.getInt(doSendIntegralEntry, "insintegral"));
                    jsonObject.put("pointMap", pointMap);
                    jsonObject.put("orgId", orgId);
                    jsonObject.put("channelId", channelId);
                    jsonObject.put("srcBillId", billId);
                    jsonObject.put("srcNo", billNo);
                    jsonObject.put("srcBillEntityId", entityId);
                    jsonObject.put("transactionAmount", receivableAmount);
                    jsonObject.put("transCurrencyId", currencyId);
                    jsonObject.put("comment", "零售退货退回赠送积分");
                    CommonUtils.doService("occ", "ocric", "PointRightsService", "decreaseAvailablePoint", jsonObject);
                }
            }
        } catch (Exception e) {
            // Any failure becomes a business exception with the same message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Records as returned, on the original's goods rows, the value of the points and usage-mode
     * "0" tickets being reversed, then shares these returned amounts down to carried-over bills.
     */
    private static void updateLinkDownCvtBillDiscAmt(DynamicObject iniSaleOrder, List<DynamicObject> updateBills,
    List<DynamicObject> lstSendPoint, List<DynamicObject> lstPromotionPoint,List<DynamicObject> lstSendTicket,
    List<DynamicObject> lstPromotionTicket){
        if (iniSaleOrder==null||CollectionUtils.isEmpty(updateBills))return;
        DynamicObjectCollection iniGoodsEntry=DynamicObjectUtils.getDynamicObjectCollection(iniSaleOrder, "goodsentryentity");
        if (CollectionUtils.isEmpty(iniGoodsEntry))return;

        if (!CollectionUtils.isEmpty(lstSendPoint)) {
            for (DynamicObject doPointSendEntry : lstSendPoint) {
                DynamicObject doPointType = DynamicObjectUtil.getDynamicObject(doPointSendEntry, "insmempointtype");
                if (doPointType == null) continue;
                BigDecimal integralValue = DynamicObjectUtil.getBigDecimal(doPointSendEntry, "integralvalue");
                // Both ids are the point type's currency, so the rate looked up is that currency
                // to itself.
                long payCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                long targetCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                String goodsSeq = DynamicObjectUtil.getString(doPointSendEntry, "insgoodsseq");
                updateRetIntegralDiscountAmount(iniSaleOrder, payCurrencyId, targetCurrencyId, integralValue, goodsSeq);
            }
        }
        if (!CollectionUtils.isEmpty(lstPromotionPoint)) {
            for (DynamicObject subPromoteEntry : lstPromotionPoint) {
                DynamicObject doPointType = DynamicObjectUtil.getDynamicObject(subPromoteEntry, "pointtype");
                if (doPointType == null) continue;
                BigDecimal integralValue = DynamicObjectUtil.getBigDecimal(subPromoteEntry, "promoteintegralvalue");
                long payCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                long targetCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                String goodsSeq = DynamicObjectUtil.getString(subPromoteEntry, "exegoodsseq");
                updateRetIntegralDiscountAmount(iniSaleOrder, payCurrencyId, targetCurrencyId, integralValue, goodsSeq);
            }
        }
        if (!CollectionUtils.isEmpty(lstSendTicket)) {
            for (DynamicObject doTicketSendEntry : lstSendTicket) {
                DynamicObject doTicketType = DynamicObjectUtil.getDynamicObject(doTicketSendEntry, "tickettype");
                if (ObjectUtils.isEmpty(doTicketType)) continue;
                String usageMode = doTicketType.getString("usagemode");
                if (!StringUtils.equals(usageMode, "0")) continue;
                // Manual ticket value is face value times quantity; promotion tickets use their
                // promoteticketvalue.
                BigDecimal qty = DynamicObjectUtil.getBigDecimal(doTicketSendEntry, "qty");
                BigDecimal ticketAmount = DynamicObjectUtil.getBigDecimal(doTicketType, "ticketvalue");
                ticketAmount = ticketAmount.multiply(qty);
                String goodsSeq = DynamicObjectUtil.getString(doTicketSendEntry, "goodsseq");
                updateRetTicketDiscountAmount(iniSaleOrder, ticketAmount, goodsSeq);
            }
        }
        if (!CollectionUtils.isEmpty(lstPromotionTicket)) {
            for (DynamicObject subPromoteEntry : lstPromotionTicket) {
                DynamicObject doTicketType = DynamicObjectUtil.getDynamicObject(subPromoteEntry, "coupontype");
                String usageMode = DynamicObjectUtils.getString(doTicketType, "usagemode");
                if (!StringUtils.equals(usageMode, "0")) continue;
                BigDecimal ticketValue = DynamicObjectUtil.getBigDecimal(subPromoteEntry, "promoteticketvalue");
                String goodsSeq = DynamicObjectUtil.getString(subPromoteEntry, "exegoodsseq");
                updateRetTicketDiscountAmount(iniSaleOrder, ticketValue, goodsSeq);
            }
        }
        //促销券联动退货单
        writeBackDiscountAmount(iniSaleOrder, true);
    }

	/*
	 * 销售单辅助类
	 * 
	 */

	public static void updateRetIntegralDiscountAmount(DynamicObject iniSaleOrder, long payCurrencyId,
			long targetCurrencyId, BigDecimal integralValue, String goodsSeq) {
		// Spreads a returned point value over the listed goods rows as negative
		// adretintegraldistamount, in proportion to balamount, with the last row taking the
		// remainder.
		DynamicObjectCollection iniGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(iniSaleOrder,
				"goodsentryentity");
		BigDecimal sumShareAmount = BigDecimal.ZERO;
		// 汇率无效时按 1 计算
		BigDecimal exchangeRate = CommonUtils.getCurrencyRate(payCurrencyId, targetCurrencyId);
		if (exchangeRate.compareTo(BigDecimal.ZERO) <= 0)
			exchangeRate = BigDecimal.ONE;
		// Value in the target currency; a rate of zero or less counts as 1.
		BigDecimal costAmount = integralValue.multiply(exchangeRate);
		List<String> lstGoodsSeq = Arrays.asList(goodsSeq.split(","));
		BigDecimal goodsAmount = getGoodsAmount(lstGoodsSeq, iniGoodsEntry);
		for (int i = 0; i < lstGoodsSeq.size(); i++) {
			int finalIndex = i;
			DynamicObject doGoodsEntry = iniGoodsEntry.stream().filter(
					x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), lstGoodsSeq.get(finalIndex)))
					.findFirst().orElse(null);
			if (doGoodsEntry != null) {
				BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
				BigDecimal newRetIntegralDistAmount;
				if (i == lstGoodsSeq.size() - 1) {
					// Trace: value 10 over rows with balamount 30 and 70: the first gets -3.00,
					// the last -(10 - 3) = -7.00.
					newRetIntegralDistAmount = BigDecimal.ZERO.subtract(costAmount.add(sumShareAmount));
				} else {
					newRetIntegralDistAmount = BigDecimal.ZERO.subtract(
							balAmount.multiply(costAmount).divide(goodsAmount, 2, RoundingMode.HALF_UP));
					sumShareAmount = sumShareAmount.add(newRetIntegralDistAmount);
				}

				BigDecimal integralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "integraldistamount");
				BigDecimal retIntegralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry,
						"adretintegraldistamount");
				BigDecimal iniRetIntegralDistAmount = retIntegralDistAmount.add(newRetIntegralDistAmount);
				// 抵现金额不能大于积分分摊金额
				if (integralDistAmount.compareTo(iniRetIntegralDistAmount.abs()) >= 0) {
					doGoodsEntry.set("adretintegraldistamount", iniRetIntegralDistAmount);
					BigDecimal sumShareDisCount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
					doGoodsEntry.set("sumsharediscount", sumShareDisCount.add(newRetIntegralDistAmount));
				}
			}
		}
	}

	/**
	 * 更新现金抵用券退货金额
	 */
	private static void updateRetTicketDiscountAmount(DynamicObject iniSaleOrder, BigDecimal ticketAmount,
			String goodsSeq) {
		// Coupon counterpart: negative shares go to adretcoupondiscamount, each row capped by its
		// coupon discount.
		DynamicObjectCollection iniGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(iniSaleOrder,
				"goodsentryentity");
		BigDecimal sumShareAmount = BigDecimal.ZERO;
		List<String> lstGoodsSeq = Arrays.asList(goodsSeq.split(","));
		BigDecimal goodsAmount = getGoodsAmount(lstGoodsSeq, iniGoodsEntry);
		for (int i = 0; i < lstGoodsSeq.size(); i++) {
			int finalIndex = i;
			DynamicObject doGoodsEntry = iniGoodsEntry.stream().filter(
					x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), lstGoodsSeq.get(finalIndex)))
					.findFirst().orElse(null);
			if (doGoodsEntry != null) {
				BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
				BigDecimal newRetCouponDiscount;
				if (i == lstGoodsSeq.size() - 1) {
					newRetCouponDiscount = BigDecimal.ZERO.subtract(ticketAmount.add(sumShareAmount));
				} else {
					newRetCouponDiscount = BigDecimal.ZERO
							.subtract(balAmount.multiply(ticketAmount).divide(goodsAmount, 2, RoundingMode.HALF_UP));
					sumShareAmount = sumShareAmount.add(newRetCouponDiscount);
				}
				BigDecimal couponDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "coupondiscount");
				BigDecimal retRetCouponDiscAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry,
						"adretcoupondiscamount");
				BigDecimal iniRetCouponDiscAmount = retRetCouponDiscAmount.add(newRetCouponDiscount);
				// 抵现金额不能大于券分摊金额
				if (couponDiscount.compareTo(iniRetCouponDiscAmount.abs()) >= 0) {
					doGoodsEntry.set("adretcoupondiscamount", iniRetCouponDiscAmount);
					BigDecimal sumShareDisCount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
					doGoodsEntry.set("sumsharediscount", sumShareDisCount.add(newRetCouponDiscount));
				}
			}
		}
	}

	/**
	 * Recycles tickets the original order gave for the returned goods: they go back to NO_MAKE
	 * with no member, and the send and promotion rows get return type "R".
	 */
	public static void updateSendTicketStatus(String entityId, DynamicObject saleReturn, DynamicObject initSaleOrder,
			List<DynamicObject> updateBills, List<DynamicObject> lstSendTicket,
			List<DynamicObject> lstPromotionTicket) {
		if (!StringUtils.equals(entityId, BillTypeEnum.RETURN.getEntityId())
				&& !StringUtils.equals(entityId, BillTypeEnum.CHANGE.getEntityId()))
			return;
		if (initSaleOrder != null && !CollectionUtils.isEmpty(updateBills)) {
			long orgId = DynamicObjectUtils.getPkValue(saleReturn, "bizorgid");
			long branchId = DynamicObjectUtils.getPkValue(saleReturn, "salebranchid");
			// Only the recycle-ticket or fixed-rules return modes act.
			String cashCoupOnReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "cashcouponreturnmode");
			if (!StringUtils.equals(cashCoupOnReturnMode, ReturnModelEnum.RecycleTicket.getValue())
					&& !StringUtils.equals(cashCoupOnReturnMode, ReturnModelEnum.FixedRules.getValue()))
				return;
			DynamicObjectCollection iniGoodsEntryCollection = DynamicObjectUtils
					.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
			if (CollectionUtils.isEmpty(iniGoodsEntryCollection))
				return;
			DynamicObjectCollection docGoodsEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(saleReturn,
					"goodsentryentity");
			if (CollectionUtils.isEmpty(docGoodsEntryCollection))
				return;
			List<Long> lstGiftBillId = new ArrayList<Long>(0);
			List<Long> lstTicketTypeId = new ArrayList<Long>(0);
			Map<Integer, Object> seqSyncRetTypeValue = new HashMap<Integer, Object>(0);
			Map<Integer, Object> seqPromoteSyncRetTypeValue = new HashMap<Integer, Object>(0);
			// Total tickets to recycle, plus the ticket types and executing bills to search.
			BigDecimal ticketQty = checkSendEntry(initSaleOrder, saleReturn, "ticketsendentity",
					"ticketexebillid", "tickettype", "coupontype", "qty", "goodsseq", "ticketrettype", lstGiftBillId,
					seqSyncRetTypeValue, seqPromoteSyncRetTypeValue, lstTicketTypeId, lstSendTicket,
					lstPromotionTicket);
			if (CollectionUtils.isEmpty(lstGiftBillId) || CollectionUtils.isEmpty(lstTicketTypeId)) {
				return;
			}
			// 同步促销配置单退货模式
			for (DynamicObject doRetGoodsEntry : docGoodsEntryCollection) {
				DynamicObjectCollection docPromoteEntry = DynamicObjectUtils
						.getDynamicObjectCollection(doRetGoodsEntry, "salesorderpromote");
				if (CollectionUtils.isEmpty(docPromoteEntry))
					continue;
				if (seqPromoteSyncRetTypeValue.size() > 0) {
					SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqPromoteSyncRetTypeValue,
							"salesorderpromote", "promoterettype", true, doRetGoodsEntry, true);
				}
			}
			// 同步发券单退货模式
			SaleOrderWriteBackHelper.updateIniSouceBillSendValue(initSaleOrder, seqSyncRetTypeValue, "ticketsendentity",
					"ticketrettype", true, null, false);

			// 查询(优惠券/代金券)
			QFilter qFilter = new QFilter("giftbillid", "in", lstGiftBillId.toArray());
			// Candidates are tickets still in SEND status from those bills and of those types.
			qFilter.and("tickettypeid", "in", lstTicketTypeId.toArray());
			qFilter.and("ticketstatus", "=", TicketStatusEnum.SEND.getName());
			DynamicObjectType type = (DynamicObjectType) ORM.create().getDataEntityType("ocdbd_ticketinfo");
			DynamicObjectCollection docTicket = QueryServiceHelper.query("ocdbd_ticketinfo", "id", qFilter.toArray());
			if (docTicket == null || docTicket.size() == 0)
				return;
			List<Object> lstIds = new ArrayList<Object>(0);
			for (DynamicObject dynamicObject : docTicket) {
				Object ticketId = DynamicObjectUtils.get(dynamicObject, "id");
				lstIds.add(ticketId);
			}
			if (lstIds.size() > 0) {
				// 获取已发放的券
				DynamicObject[] tickets = BusinessDataServiceHelper.load(lstIds.toArray(), type);
				if (tickets == null || tickets.length == 0)
					return;

				List<DynamicObject> lstTicket = Arrays.asList(tickets);
				List<DynamicObject> lstUpdateTicket = new ArrayList<DynamicObject>(0);
				// 已退货的卡券
				if (!CollectionUtils.isEmpty(lstSendTicket)) {
					for (DynamicObject sendTicket : lstSendTicket) {
						// Each manual row recycles up to its quantity of tickets of its type;
						// recycling stops when the total is used up, and a row with quantity 0
						// ends the manual loop.
						if (ticketQty.compareTo(BigDecimal.ZERO) == 0)
							break;
						long ticketTypeId = DynamicObjectUtils.getPkValue(sendTicket, "tickettype");
						int qty = DynamicObjectUtils.getInt(sendTicket, "qty");
						if (qty == 0) {
							break;
						}
						for (int i = 0; i < qty; i++) {
							// 选择退货回收的票券
							DynamicObject ticket = lstTicket.stream().filter(x -> DynamicObjectUtils
									.getPkValue(x, "tickettypeid") == ticketTypeId
									&& StringUtils.equals(DynamicObjectUtils.getString(x, "ticketstatus"),
											TicketStatusEnum.SEND.getName()))
									.findFirst().orElse(null);
							// A recycled ticket no longer has SEND status, so the next search
							// picks a different one.
							if (ticket != null) {
								ticket.set("ticketstatus", TicketStatusEnum.NO_MAKE.getName());
								ticket.set("vipid", null);
								ticketQty = ticketQty.subtract(BigDecimal.ONE);
								lstUpdateTicket.add(ticket);
							}
						}
					}
				}
				// 促销赠券退货票券回收
				if (!CollectionUtils.isEmpty(lstPromotionTicket)) {
					for (DynamicObject sendTicket : lstPromotionTicket) {
						if (ticketQty.compareTo(BigDecimal.ZERO) == 0)
							break;
						// Promotion rows use promotsaleqty and their coupon type.
						int qty = DynamicObjectUtils.getInt(sendTicket, "promotsaleqty");
						for (int i = 0; i < qty; i++) {
							long ticketTypeId = DynamicObjectUtils.getPkValue(sendTicket, "coupontype");
							DynamicObject ticket = lstTicket.stream().filter(x -> DynamicObjectUtils
									.getPkValue(x, "tickettypeid") == ticketTypeId
									&& StringUtils.equals(DynamicObjectUtils.getString(x, "ticketstatus"),
											TicketStatusEnum.SEND.getName()))
									.findFirst().orElse(null);
							if (ticket != null) {
								ticket.set("ticketstatus", TicketStatusEnum.NO_MAKE.getName());
								ticket.set("vipid", null);
								ticketQty = ticketQty.subtract(BigDecimal.ONE);
								lstUpdateTicket.add(ticket);
							}
						}
					}
				}
				if (!CollectionUtils.isEmpty(lstUpdateTicket)) {
					// All recycled tickets are saved together.
					SaveServiceHelper.update(lstUpdateTicket.toArray(new DynamicObject[0]));
				}
			}
		}
	}

	/**
	 * 计算券分摊金额
	 */
	public static void shareTicketSendAmount(DynamicObject saleOrder) {
		// Recomputes each goods row's coupon discount from the executed tickets the order gives:
		// old shares are cleared, then each ticket's value is spread over its goods rows.
		long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
		// Exchange bills keep their amounts.
		if (billTypeId == BillTypeEnum.CHANGE.getId())
			return;
		DynamicObjectCollection docGoodsEntry = DynamicObjectUtil.getDynamicObjectCollection(saleOrder,
				"goodsentryentity");
		if (ObjectUtils.isEmpty(docGoodsEntry))
			return;
		for (DynamicObject goodsEntry : docGoodsEntry) {
			String saleOption = DynamicObjectUtil.getString(goodsEntry, "saleoption");
			// Sale rows with a coupon discount are recalculated with it set to zero before the new
			// shares are added.
			if (StringUtils.equals(saleOption, "0")
					|| goodsEntry.getBigDecimal("coupondiscount").compareTo(BigDecimal.ZERO) == 0)
				continue;
			// 券折扣清零后重算行金额
			Map<String, BigDecimal> result = SaleOrderAmountHelper.getRecalculateLineAmountMap(goodsEntry,
					"coupondiscount", BigDecimal.ZERO, false);
			SaleAmountHelper.setData(result, goodsEntry);
		}

		// 赠券金额分摊
		DynamicObjectCollection docTicketSendEntry = DynamicObjectUtil.getDynamicObjectCollection(saleOrder,
				"ticketsendentity");
		if (!CollectionUtils.isEmpty(docTicketSendEntry)) {
			for (DynamicObject doTicketSendEntry : docTicketSendEntry) {
				// 销售换货单中取消选中的不作考虑
				if (StringUtils.equals(DynamicObjectUtils.getString(doTicketSendEntry, "ticketsaleoption"), "0")
						&& billTypeId == BillTypeEnum.CHANGE.getId())
					continue;
				// 未选中发券的不参与计算
				boolean bIsExecute = DynamicObjectUtil.getBoolean(doTicketSendEntry, "tisexecute");
				// Only executed ticket rows of usage mode "0" take part; their value is face value
				// × quantity.
				if (!bIsExecute) {
					continue;
				}
				DynamicObject doTicketType = DynamicObjectUtil.getDynamicObject(doTicketSendEntry, "tickettype");
				if (ObjectUtils.isEmpty(doTicketType))
					continue;
				String usageMode = doTicketType.getString("usagemode");
				// 抵用
				if (!StringUtils.equals(usageMode, "0"))
					continue;
				BigDecimal qty = DynamicObjectUtil.getBigDecimal(doTicketSendEntry, "qty");
				BigDecimal ticketValue = DynamicObjectUtil.getBigDecimal(doTicketType, "ticketvalue");
				ticketValue = ticketValue.multiply(qty);
				String goodsSeq = DynamicObjectUtil.getString(doTicketSendEntry, "goodsseq");
				// 重新计算商品行金额
				updateTicketDiscountAmount(docGoodsEntry, ticketValue, goodsSeq);
			}
		}

		List<DynamicObject> lstSubPromoteEntry = new ArrayList<DynamicObject>(0);
		// 促销赠券金额分摊
		for (DynamicObject entry : docGoodsEntry) {
			DynamicObjectCollection docSubPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(entry,
					"salesorderpromote");
			if (CollectionUtils.isEmpty(docSubPromoteEntry))
				continue;
			for (DynamicObject subPromoteEntry : docSubPromoteEntry) {
				DynamicObject doTicketType = DynamicObjectUtil.getDynamicObject(subPromoteEntry, "coupontype");
				boolean bIsExecute = DynamicObjectUtil.getBoolean(subPromoteEntry, "isgift");
				// 已选中操作的并且是赠券的
				if (!bIsExecute || ObjectUtils.isEmpty(doTicketType)) {
					continue;
				}
				String usageMode = DynamicObjectUtils.getString(doTicketType, "usagemode");
				// 抵用
				if (!StringUtils.equals(usageMode, "0"))
					continue;

				// 促销编号+执行商品行
				long promoteId = DynamicObjectUtils.getLong(subPromoteEntry, "promotionactid");
				String exeGoodsSeq = DynamicObjectUtils.getString(subPromoteEntry, "exegoodsseq");
				long couponTypeId = DynamicObjectUtils.getPkValue(subPromoteEntry, "coupontype");
				// A promotion ticket for the same activity, goods seq and coupon type is shared
				// once, even if several goods rows carry it.
				if (lstSubPromoteEntry.stream()
						.noneMatch(x -> DynamicObjectUtils.getLong(x, "promotionactid") == promoteId
								&& StringUtils.equals(DynamicObjectUtils.getString(x, "exegoodsseq"), exeGoodsSeq)
								&& DynamicObjectUtils.getPkValue(x, "coupontype") == couponTypeId)) {
					lstSubPromoteEntry.add(subPromoteEntry);
					BigDecimal ticketValue = DynamicObjectUtil.getBigDecimal(subPromoteEntry, "promoteticketvalue");
					String goodsSeq = DynamicObjectUtil.getString(subPromoteEntry, "exegoodsseq");
					// 重新计算商品行金额
					updateTicketDiscountAmount(docGoodsEntry, ticketValue, goodsSeq);
				}
			}
		}
	}

	/**
	 * 重新计算商品行金额
	 */
	private static void updateTicketDiscountAmount(DynamicObjectCollection docGoodsEntry, BigDecimal ticketAmount,
			String goodsSeq) {
		// Adds a ticket value to coupondiscount and sumsharediscount of the listed rows by
		// balamount; e.g. 10 over 30 and 70 gives 3.00 and 7.00, the last row taking the
		// remainder.
		BigDecimal sumShareAmount = BigDecimal.ZERO;
		List<String> lstGoodsSeq = Arrays.asList(goodsSeq.split(","));
		// 计算可算优惠的商品总金额
		BigDecimal goodsAmount = getGoodsAmount(lstGoodsSeq, docGoodsEntry);
		for (int i = 0; i < lstGoodsSeq.size(); i++) {
			int finalIndex = i;
			DynamicObject doGoodsEntry = docGoodsEntry.stream().filter(
					x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), lstGoodsSeq.get(finalIndex)))
					.findFirst().orElse(null);
			if (doGoodsEntry != null) {
				BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
				BigDecimal newCouponDiscount;
				if (i == lstGoodsSeq.size() - 1) {
					newCouponDiscount = ticketAmount.subtract(sumShareAmount);
				} else {
					newCouponDiscount = balAmount.multiply(ticketAmount).divide(goodsAmount, 2, RoundingMode.HALF_UP);
					sumShareAmount = sumShareAmount.add(newCouponDiscount);
				}
				BigDecimal adCouponDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "coupondiscount");
				doGoodsEntry.set("coupondiscount", adCouponDiscount.add(newCouponDiscount));
				BigDecimal sumShareDisCount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
				doGoodsEntry.set("sumsharediscount", sumShareDisCount.add(newCouponDiscount));
			}
		}
	}


    /**
     * Point counterpart of shareTicketSendAmount: point discounts are cleared and rebuilt from
     * executed manual and promotion points; exchange and return bills are left alone.
     */
    public static void sharePointSendAmount(DynamicObject saleOrder) {
        long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");

        if (billTypeId == (BillTypeEnum.CHANGE.getId()) || (billTypeId == BillTypeEnum.RETURN.getId())) {
            return;
        }
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtil.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        if (ObjectUtils.isEmpty(docGoodsEntry)) {
            return;
        }

        for (DynamicObject goodsEntry : docGoodsEntry) {
            String saleOption = DynamicObjectUtil.getString(goodsEntry, "saleoption");
            if (StringUtils.equals(saleOption, "0") || goodsEntry.getBigDecimal("integraldistamount").compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            Map<String, BigDecimal> result = SaleOrderAmountHelper.getRecalculateLineAmountMap(goodsEntry, "integraldistamount", BigDecimal.ZERO, false);
            SaleAmountHelper.setData(result, goodsEntry);
        }
        DynamicObjectCollection docPointSendEntry = DynamicObjectUtil.getDynamicObjectCollection(saleOrder, "sendintegralentity");
        if (!CollectionUtils.isEmpty(docPointSendEntry)) {
            for (DynamicObject doPointSendEntry : docPointSendEntry) {
                // Only executed manual point rows with a point type count.
                boolean bIsExecute = DynamicObjectUtil.getBoolean(doPointSendEntry, "insisexecute");
                if (!bIsExecute) {
                    continue;
                }
                if (StringUtils.equals(DynamicObjectUtils.getString(doPointSendEntry, "pointsaleoption"), "0") && billTypeId == BillTypeEnum.CHANGE.getId()) {
                    continue;
                }

                DynamicObject doPointType = DynamicObjectUtil.getDynamicObject(doPointSendEntry, "insmempointtype");
                if (doPointType == null) {
                    continue;
                }

                BigDecimal integralValue = DynamicObjectUtil.getBigDecimal(doPointSendEntry, "integralvalue");
                long payCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                long targetCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                String goodsSeq = DynamicObjectUtil.getString(doPointSendEntry, "insgoodsseq");

                updateIntegralDiscountAmount(docGoodsEntry, payCurrencyId, targetCurrencyId,
                        integralValue, goodsSeq);
            }
        }

        // 积分赠送更新
        List<DynamicObject> lstSubPromoteEntry = new ArrayList<>(0);
        for (DynamicObject entry : docGoodsEntry) {
            DynamicObjectCollection docSubPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(entry, "salesorderpromote");
            if (CollectionUtils.isEmpty(docSubPromoteEntry)) {
                continue;
            }

            for (DynamicObject subPromoteEntry : docSubPromoteEntry) {

                DynamicObject doPointType = DynamicObjectUtil.getDynamicObject(subPromoteEntry, "pointtype");
                boolean bIsExecute = DynamicObjectUtil.getBoolean(subPromoteEntry, "isgift");

                // Promotion rows count only when given (isgift) and carrying a point type.
                if (!bIsExecute || doPointType == null) {
                    continue;
                }

                long promoteId = DynamicObjectUtils.getLong(subPromoteEntry, "promotionactid");
                String exeGoodsSeq =  DynamicObjectUtils.getString(subPromoteEntry, "exegoodsseq");
                long pointTypeId = DynamicObjectUtils.getPkValue(subPromoteEntry, "pointtype");
                // each promotion / goods seq / point type combination is shared only once
                if (lstSubPromoteEntry.stream().noneMatch(x -> DynamicObjectUtils.getLong(x, "promotionactid") == promoteId && StringUtils.equals(DynamicObjectUtils.getString(x, "exegoodsseq"), exeGoodsSeq) && (DynamicObjectUtils.getPkValue(x, "pointtype") == pointTypeId))) {
                    lstSubPromoteEntry.add(subPromoteEntry);
                } else {
                    continue;
                }

                BigDecimal integralValue = DynamicObjectUtil.getBigDecimal(subPromoteEntry, "promoteintegralvalue");
                long payCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                long targetCurrencyId = DynamicObjectUtils.getPkValue(doPointType, "currencyid");
                String goodsSeq = DynamicObjectUtil.getString(subPromoteEntry, "exegoodsseq");
                updateIntegralDiscountAmount(docGoodsEntry, payCurrencyId, targetCurrencyId, integralValue, goodsSeq);

            }
        }


    }

    /**
     * Converts the point value with the rate (1 when not positive) and spreads it over the listed
     * rows into integraldistamount and sumsharediscount.
     */
    public static void updateIntegralDiscountAmount(DynamicObjectCollection docGoodsEntry,
                                                    long payCurrencyId, long targetCurrencyId, BigDecimal integralValue, String goodsSeq) {
        BigDecimal sumShareAmount = BigDecimal.ZERO;
        BigDecimal exchangeRate = CommonUtils.getCurrencyRate(payCurrencyId, targetCurrencyId);
        if (exchangeRate.compareTo(BigDecimal.ZERO) <= 0) {
            exchangeRate = BigDecimal.ONE;
        }

        BigDecimal costAmount = integralValue.multiply(exchangeRate);
        List<String> lstGoodsSeq = Arrays.asList(goodsSeq.split(","));
        // Base is the total balamount of the listed rows found.
        BigDecimal goodsAmount = getGoodsAmount(lstGoodsSeq, docGoodsEntry);
        for (int i = 0; i < lstGoodsSeq.size(); i++) {
            int finalIndex = i;
            DynamicObject doGoodsEntry = docGoodsEntry.stream()
                    .filter(x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), lstGoodsSeq.get(finalIndex))).findFirst().orElse(null);
            if (doGoodsEntry != null) {
                BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");

                BigDecimal newIntegralDistAmount;
                if (i == lstGoodsSeq.size() - 1) {
                    // the last line takes the remainder
                    newIntegralDistAmount = costAmount.subtract(sumShareAmount);
                } else {
                    // share in proportion to the line's balance amount
                    newIntegralDistAmount = (balAmount.multiply(costAmount)).divide(goodsAmount, 2, RoundingMode.HALF_UP);
                    sumShareAmount = sumShareAmount.add(newIntegralDistAmount);
                }
                BigDecimal integralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "integraldistamount");
                doGoodsEntry.set("integraldistamount", integralDistAmount.add(newIntegralDistAmount));

                BigDecimal sumShareDisCount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "sumsharediscount");
                doGoodsEntry.set("sumsharediscount", sumShareDisCount.add(newIntegralDistAmount));
            }

        }
    }

    /**
     * Rebuilds gift discount shares: gift discounts on sale rows are cleared, then manual gifts
     * and promotion gifts are spread over their goods rows; exchange and return bills are skipped.
     */
    public static void reCalcGiftShareAmount(DynamicObject dataEntity) {

        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        if (billTypeId == BillTypeEnum.CHANGE.getId() || (billTypeId == BillTypeEnum.RETURN.getId())) {
            return;
        }
        DynamicObjectCollection docGoodSendEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
        DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");

        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        int seq = 0;
        List<Integer> giftGoodsSeqList = new ArrayList<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            // seq here counts row positions from 1, not the seq field.
            seq++;
            String saleOption = DynamicObjectUtil.getString(entry, "saleoption");
            if (StringUtils.equals(saleOption, "0")) {
                continue;
            }
            // Positions of unbooked promotion gift rows, used to find the promotions that gave
            // them.
            if (DynamicObjectUtil.getBoolean(entry, "ispresent")
                    && StringUtils.equals(DynamicObjectUtil.getString(entry, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue())
                    && !DynamicObjectUtil.getBoolean(entry, "isbook")) {
                giftGoodsSeqList.add(seq);
            }
            if (entry.getBigDecimal("giftdiscountamount").compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Rows with a gift discount are recalculated with it set to zero.
            Map<String, BigDecimal> result = SaleOrderAmountHelper.getRecalculateLineAmountMap(entry, "giftdiscountamount", BigDecimal.ZERO, false);
            SaleAmountHelper.setData(result, entry);
        }

        if (!CollectionUtils.isEmpty(docGoodSendEntry)) {
            for (DynamicObject doGoodSendEntry : docGoodSendEntry) {
                if (StringUtils.equals(DynamicObjectUtils.getString(doGoodSendEntry, "giftsaleoption"), "0")
                        && billTypeId == BillTypeEnum.CHANGE.getId()) {
                    continue;
                }
                // Every manual gift send row is spread.
                shareSendGoodsAmount(entryEntity, doGoodSendEntry);
            }
        }

        if (giftGoodsSeqList.size() == 0) {
            return;
        }

        // For each gift position, the first promotion row anywhere with that promotegoodsseq is
        // shared, when it has goods rows to spread over.
        for (Integer giftGoodsSeq : giftGoodsSeqList) {
            for (DynamicObject entry : entryEntity) {
                boolean isEntryBreak = false;
                DynamicObjectCollection docSubPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(entry, "salesorderpromote");

                if (CollectionUtils.isEmpty(docSubPromoteEntry)) {
                    continue;
                }
                for (DynamicObject subPromoteEntry : docSubPromoteEntry) {

                    int promotegoodsseq = DynamicObjectUtil.getInt(subPromoteEntry, "promotegoodsseq");
                    if (giftGoodsSeq != promotegoodsseq) {
                        continue;
                    }
                    isEntryBreak = true;

                    String exeGoodsSeq = DynamicObjectUtils.getString(subPromoteEntry, "exegoodsseq");
                    if (StringUtils.isNotEmpty(exeGoodsSeq)) {
                        sharePromoteGiftAmount(entryEntity, subPromoteEntry);
                    }
                    break;
                }
                if (isEntryBreak) {
                    break;
                }
            }
        }
    }


    /**
     * Spreads a manual gift's value, gift price × send quantity, over its goods rows, provided an
     * unbooked row for the gift (promoteseq equal to the send row's seq) is on the order.
     */
    public static void shareSendGoodsAmount(DynamicObjectCollection docGoodsEntry,
                                            DynamicObject doSendGoodsEntry) {
        if (CollectionUtils.isEmpty(docGoodsEntry) || doSendGoodsEntry == null) {
            return;
        }
        BigDecimal sendQty = DynamicObjectUtil.getBigDecimal(doSendGoodsEntry, "sendqty");
        BigDecimal giftPrice = DynamicObjectUtil.getBigDecimal(doSendGoodsEntry, "giftprice");
        // Zero or negative quantity or price means nothing to spread.
        if (sendQty.compareTo(BigDecimal.ZERO) <= 0 || giftPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        int promoteSeq = DynamicObjectUtil.getInt(doSendGoodsEntry, "seq");

        DynamicObject promoteSeqEntry = docGoodsEntry.stream().filter(x ->
                DynamicObjectUtil.getInt(x, "promoteseq") == promoteSeq
                        && (!DynamicObjectUtil.getBoolean(x, "isbook"))
        ).findFirst().orElse(null);
        if (promoteSeqEntry == null) {
            return;
        }

        BigDecimal giftAmount = giftPrice.multiply(sendQty);
        String goodsSeq = DynamicObjectUtil.getString(doSendGoodsEntry, "sendgoodsseq");
        updateGiftDiscountAmount(docGoodsEntry, goodsSeq, giftAmount);
    }

    /**
     * Spreads a promotion row's gift value over its exegoodsseq rows when both are present.
     */
    public static void sharePromoteGiftAmount(DynamicObjectCollection docGoodsEntry,
                                              DynamicObject subPromoteEntry) {

        BigDecimal giftAmount = DynamicObjectUtil.getBigDecimal(subPromoteEntry, "promotegiftvalue");
        String goodsSeq = DynamicObjectUtil.getString(subPromoteEntry, "exegoodsseq");
        if (giftAmount.compareTo(BigDecimal.ZERO) != 0
                && !StringUtils.isEmpty(goodsSeq)) {
            updateGiftDiscountAmount(docGoodsEntry, goodsSeq, giftAmount);
        } else {
            return;
        }

    }

    /**
     * As above, but only for a positive gift value and when the promotion's gift row, found by the
     * promotion list seq, is an unbooked promotion gift on the order.
     */
    public static void sharePromoteGiftAmount(DynamicObjectCollection docGoodsEntry,
                                              DynamicObjectCollection docPromoteEntry,
                                              DynamicObject doSubPromoteEntry) {

        if (CollectionUtils.isEmpty(docGoodsEntry) || doSubPromoteEntry == null) {
            return;
        }
        BigDecimal giftAmount = DynamicObjectUtil.getBigDecimal(doSubPromoteEntry, "promotegiftvalue");
        if (giftAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        long promoteId = DynamicObjectUtil.getLong(doSubPromoteEntry, "promotionactid");
        DynamicObject promoteEntry = docPromoteEntry.stream().filter(x ->
                DynamicObjectUtils.getLong(x, "promotionid") == promoteId
        ).findFirst().orElse(null);
        if (promoteEntry == null) {
            return;
        }

        int promoteSeq = DynamicObjectUtils.getInt(promoteEntry, "seq");
        DynamicObject promoteSeqEntry = docGoodsEntry.stream().filter(x ->
                DynamicObjectUtil.getInt(x, "promoteseq") == promoteSeq
                        && StringUtils.equals(DynamicObjectUtil.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue())
                        && (!DynamicObjectUtil.getBoolean(x, "isbook"))
        ).findFirst().orElse(null);
        if (promoteSeqEntry == null) {
            return;
        }
        String goodsSeq = DynamicObjectUtil.getString(doSubPromoteEntry, "exegoodsseq");
        updateGiftDiscountAmount(docGoodsEntry, goodsSeq, giftAmount);
    }

    /**
     * Adds each row's share of a gift amount to its giftdiscountamount and recalculates the row
     * through SaleOrderAmountHelper; shares go by balamount and the last listed row takes the
     * remainder.
     */
    private static void updateGiftDiscountAmount(DynamicObjectCollection docGoodsEntry, String goodsSeq, BigDecimal giftAmount) {
        BigDecimal sumShareAmount = BigDecimal.ZERO;
        List<String> lstGoodsSeq = Arrays.asList(goodsSeq.split(","));
        BigDecimal goodsAmount = getGoodsAmount(lstGoodsSeq, docGoodsEntry);

        BigDecimal giftDiscountAmount;
        for (int i = 0; i < lstGoodsSeq.size(); i++) {
            int finalIndex = i;
            DynamicObject doGoodsEntry = docGoodsEntry.stream()
                    .filter(x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), lstGoodsSeq.get(finalIndex))).findFirst().orElse(null);
            if (doGoodsEntry == null) {
                continue;
            }
            BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");

            if (i == lstGoodsSeq.size() - 1) {
                // the last line takes the remainder
                BigDecimal lineGoodsDiscount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "giftdiscountamount");
                // E.g. gift 9 over rows with balamount 20 and 40: 3.00, then 9 - 3 = 6.00, each
                // added to the row's existing gift discount.
                giftDiscountAmount = lineGoodsDiscount.add(giftAmount.subtract(sumShareAmount));
            } else {
                // share in proportion to the line's balance amount
                BigDecimal goodsShareAmount = (balAmount.multiply(giftAmount)).divide(goodsAmount, 2, RoundingMode.HALF_UP);
                BigDecimal lineGoodsDiscount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "giftdiscountamount");
                giftDiscountAmount = lineGoodsDiscount.add(goodsShareAmount);
                sumShareAmount = sumShareAmount.add(goodsShareAmount);
            }

            // The row is recalculated with the new gift discount.
            Map<String, BigDecimal> amountResult = SaleOrderAmountHelper.getRecalculateLineAmountMap(doGoodsEntry, "giftdiscountamount", giftDiscountAmount, false);
            SaleAmountHelper.setData(amountResult, doGoodsEntry);
        }

    }

    /**
     * Sums balamount of the rows whose seq is listed; missing seqs add nothing and a repeated seq
     * counts again.
     */
    public static BigDecimal getGoodsAmount(List<String> lstGoodsSeq, DynamicObjectCollection docGoodsEntry) {
        BigDecimal goodsAmount = BigDecimal.ZERO;
        for (String seq : lstGoodsSeq) {
            DynamicObject doGoodsEntry = docGoodsEntry.stream()
                    .filter(x -> StringUtils.equals(DynamicObjectUtil.getString(x, "seq"), seq)).findFirst().orElse(null);
            if (doGoodsEntry != null) {
                BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
                goodsAmount = goodsAmount.add(balAmount);
            }
        }
        return goodsAmount;
    }

    /**
     * Matches goods rows against a ticket type's goods rules and returns a map from the
     * comma-joined seqs of matching rows to their amount.
     */
    public static Map<String, BigDecimal> calcGoodsAmount(List<DynamicObject> docGoodsEntry,
                                                          DynamicObject doTicketType, String usageMode) {
        // usage mode 0 and 1 sum the balance amounts of all matching lines;
        // usage mode 2 returns the discount price of the first matching line
        String goodsSeq = "";
        BigDecimal sumAmount = BigDecimal.ZERO;
        Map<String, BigDecimal> mapResult = new HashMap<>(0);
        DynamicObjectCollection docTictGoods = DynamicObjectUtil.getDynamicObjectCollection(doTicketType, "tictgoodsentry");
        if (CollectionUtils.isEmpty(docGoodsEntry) || CollectionUtils.isEmpty(docTictGoods)) {
            return mapResult;
        }

        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            String seq = DynamicObjectUtil.getString(doGoodsEntry, "seq");
            for (DynamicObject goods : docTictGoods) {
                String goodsType =  DynamicObjectUtils.getString(goods, "type");
                long goodsClassifyId = DynamicObjectUtils.getPkValue(goods, "goodsclassify");
                // The rule's class and all its child classes count as a match for class rules.
                Set<Object> classIds = ItemClassNodeUtil.queryChildItemClass(new HashSet<>(Collections.singleton(goodsClassifyId)));
                long goodsId = 0;
                long brandId = DynamicObjectUtils.getPkValue(goods, "brand");
                List<Long> saleAttrIds = new ArrayList<>(0);
                List<Long> invTypeIds = new ArrayList<>(0);

                DynamicObjectCollection docSaleAttr = DynamicObjectUtils.getDynamicObjectCollection(goods, "saleattr");
                if (!CollectionUtils.isEmpty(docSaleAttr)) {
                    saleAttrIds = MultiBaseDataUtil.getMultiF7PKValueList(docSaleAttr);
                }
                DynamicObjectCollection docInvType = DynamicObjectUtils.getDynamicObjectCollection(goods, "invttype");
                if (!CollectionUtils.isEmpty(docInvType)) {
                    invTypeIds = MultiBaseDataUtil.getMultiF7PKValueList(docInvType);
                }

                // Rule type "1" needs the same goods, "2" a class match, "3" the same brand, "5"
                // both class and brand; other types match any goods.
                switch (goodsType) {
                    case "1":
                        goodsId = DynamicObjectUtils.getPkValue(goods, "goods");
                        if (DynamicObjectUtils.getPkValue(doGoodsEntry, "goodsid") != goodsId) {
                            continue;
                        }
                        break;
                    case "2":
                        if (!TicketAmountHelper.isMatchGoodsClass(classIds, Collections.singletonList(doGoodsEntry))) {
                            continue;
                        }
                        break;
                    case "3":
                        if (DynamicObjectUtils.getPkValue(doGoodsEntry, "brand") != brandId) {
                            continue;
                        }
                        break;
                    case "5":
                        if (!TicketAmountHelper.isMatchGoodsClass(classIds, Collections.singletonList(doGoodsEntry))
                                || DynamicObjectUtils.getPkValue(doGoodsEntry, "brand") != brandId) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }

                // Sale attributes and inventory types on the rule must match as well.
                if (!TicketAmountHelper.isMatchSaleAttrOrInvType(saleAttrIds, invTypeIds, Collections.singletonList(doGoodsEntry))) {
                    continue;
                }

                if (StringUtils.equals("0", usageMode) || StringUtils.equals("1", usageMode)) {
                    BigDecimal balAmount = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "balamount");
                    sumAmount = sumAmount.add(balAmount);
                    if (StringUtils.isEmpty(goodsSeq)) {
                        goodsSeq = seq;
                    } else {
                        goodsSeq = goodsSeq + "," + seq;
                    }
                    // A row counts once, at the first rule it matches.
                    break;
                } else if (StringUtils.equals("2", usageMode)) {
                    BigDecimal balPrice = DynamicObjectUtil.getBigDecimal(doGoodsEntry, "discountprice");
                    sumAmount = sumAmount.add(balPrice);
                    mapResult.put(seq, sumAmount);
                    return mapResult;
                }
            }
        }


        if (StringUtils.isNotEmpty(goodsSeq)) {
            // E.g. rows 1 and 3 with balamount 50 and 100 give {"1,3": 150}; no match gives an
            // empty map.
            mapResult.put(goodsSeq, sumAmount);
        }
        return mapResult;
    }


    /**
     * Builds and returns a new empty message without reading the pay result.
     */
    protected static StringBuilder getPayErrorMsg(PayResult payResult) {
        StringBuilder msg = new StringBuilder();
        return msg;
    }


    /**
     * Marks a ticket as sent and activated by this order and flags the order as having activated a
     * ticket; neither object is saved here.
     */
    private static void updatePosSaleOrder(DynamicObject ticketInfoDyn, DynamicObject posSaleOrderDyn) {
        ticketInfoDyn.set("ticketstatus", TicketStatusEnum.SEND.getName());
        ticketInfoDyn.set("activateposorderid", posSaleOrderDyn.getPkValue());
        ticketInfoDyn.set("activateposorderno", posSaleOrderDyn.getString("billno"));

        // 零售订单上增加 是否激活抵用券 标识
        posSaleOrderDyn.set("isactivateticket", true);
    }

    /**
     * 零售退货 反激活卡券
     * 
     * @param saleReturn
     */
    public static void unActivateTicket(DynamicObject saleReturn) {
        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleReturn, "goodsentryentity");
        if (CollectionUtils.isEmpty(docGoodsEntry))
            return;

        try {
            Set<Long> lstSrcBillId = new HashSet<>(0);

            for (DynamicObject doGoodsEntry : docGoodsEntry) {
                if (DynamicObjectUtils.getBoolean(doGoodsEntry, "ispresent")) // 过滤赠品
                    continue;

                long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");
                lstSrcBillId.add(entrySrcBillId);
            }

            // 查找零售订单 是否激活抵用券 非赠品
            QFilter filter = new QFilter("Id", "in", lstSrcBillId.toArray()); // 原始单据字段
            filter.and("isactivateticket", "=", true);
            filter.and("goodsentryentity.ispresent", "=", false);
            filter.and("goodsentryentity.isbook", "=", false);

            // 只查找非赠品的
            DynamicObjectCollection docSrcBill = QueryServiceHelper.query("ocpos_saleorder", "Id,isactivateticket,goodsentryentity.goodsid as goodsid,goodsentryentity.Id as srcbillentryid," + "goodsentryentity.linereceivableamount as linereceivableamount," + "goodsentryentity.linerefundamount as linerefundamount", filter.toArray()); // 筛选已激活的零售订单

            if (docSrcBill == null || docSrcBill.size() == 0)
                return;

            lstSrcBillId.clear();
            List<DynamicObject> lstUpdateTicket = new ArrayList<>(0);
            for (DynamicObject x : docSrcBill) { // 查找赠送状态的卡券
                lstSrcBillId.add(DynamicObjectUtils.getLong(x, "Id"));
            }
            QFilter ticketFilter = new QFilter("olinvitateid", ">", 0L);
            ticketFilter.and("ticketstatus", "=", TicketStatusEnum.SEND.getName());
            ticketFilter.and("activateposorderid", "in", lstSrcBillId.toArray());
            DynamicObject[] ticketInfoDynArr = BusinessDataServiceHelper.load("ocdbd_ticketinfo", "id,number,name,vipid,auditdate,ticketstatus,tickettypeid," + "olinvitateid,activateposorderid,activateposorderno", ticketFilter.toArray()); // 筛选已激活的卡券

            Map<Long, List<DynamicObject>> mapSrcBill = docSrcBill.stream().collect(Collectors.groupingBy(g -> DynamicObjectUtils.getLong(g, "Id")));
            // 处理卡券
            for (Map.Entry<Long, List<DynamicObject>> entry : mapSrcBill.entrySet()) {
                long id = entry.getKey();
                List<DynamicObject> posItemDynArr = entry.getValue();
                List<DynamicObject> lstTicket = Arrays.stream(ticketInfoDynArr).filter(x -> DynamicObjectUtils.getLong(x, "activateposorderid") == id).collect(Collectors.toList());
                if (lstTicket.size() == 0 || posItemDynArr.size() == 0)
                    continue;

                for (DynamicObject ticketInfoDyn : lstTicket) {
                    DynamicObject olInvitationDyn = ticketInfoDyn.getDynamicObject("olinvitateid");
                    if (olInvitationDyn == null)
                        continue;
                    boolean isApplyAllItem = olInvitationDyn.getBoolean("isallgoods");// 全部商品
                    BigDecimal activateAmount = DynamicObjectUtils.getBigDecimal(olInvitationDyn, "activateamount");// 激活金额
                                                                                                                    // 用于判断实收金额
                                                                                                                    // 是否>=激活金额...
                    if (isApplyAllItem) { // 全部商品
                        BigDecimal totalRealAmount = BigDecimal.ZERO;
                        for (DynamicObject posItemDynRow : posItemDynArr) {
                            if (DynamicObjectUtils.getBoolean(posItemDynRow, "isbook")) { // 跳过预订商品
                                continue;
                            }

                            BigDecimal lineReceivableAmount = posItemDynRow.getBigDecimal("linereceivableamount");
                            // 减去实际退货金额
                            long entryId = DynamicObjectUtils.getLong(posItemDynRow, "srcbillentryid");
                            DynamicObject doGoodsEntry = docGoodsEntry.stream().filter(x -> DynamicObjectUtils.getLong(x, "srcbillentryid") == entryId).findFirst().orElse(null);
                            if (doGoodsEntry != null) {
                                BigDecimal retLineReceivableAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "linereceivableamount").abs();
                                lineReceivableAmount = lineReceivableAmount.subtract(retLineReceivableAmount);
                            } else {
                                BigDecimal lineRefundAmount = DynamicObjectUtils.getBigDecimal(posItemDynRow, "linerefundamount").abs();
                                lineReceivableAmount = lineReceivableAmount.subtract(lineRefundAmount);
                            }

                            totalRealAmount = totalRealAmount.add(lineReceivableAmount);
                        }

                        if (totalRealAmount.compareTo(activateAmount) >= 0) { // 实收金额>=激活金额
                            continue;
                        }
                    } else {
                        // itemAmountMap 里的 Key 是商品，Value 是满足抵用券的商品总金额
                        long ticketTypeID = DynamicObjectUtils.getPkValue(ticketInfoDyn, "tickettypeid");
                        DynamicObjectCollection ticketTypeDynArr = DynamicObjectUtils.getDynamicObjectCollection(olInvitationDyn, "tickettypeentry");
                        DynamicObject ticketTypeRowDyn = ticketTypeDynArr.stream().filter(item -> DynamicObjectUtils.getPkValue(item, "tickettypeid") == ticketTypeID).findFirst().orElse(null);
                        if (ticketTypeRowDyn == null)
                            continue;

                        DynamicObjectCollection itemDynArr = DynamicObjectUtils.getDynamicObjectCollection(ticketTypeRowDyn, "usecondentryentity");
                        Map<Long, BigDecimal> itemAmountMap = new HashMap<>(0);
                        for (DynamicObject posItemDynRow : posItemDynArr) {
                            if (DynamicObjectUtils.getBoolean(posItemDynRow, "isbook")) { // 跳过预订商品
                                continue;
                            }

                            long itemID = DynamicObjectUtils.getPkValue(posItemDynRow, "goodsid");
                            BigDecimal lineReceivableAmount = posItemDynRow.getBigDecimal("linereceivableamount");
                            // 减去实际退货金额
                            long entryId = DynamicObjectUtils.getLong(posItemDynRow, "srcbillentryid");
                            DynamicObject doGoodsEntry = docGoodsEntry.stream().filter(x -> DynamicObjectUtils.getLong(x, "srcbillentryid") == entryId).findFirst().orElse(null);
                            if (doGoodsEntry != null) {
                                BigDecimal retLineReceivableAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "linereceivableamount").abs();
                                lineReceivableAmount = lineReceivableAmount.subtract(retLineReceivableAmount);
                            } else {
                                BigDecimal lineRefundAmount = DynamicObjectUtils.getBigDecimal(posItemDynRow, "linerefundamount").abs();
                                lineReceivableAmount = lineReceivableAmount.subtract(lineRefundAmount);
                            }
                            itemAmountMap.put(itemID, lineReceivableAmount);
                        }

                        BigDecimal totalAmount = BigDecimal.ZERO;// 总金额
                        for (DynamicObject itemDyn : itemDynArr) {
                            BigDecimal itemAmount = itemAmountMap.get(DynamicObjectUtils.getPkValue(itemDyn, "goods"));
                            totalAmount = itemAmount == null ? totalAmount : totalAmount.add(itemAmount);
                        }
                        if (totalAmount.compareTo(activateAmount) >= 0) { // 实收金额>=激活金额
                            continue;
                        }
                    }
                    ticketInfoDyn.set("ticketstatus", TicketStatusEnum.WAIT_ACTIVATE.getName());
                    ticketInfoDyn.set("activateposorderid", 0L);
                    ticketInfoDyn.set("activateposorderno", ""); // 恢复为待激活
                    lstUpdateTicket.add(ticketInfoDyn);
                }
            }

            if (lstUpdateTicket.size() > 0) {
                for (DynamicObject ticketInfoDyn : lstUpdateTicket) {
                    ticketInfoDyn.set("activateposorderno", DynamicObjectUtils.getString(saleReturn, "billno"));
                    TicketsInfoHelper.saveActivateTicketActionFlow(ticketInfoDyn, saleReturn, OptionDirectEnum.OPTIONDIRECT_NEG, TicketFlowOperTypeEnum.TICKET_ACTIVATE, "gcm_ticketactivate");
                    ticketInfoDyn.set("activateposorderno", "");
                }

                SaveServiceHelper.save(lstUpdateTicket.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            logger.error("零售退货单单号：" + DynamicObjectUtils.getString(saleReturn, "billno") + "礼券反激活失败", e);
        }
    }

    public static void activateTicket(DynamicObject saleOrder) {
        String srcBizType = DynamicObjectUtils.getString(saleOrder, "srcbiztype");
        if (DynamicObjectUtils.getBoolean(saleOrder, "isactivateticket") && StringUtils.equals(srcBizType, "H"))
            return;

        // 卡券场景下，激活抵用券
        long vipId = DynamicObjectUtils.getPkValue(saleOrder, "member");
        Date saleEndTime = DynamicObjectUtils.getDate(saleOrder, "saleendtime");

        // 查找待激活的卡券
        QFilter ticketFilter = new QFilter("olinvitateid", ">", 0L);
        ticketFilter.and("activateposorderid", "=", 0L); // 没被激活的
        ticketFilter.and("vipid", "=", vipId);
        ticketFilter.and("auditdate", "<", saleEndTime); // 审核时间需小于零售订单的销售结束时间
        ticketFilter.and("ticketstatus", "=", TicketStatusEnum.WAIT_ACTIVATE.getName());
        DynamicObject[] ticketInfoDynArr = BusinessDataServiceHelper.load("ocdbd_ticketinfo", "id,number,name,vipid,auditdate,ticketstatus,tickettypeid," + "olinvitateid,activateposorderid,activateposorderno", ticketFilter.toArray());

        // 不满足条件时 continue 跳到下一张卡券，激活一张后使用 return 结束
        for (DynamicObject ticketInfoDyn : ticketInfoDynArr) {
            DynamicObject olInvitationDyn = ticketInfoDyn.getDynamicObject("olinvitateid");
            if (olInvitationDyn == null)
                continue;
            boolean isApplyAllItem = olInvitationDyn.getBoolean("isallgoods");// 全部商品
            BigDecimal activateAmount = DynamicObjectUtils.getBigDecimal(olInvitationDyn, "activateamount");// 激活金额
                                                                                                            // 用于判断实收金额
                                                                                                            // 是否>=激活金额...
            DynamicObjectCollection posItemDynArr = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");

            BigDecimal totalRealAmount = BigDecimal.ZERO;// 实收金额
            for (DynamicObject posItemDynRow : posItemDynArr) {
                if (DynamicObjectUtils.getBoolean(posItemDynRow, "isbook")) { // 跳过预订商品
                    continue;
                }

                BigDecimal lineReceivableAmount = posItemDynRow.getBigDecimal("linereceivableamount");
                totalRealAmount = totalRealAmount.add(lineReceivableAmount);
            }

            if (isApplyAllItem) { // 全部商品
                if (totalRealAmount.compareTo(activateAmount) < 0) { // 实收金额 小于 激活金额
                    continue;
                }
            } else {
                // itemAmountMap 里的 Key 是商品，Value 是满足抵用券的商品总金额
                long ticketTypeID = DynamicObjectUtils.getPkValue(ticketInfoDyn, "tickettypeid");
                DynamicObjectCollection ticketTypeDynArr = DynamicObjectUtils.getDynamicObjectCollection(olInvitationDyn, "tickettypeentry");
                DynamicObject ticketTypeRowDyn = ticketTypeDynArr.stream().filter(x -> DynamicObjectUtils.getPkValue(x, "tickettypeid") == ticketTypeID).findFirst().orElse(null);
                if (ticketTypeRowDyn == null)
                    continue;

                DynamicObjectCollection itemDynArr = DynamicObjectUtils.getDynamicObjectCollection(ticketTypeRowDyn, "usecondentryentity");
                posItemDynArr = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");

                Map<Long, BigDecimal> itemAmountMap = new HashMap<>(0);
                for (DynamicObject posItemDynRow : posItemDynArr) {
                    if (DynamicObjectUtils.getBoolean(posItemDynRow, "isbook")) { // 跳过预订商品
                        continue;
                    }

                    long itemID = DynamicObjectUtils.getPkValue(posItemDynRow, "goodsid");
                    BigDecimal lineReceivableAmount = posItemDynRow.getBigDecimal("linereceivableamount");
                    itemAmountMap.put(itemID, lineReceivableAmount);
                }

                BigDecimal totalAmount = BigDecimal.ZERO;// 总金额
                for (DynamicObject itemDyn : itemDynArr) {
                    BigDecimal itemAmount = itemAmountMap.get(DynamicObjectUtils.getPkValue(itemDyn, "goods"));
                    totalAmount = itemAmount == null ? totalAmount : totalAmount.add(itemAmount);
                }
                if (totalAmount.compareTo(activateAmount) < 0) { // 实收金额 小于 激活金额
                    continue;
                }
            }

            updatePosSaleOrder(ticketInfoDyn, saleOrder);
            SaveServiceHelper.save(new DynamicObject[] { ticketInfoDyn });
            TicketsInfoHelper.saveActivateTicketActionFlow(ticketInfoDyn, saleOrder, OptionDirectEnum.OPTIONDIRECT_RIGHT, TicketFlowOperTypeEnum.TICKET_ACTIVATE, "gcm_ticketactivate");
            return;
        }
    }

    public static Map<String, Object> getReturnRuleDiscountAmount(DynamicObject saleOrder, boolean isChange) {


        boolean checkStatus = true,  checkPoint = true,  isPointEqualsValueDed = false, isPointCustCstp = false,
                isTicketEqualsValueDed = false,  isTicketCustCstp = false;
        BigDecimal ticketDiscountAmt = BigDecimal.ZERO, integralDiscountAmt = BigDecimal.ZERO;
        StringBuilder msgTicket = new StringBuilder(), msgPoint = new StringBuilder();
        boolean isNotConfirm = DynamicObjectUtils.getBoolean(saleOrder, "notconfirm");
        String changeItemType = DynamicObjectUtils.getString(saleOrder, "changeitemtype");

        if (isNotConfirm) {
            return null;
        }
        if (isChange && !StringUtils.equals("2", changeItemType)) {
            return null;
        }

        // 退分积分规则的启用状态
        long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
        String pointReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "pointreturnmode");
        String ticketReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "cashcouponreturnmode");

        // 等值兑现  || 客补券    需要获取上次使用的优惠券 的优惠金额ticketDiscountAmt
        if (ticketReturnMode.equals(ReturnModelEnum.CustomerCompensation.getValue()) || ticketReturnMode.equals(ReturnModelEnum.DeductionByValue.getValue())) {
            // 上次使用的优惠券
            ticketDiscountAmt = getDiscountAmount(saleOrder, "coupondiscount", isChange);
            if (ticketReturnMode.equals(ReturnModelEnum.CustomerCompensation.getValue())) {
                isTicketCustCstp = true;
            } else if (ticketReturnMode.equals(ReturnModelEnum.DeductionByValue.getValue())) {
                isTicketEqualsValueDed = true;
            }
        }

        // 等值兑现  || 客补券    需要获取上次使用的积分 的优惠金额integralDiscountAmt
        if (pointReturnMode.equals(ReturnModelEnum.CustomerCompensation.getValue()) || pointReturnMode.equals(ReturnModelEnum.DeductionByValue.getValue())) {
            integralDiscountAmt = getDiscountAmount(saleOrder, "integraldistamount", isChange);
            if (pointReturnMode.equals(ReturnModelEnum.CustomerCompensation.getValue())) {
                isPointCustCstp = true;
            } else if (pointReturnMode.equals(ReturnModelEnum.DeductionByValue.getValue())) {
                isPointEqualsValueDed = true;
            }
        }

        String bizType = DynamicObjectUtils.getString(saleOrder, "biztype");
        long initialBillId = DynamicObjectUtils.getLong(saleOrder, "initialbillid");
        long sourceBillId = DynamicObjectUtils.getLong(saleOrder, "sourcebillid");

        if (initialBillId == 0) {
            return null;
        }

        if (sourceBillId == 0) {
            return null;
        }

        DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");

        if (CollectionUtils.isEmpty(docGoodsEntry)) {
            return null;
        }

        // 获取订单原单单据id
        List<Long> lstSourceBillId = new ArrayList<>(0);

        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            // 赠品不需要查询
            boolean isPresent = DynamicObjectUtils.getBoolean(doGoodsEntry, "ispresent");

            if (isPresent) {
                continue;
            }

            long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");

            if (!lstSourceBillId.contains(entrySrcBillId)) {
                lstSourceBillId.add(entrySrcBillId);
            }
        }

        if (CollectionUtils.isEmpty(lstSourceBillId)) {
            return null;
        }
        // 查询销售订单单据，做比较
        DynamicObjectType billDt = (DynamicObjectType) ORM.create().getDataEntityType("ocpos_saleorder");
        DynamicObject[] srcSaleOrderBills = BusinessDataServiceHelper.load(lstSourceBillId.toArray(), billDt);
        if (srcSaleOrderBills == null || srcSaleOrderBills.length == 0) {
            return null;
        }

        List<DynamicObject> lstSrcSaleOrderBills = Arrays.asList(srcSaleOrderBills);

        if (ticketDiscountAmt.compareTo(BigDecimal.ZERO) == 0) {
            // 1.0  需要判断优惠券是否提前使用
            checkStatus = checkTicketStatus(saleOrder, msgTicket);
        }

        if (integralDiscountAmt.compareTo(BigDecimal.ZERO) == 0) {
            // 2.0 校验用户使用积分的余额是否足够
            checkPoint = checkPointBalance(saleOrder, msgPoint);
        }
        Map<String, BigDecimal> mapGiftValue = new HashMap<>(0);
        // 3.0 获取赠品不退的金额

        BigDecimal giftDiscountAmount = getGiftDiscountAmount(saleOrder, lstSrcSaleOrderBills, mapGiftValue, isChange);

        if (checkPoint && checkStatus && giftDiscountAmount.compareTo(BigDecimal.ZERO) == 0 && ticketDiscountAmt.compareTo(BigDecimal.ZERO) == 0
                && integralDiscountAmt.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }

        // 6.0 处理退券退积分的金额
        for (DynamicObject doGoodsEntry : docGoodsEntry) {
            long entrySrcBillId = DynamicObjectUtils.getLong(doGoodsEntry, "entrysrcbillid");
            DynamicObject srcSaleOrder = lstSrcSaleOrderBills.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == entrySrcBillId).findFirst().orElse(null);
            if (srcSaleOrder == null) {
                continue;
            }

            boolean isContinue = false;

            DynamicObjectCollection docSrcGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(srcSaleOrder, "goodsentryentity");
            DynamicObjectCollection docSrcTicketEntry = DynamicObjectUtils.getDynamicObjectCollection(srcSaleOrder, "ticketsendentity");

            DynamicObjectCollection docSrcIntegralEntry = DynamicObjectUtils.getDynamicObjectCollection(srcSaleOrder, "sendintegralentity");

            String seq = DynamicObjectUtils.getString(doGoodsEntry, "seq");

            if (!isTicketCustCstp && !isTicketEqualsValueDed && !checkStatus) {
                if (isChange) {
                    // 是否可变价
                    String saleOption = DynamicObjectUtils.getString(doGoodsEntry, "saleoption");
                    if (!StringUtils.equals(saleOption, "0")) {
                        isContinue = true;
                    }
                } else {
                    if (StringUtils.equals(bizType, BizTypeEnum.CANCELORDER.getValue())) {
                        if (docSrcTicketEntry.stream().anyMatch(x -> Arrays.stream(DynamicObjectUtils.getString(x, "goodsseq").split(",")).collect(Collectors.toList()).contains(seq) && !DynamicObjectUtils.getBoolean(x, "tisexecute"))) {
                            isContinue = true;
                        }
                    }
                }
                long srcBillEntryId = DynamicObjectUtils.getLong(doGoodsEntry, "srcbillentryid");

                DynamicObject doSrcGoodsEntry = docSrcGoodsEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == srcBillEntryId).findFirst().orElse(null);

                if (doSrcGoodsEntry != null) {
                    if (DynamicObjectUtils.getBigDecimal(doSrcGoodsEntry, "coupondiscount").compareTo(DynamicObjectUtils.getBigDecimal(doSrcGoodsEntry, "adretcoupondiscamount").abs()) == 0) {
                        isContinue = true;
                    }
                }

                if (!isContinue) {
                    BigDecimal couponDiscount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "coupondiscount");
                    ticketDiscountAmt = ticketDiscountAmt.add(couponDiscount);
                }
            }
            isContinue = false;
            if (!isPointCustCstp && !isPointEqualsValueDed && !checkPoint) {
                if (isChange) {
                    // 是否可变价
                    String saleOption = DynamicObjectUtils.getString(doGoodsEntry, "saleoption");
                    if (!StringUtils.equals(saleOption, "0")) {
                        isContinue = true;
                    }
                } else if (StringUtils.equals(bizType, BizTypeEnum.CANCELORDER.getValue())) {
                    // As for coupons, the cancel-order check runs only outside change mode.
                    if (docSrcIntegralEntry.stream().anyMatch(x -> Arrays.stream(DynamicObjectUtils.getString(x, "insgoodsseq").split(",")).collect(Collectors.toList()).contains(seq) && !DynamicObjectUtils.getBoolean(x, "insisexecute"))) {
                        isContinue = true;
                    }
                }

                long srcBillEntryId = DynamicObjectUtils.getLong(doGoodsEntry, "srcbillentryid");

                DynamicObject doSrcGoodsEntry = docSrcGoodsEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == srcBillEntryId).findFirst().orElse(null);

                if (doSrcGoodsEntry != null) {
                    if (DynamicObjectUtils.getBigDecimal(doSrcGoodsEntry, "integraldistamount").compareTo(DynamicObjectUtils.getBigDecimal(doSrcGoodsEntry, "adretintegraldistamount").abs()) == 0) {
                        isContinue = true;
                    }
                }

                if (!isContinue) {
                    BigDecimal integralDistAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "integraldistamount");
                    integralDiscountAmt = integralDiscountAmt.add(integralDistAmount);
                }
            }
        }


        if (ticketDiscountAmt.compareTo(BigDecimal.ZERO) == 0 && integralDiscountAmt.compareTo(BigDecimal.ZERO) == 0
                && giftDiscountAmount.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        BigDecimal receivableAmount =  DynamicObjectUtils.getBigDecimal(saleOrder, "sumbalamount");
        Map<String, Object> mapResult = new HashMap<>(0);

        mapResult.put("giftdiscountamount", giftDiscountAmount);
        mapResult.put("coupondiscount", ticketDiscountAmt);
        mapResult.put("integraldistamount", integralDiscountAmt);
        mapResult.put("receivableamount", receivableAmount);
        mapResult.put("pointreturnmode", pointReturnMode);
        mapResult.put("cashcouponreturnmode", ticketReturnMode);
        mapResult.put("giftvalue", mapGiftValue);
        return mapResult;
    }

    public static BigDecimal getSumAmount(String[] goodsSeqArray, DynamicObjectCollection goodsEntry, String key) {
        if (CollectionUtils.isEmpty(goodsEntry))
            return BigDecimal.ZERO;

        BigDecimal sumAmount = BigDecimal.ZERO;

        for (String goodsSeq : goodsSeqArray) {
            DynamicObject doGoodsEntry = goodsEntry.stream().filter(x -> goodsSeq.equals(DynamicObjectUtils.getString(x, "seq"))).findFirst().orElse(null);
            if (doGoodsEntry != null) {
                sumAmount = sumAmount.add(DynamicObjectUtils.getBigDecimal(doGoodsEntry, key));
            }
        }

        return sumAmount;
    }

    public static BigDecimal getGiftDiscountAmount(DynamicObject saleOrder, List<DynamicObject> lstSrcSaleOrderBills, Map<String, BigDecimal> mapGiftValue,
                                                   boolean isChange) {
        DynamicObjectCollection goodsEntryData = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
        if (CollectionUtils.isEmpty(goodsEntryData))
            return BigDecimal.ZERO;

        DynamicObjectCollection giftEntryData = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsendentity");

        BigDecimal giftDiscountAmount = BigDecimal.ZERO;
        for (DynamicObject goodsEntry : goodsEntryData) {

            if (isChange) {
                // 是否可变价
                String saleOption = DynamicObjectUtils.getString(goodsEntry, "saleoption");

                boolean isPresent = DynamicObjectUtils.getBoolean(goodsEntry, "ispresent");

                if (!StringUtils.equals(saleOption, "0") || isPresent) {
                    continue;
                }
            }

            long entrySrcBillId = DynamicObjectUtils.getLong(goodsEntry, "entrysrcbillid");

            DynamicObject srcSaleOrder = lstSrcSaleOrderBills.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == entrySrcBillId).findFirst().orElse(null);

            if (srcSaleOrder == null) {
                continue;
            }

            DynamicObjectCollection docSrcGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(srcSaleOrder, "goodsentryentity");
            if (CollectionUtils.isEmpty(docSrcGoodsEntry)) {
                continue;
            }

            long srcBillEntryId = DynamicObjectUtils.getLong(goodsEntry, "srcbillentryid");

            DynamicObject srcGoodsEntry = docSrcGoodsEntry.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == srcBillEntryId).findFirst().orElse(null);

            if (srcGoodsEntry == null) {
                continue;
            }

            BigDecimal srcGiftQty = BigDecimal.ZERO;
            BigDecimal giftQty = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(giftEntryData)) {
                String seq = DynamicObjectUtils.getString(goodsEntry, "seq");

                for (DynamicObject giftData : giftEntryData) {
                    String goodsSeq = DynamicObjectUtils.getString(giftData, "sendgoodsseq");

                    if (StringUtils.isEmpty(goodsSeq) || !Arrays.asList(goodsSeq.split(",")).contains(seq)) {
                        continue;
                    }

                    srcGiftQty = srcGiftQty.add(DynamicObjectUtils.getBigDecimal(giftData, "sendqty"));

                    int goodsSendSeq = DynamicObjectUtils.getInt(giftData, "seq");

                    DynamicObject goodsSendEntry = goodsEntryData.stream().filter(x -> DynamicObjectUtils.getInt(x, "promoteseq") == goodsSendSeq
                            && DynamicObjectUtils.getString(x, "gifttype").equals(GiftTypeEnum.MANUALNEW.getValue())).findFirst().orElse(null);
                    if (goodsSendEntry == null) {
                        continue;
                    }
                    giftQty = giftQty.add(DynamicObjectUtils.getBigDecimal(goodsSendEntry, "saleqty"));
                }
            }

            DynamicObjectCollection docPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(srcGoodsEntry, "salesorderpromote");
            BigDecimal promoteQty = BigDecimal.ZERO;
            BigDecimal goodsQty = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(docPromoteEntry)) {
                for (DynamicObject doPromoteEntry : docPromoteEntry) {
                    if (DynamicObjectUtils.getDynamicObject(doPromoteEntry, "promotegoodsid") == null) {
                        continue;
                    }
                    int promoteGoodsSeq = DynamicObjectUtils.getInt(doPromoteEntry, "promotegoodsseq");
                    if (promoteGoodsSeq > 0) {
                        DynamicObject goodsData = goodsEntryData.stream().filter(x -> DynamicObjectUtils.getInt(x, "seq") == promoteGoodsSeq
                                && StringUtils.equals(DynamicObjectUtils.getString(x, "gifttype"), GiftTypeEnum.PROMOTENEW.getValue())).findFirst().orElse(null);

                        if (goodsData != null) {
                            goodsQty = goodsQty.add(DynamicObjectUtils.getBigDecimal(goodsData, "saleqty"));
                        }
                    }
                    promoteQty = promoteQty.add(DynamicObjectUtils.getBigDecimal(doPromoteEntry, "promotsaleqty"));
                }
            }

            BigDecimal srcGiftDiscAmount = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "giftdiscountamount").negate();
            if (srcGiftDiscAmount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            BigDecimal srcAdRetGiftDiscAmt = DynamicObjectUtils.getBigDecimal(srcGoodsEntry, "adretgiftdiscamount");

            BigDecimal mustRetQty = DynamicObjectUtils.getBigDecimal(goodsEntry, "mustretqty");
            BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(goodsEntry, "saleqty");

            if (srcGiftDiscAmount.compareTo(srcAdRetGiftDiscAmt) != 0 && mustRetQty.compareTo(BigDecimal.ZERO) != 0) {
                boolean isPromoteQty = false;
                if (promoteQty.abs().compareTo(goodsQty.abs()) == 0) {
                    isPromoteQty = true;
                }
                boolean isGiftQty = false;
                if (srcGiftQty.abs().compareTo(giftQty.abs()) == 0) {
                    isGiftQty = true;
                }
                if (isGiftQty && isPromoteQty) {
                    continue;
                }

                String goodsSeq = DynamicObjectUtils.getString(goodsEntry, "seq");

                BigDecimal giftAmount = srcGiftDiscAmount.subtract(srcAdRetGiftDiscAmt);

                if (giftAmount.compareTo(BigDecimal.ZERO) >= 0)
                    continue;

                BigDecimal lineDiscountAmount;

                if (mustRetQty.compareTo(saleQty) == 0) {
                    lineDiscountAmount = giftAmount;
                } else {
                    // 按退货数量分摊赠品优惠金额
                    lineDiscountAmount = ((giftAmount.divide(mustRetQty, 2, RoundingMode.HALF_UP)).multiply(saleQty));
                }

                mapGiftValue.put(goodsSeq, lineDiscountAmount);

                giftDiscountAmount = giftDiscountAmount.add(lineDiscountAmount);
            }
        }
        return giftDiscountAmount;
    }

	/*
	 * 零售订单工具类 零售订单相关公共方法都放在这里面
	 */

	/**
	 * 校验券判断
	 */
	public static boolean checkTicketStatus(DynamicObject saleOrder, StringBuilder msg)
	{
		//单据不需要确认，直接提交
		boolean isNotConfirm = DynamicObjectUtils.getBoolean(saleOrder, "notconfirm");
		if (isNotConfirm) {
			return true;
		}

		long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
		long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
		String bizType = DynamicObjectUtils.getString(saleOrder, "biztype");
		if (StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) {
			return true;
		}
		long initialBillId = DynamicObjectUtils.getLong(saleOrder, "initialbillid");
		if (initialBillId == 0) {
			return false;
		}
		DynamicObject initSaleOrder = BusinessDataServiceHelper
				.loadSingle(initialBillId, "ocpos_saleorder");

		//优惠券退货模式
		String cashCoupOnReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "cashcouponreturnmode");
		if (StringUtils.equals(cashCoupOnReturnMode, ReturnModelEnum.FixedRules.getValue())) {
			//优惠券固定规定，系统检查退货商品明细中是否有送券，对应送券是否已被使用，有则提示禁止退货
			DynamicObjectCollection entryEntities = DynamicObjectUtils
					.getDynamicObjectCollection(saleOrder, "goodsentryentity");
			if (CollectionUtils.isEmpty(entryEntities)) {
				logger.error("\u5546\u54c1\u660e\u7ec6\u4e3a\u7a7a");
				return false;
			}
			Object[] lstId = entryEntities.stream()
					.map(x -> x.getLong("entrysrcbillid")).toArray();
			//查询原单对应明细行
			DynamicObjectType billDt = (DynamicObjectType) ORM.create()
					.getDataEntityType("ocpos_saleorder");
			DynamicObject[] srcSaleOrderBills = BusinessDataServiceHelper.load(lstId, billDt);
			if (srcSaleOrderBills.length == 0) {
				logger.error("\u672a\u83b7\u53d6\u5230\u6e90\u5355\u4fe1\u606f");
				return false;
			}

			//获取优惠券
			List<Long> lstExeBillId = new ArrayList<>(0);
			List<Long> lstTicketTypeId = new ArrayList<>(0);
			BigDecimal ticketQty = checkSendEntry(initSaleOrder, saleOrder, "ticketsendentity",
					"ticketexebillid", "tickettype", "coupontype", "qty",
					"goodsseq", "ticketrettype", lstExeBillId, null, null, lstTicketTypeId,
					null, null);
			if (CollectionUtils.isEmpty(lstExeBillId) || CollectionUtils.isEmpty(lstTicketTypeId)
					|| ticketQty.compareTo(BigDecimal.ZERO) == 0) {
				return false;
			}
			QFilter qFilter = new QFilter("giftbillid", "in", lstExeBillId.toArray());
			qFilter.and("ticketstatus", "=", TicketStatusEnum.SEND.getName());
			qFilter.and("tickettypeid", "in", lstTicketTypeId.toArray());
			DynamicObjectCollection tickets = QueryServiceHelper
					.query("ocdbd_ticketinfo", "id", qFilter.toArray());
			//如果已核销
			if (CollectionUtils.isEmpty(tickets)
					|| CommonUtil.formatObjectToDecimal(tickets.size()).compareTo(ticketQty) < 0) {
				msg.append("\u8d60\u9001\u7684\u4f18\u60e0\u5238\u5df2\u88ab\u6838\u9500\u4f7f\u7528\uff0c\u8bf7\u9009\u62e9\u4f18\u60e0\u5904\u7406\uff01");
			}
			return msg.length() <= 0;
		}
		return true;
	}

	/**
	 * 券判断根据明细赠送汇总
	 */
	private static BigDecimal checkSendEntry(DynamicObject initSaleOrder, DynamicObject saleReturn,
			String sendEntityKey, String exeBillIdKey, String sendTypeKey, String promoteSendTypeKey,
			String sendQtyKey, String exeSeqKey, String retTypeKey, List<Long> lstExeBillId,
			Map<Integer, Object> seqSyncRetTypeValue, Map<Integer, Object> seqPromoteSyncRetTypeValue,
			List<Long> lstSendTypeId, List<DynamicObject> lstSend, List<DynamicObject> lstPromote)
	{
		BigDecimal sendQty = BigDecimal.ZERO;

		DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(saleReturn, "goodsentryentity");
		DynamicObjectCollection iniGoodsEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
		DynamicObjectCollection docSendEntry = DynamicObjectUtils.getDynamicObjectCollection(saleReturn, sendEntityKey);
		DynamicObjectCollection iniSendEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, sendEntityKey);

		if (CollectionUtils.isEmpty(iniGoodsEntryCollection) || CollectionUtils.isEmpty(entryEntities)) {
			return sendQty;
		}
		List<Integer> lstSendSeq = new ArrayList<>(0);
		List<String> lstPromoteData = new ArrayList<>(0);

		for (DynamicObject doGoodsEntry : entryEntities) {
			//是否赠品行
			boolean isPresent = DynamicObjectUtils.getBoolean(doGoodsEntry, "ispresent");
			//赠品行不参与汇总
			if (isPresent) {
				continue;
			}
			String iniSrcSeqStr = DynamicObjectUtils.getString(doGoodsEntry, "inisrcseq");
			List<DynamicObject> lstSendEntry = iniSendEntryCollection.stream().filter(
					x -> Arrays.asList(StringUtils.split(DynamicObjectUtils.getString(x, exeSeqKey), ","))
							.contains(iniSrcSeqStr)).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(lstSendEntry)) {
				for (DynamicObject sendEntry : lstSendEntry) {
					long exeBillId = DynamicObjectUtils.getLong(sendEntry, exeBillIdKey);
					int seq = DynamicObjectUtils.getInt(sendEntry, "seq");
					long sendTypeId = DynamicObjectUtils.getPkValue(sendEntry, sendTypeKey);

					if (exeBillId > 0) {
						String retType = DynamicObjectUtils.getString(sendEntry, retTypeKey);
						if (!lstSendSeq.contains(seq) && StringUtils.isEmpty(retType)) //根据退货类型判断是否退过
						{
							//送券行汇总
							BigDecimal qty = DynamicObjectUtils.getBigDecimal(sendEntry, sendQtyKey);
							sendQty = sendQty.add(qty);
							lstSendSeq.add(seq);

							//不存在，则新增
							if (!lstSendTypeId.contains(sendTypeId) && sendTypeId > 0) {
								lstSendTypeId.add(sendTypeId);
							}

							//不在则添加
							if (!lstExeBillId.contains(exeBillId)) {
								lstExeBillId.add(exeBillId);
							}
							if (seqSyncRetTypeValue != null) {
								seqSyncRetTypeValue.put(DynamicObjectUtils.getInt(sendEntry, "seq"), "R");
								DynamicObject doSendEntry = docSendEntry.stream().filter(
										x -> DynamicObjectUtils.getInt(x, "seq") == seq).findFirst().orElse(null);
								if (doSendEntry != null) {
									doSendEntry.set(retTypeKey, "R");
								}
								if (lstSend != null) {
									lstSend.add(sendEntry);
								}
							}
						}
						if (StringUtils.equals(retType, "R") && seqSyncRetTypeValue != null) {
							DynamicObject doSendEntry = docSendEntry.stream().filter(
									x -> DynamicObjectUtils.getInt(x, "seq") == seq).findFirst().orElse(null);
							if (doSendEntry != null) {
								doSendEntry.set(retTypeKey, "R");
							}
						}
					}
				}
			}
			//判断商品行促销赠送是否有券
			int iniSrcSeq = DynamicObjectUtils.getInt(doGoodsEntry, "inisrcseq");
			DynamicObject iniGoodsEntry = iniGoodsEntryCollection.stream().filter(
					x -> DynamicObjectUtils.getInt(x, "seq") == iniSrcSeq).findFirst().orElse(null);
			if (iniGoodsEntry == null) {
				continue;
			}
			DynamicObjectCollection iniPromoteEntryCollection = DynamicObjectUtils
					.getDynamicObjectCollection(iniGoodsEntry, "salesorderpromote");
			DynamicObjectCollection docPromoteEntryCollection = DynamicObjectUtils
					.getDynamicObjectCollection(doGoodsEntry, "salesorderpromote");
			if (CollectionUtils.isEmpty(iniPromoteEntryCollection)
					|| CollectionUtils.isEmpty(docPromoteEntryCollection)) {
				continue;
			}
			List<DynamicObject> lstPromoteEntry = iniPromoteEntryCollection.stream().filter(
					x -> DynamicObjectUtils.get(x, promoteSendTypeKey) != null).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(lstPromoteEntry)) {
				continue;
			}
			int subSeq = 0;
			//遍历有赠送类型的促销行
			for (DynamicObject promoteEntry : lstPromoteEntry) {
				subSeq++;
				long exeBillId = DynamicObjectUtils.getLong(promoteEntry, "promoteexebillid");
				long sendTypeId = DynamicObjectUtils.getPkValue(promoteEntry, promoteSendTypeKey);
				long promotionId = DynamicObjectUtils.getLong(promoteEntry, "promotionactid");
				String exeGoodsSeq = DynamicObjectUtils.getString(promoteEntry, "exegoodsseq");
				// Key that makes each promotion row count once per run: the activity, the send type
				// and the goods seq.
				String strPromoteData = promotionId + "_" + sendTypeId + "_" + exeGoodsSeq;
				if (exeBillId > 0) {
					String promoteRetType = DynamicObjectUtils.getString(promoteEntry, "promoterettype");
					if (!lstPromoteData.contains(strPromoteData) && StringUtils.isEmpty(promoteRetType)) {
						//送券行汇总
						BigDecimal qty = DynamicObjectUtils.getBigDecimal(promoteEntry, "promotsaleqty");
						sendQty = sendQty.add(qty);
						lstPromoteData.add(strPromoteData);

						//不存在，则新增
						if (!lstSendTypeId.contains(sendTypeId) && sendTypeId > 0) {
							lstSendTypeId.add(sendTypeId);
						}

						//不在则添加
						if (!lstExeBillId.contains(exeBillId)) {
							lstExeBillId.add(exeBillId);
						}
						if (seqPromoteSyncRetTypeValue != null) {
							promoteEntry.set("promoterettype", "R");
							//判断是否退过
							if (StringUtils.isEmpty(promoteRetType)) {
								seqPromoteSyncRetTypeValue.put(iniSrcSeq + subSeq, promoteEntry);
								DynamicObject doPromoteEntry = docPromoteEntryCollection.stream().filter(
										x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId
												&& StringUtils.equals(DynamicObjectUtils.getString(x, "iniexegoodsseq"), exeGoodsSeq)
												&& DynamicObjectUtils.getPkValue(x, promoteSendTypeKey) == sendTypeId).findFirst()
										.orElse(null);
								if (doPromoteEntry != null) {
									doPromoteEntry.set("promoterettype", "R");
								}
								if (lstPromote != null) {
									lstPromote.add(promoteEntry);
								}
							}
						}
					}
					if (StringUtils.equals(promoteRetType, "R") && seqPromoteSyncRetTypeValue != null) {
						DynamicObject doPromoteEntry = docPromoteEntryCollection.stream().filter(
								x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId && StringUtils
										.equals(DynamicObjectUtils.getString(x, "iniexegoodsseq"), exeGoodsSeq)
										&& DynamicObjectUtils.getPkValue(x, promoteSendTypeKey) == sendTypeId).findFirst()
								.orElse(null);
						if (doPromoteEntry != null) {
							doPromoteEntry.set("promoterettype", "R");
						}
					}
				}
			}
		}
		return sendQty;
	}

	/**
	 * 会员积分校验
	 */
	public static boolean checkPointBalance(DynamicObject saleOrder, StringBuilder msg)
	{
		long orgId = DynamicObjectUtils.getPkValue(saleOrder, "bizorgid");
		long branchId = DynamicObjectUtils.getPkValue(saleOrder, "salebranchid");
		String bizType = DynamicObjectUtils.getString(saleOrder, "biztype");
		//退货模式判断，如果固定规定
		String pointReturnMode = SystemParamUtil.getReturnMode(orgId, branchId, "pointreturnmode");
		if (StringUtils.equals(pointReturnMode, ReturnModelEnum.FixedRules.getValue())
				&& !StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) {
			//判断原单的赠送积分是否已经被退货使用，或被售货使用，有则提示需手工处理
			long sourceBillId = DynamicObjectUtils.getLong(saleOrder, "sourcebillid");
			long initialBillId = DynamicObjectUtils.getLong(saleOrder, "initialbillid");
			if (sourceBillId == 0 || initialBillId == 0) {
				logger.error("\u672a\u83b7\u53d6\u5230\u6e90\u5355id");
				return false;
			}
			DynamicObject initSaleOrder = BusinessDataServiceHelper
					.loadSingle(initialBillId, "ocpos_saleorder");

			List<DynamicObject> lstPromote = new ArrayList<>(0);
			Map<Long, Map<Long, BigDecimal>> mapVipPoint = new HashMap<>(0);
			//积分策略模式 判断积分
			DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(saleOrder, "goodsentryentity");
			DynamicObjectCollection docSendPoint = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "sendintegralentity");
			DynamicObjectCollection docGoodsEntry = DynamicObjectUtils
					.getDynamicObjectCollection(initSaleOrder, "goodsentryentity");
			//没有商品
			if (CollectionUtils.isEmpty(docGoodsEntry)) {
				return true;
			}

			Map<Long, BigDecimal> pointTypeValue = new HashMap<>(0);
			List<DynamicObject> lstVip = new ArrayList<>(0);
			DynamicObject doMember = DynamicObjectUtils.getDynamicObject(initSaleOrder, "member");
			long memberId = DynamicObjectUtils.getPkValue(doMember);
			lstVip.add(doMember);
			for (DynamicObject entryEntity : entryEntities) {
				//是否赠品行
				boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity, "ispresent");
				if (isPresent) {
					continue;
				}
				String iniSrcSeq = DynamicObjectUtils.getString(entryEntity, "inisrcseq");
				List<DynamicObject> lstSendPoint = docSendPoint.stream().filter(
						x -> Arrays.asList(StringUtils.split(DynamicObjectUtils.getString(x, "insgoodsseq"), ","))
								.contains(iniSrcSeq)).collect(Collectors.toList());
				if (!CollectionUtils.isEmpty(lstSendPoint)) {
					for (DynamicObject doPointEntry : lstSendPoint) {
						//执行会员行
						DynamicObject doSendMember = DynamicObjectUtils.getDynamicObject(doPointEntry, "insmember");
						long sendVipId = DynamicObjectUtils.getPkValue(doSendMember);
						long pointTypeId = DynamicObjectUtils.getPkValue(doPointEntry, "insmempointtype");
						//当前积分策略数量
						BigDecimal sendPoint = DynamicObjectUtils.getBigDecimal(doPointEntry, "insintegral");
						String pointRetType = DynamicObjectUtils.getString(doPointEntry, "pointrettype");
						if (!StringUtils.isEmpty(pointRetType)) {
							continue;
						}
						//本单同一个会员的统计
						if (sendVipId == memberId && pointTypeValue.size() > 0) {
							//不存在则新增
							pointTypeValue.merge(pointTypeId, sendPoint, BigDecimal::add);
						} else {
							//其他会员的统计
							Map<Long, BigDecimal> mapPointType = mapVipPoint.get(sendVipId);
							mapSendPoint(mapPointType, pointTypeValue, mapVipPoint, pointTypeId, sendPoint, sendVipId);
						}
						if (!lstVip.contains(doSendMember)) {
							lstVip.add(doSendMember);
						}
					}
				}
				//判断商品行促销赠送是否有积分,可遍历新增积分
				DynamicObject doGoodsEntry = docGoodsEntry.stream().filter(
						x -> StringUtils.equals(DynamicObjectUtils.getString(x, "seq"), iniSrcSeq)).findFirst().orElse(null);
				if (doGoodsEntry == null) {
					continue;
				}
				DynamicObjectCollection docPromoteEntry = DynamicObjectUtils
						.getDynamicObjectCollection(doGoodsEntry, "salesorderpromote");
				if (CollectionUtils.isEmpty(docPromoteEntry)) {
					continue;
				}
				for (DynamicObject doPromoteEntry : docPromoteEntry) {
					long pointTypeId = DynamicObjectUtils.getPkValue(doPromoteEntry, "pointtype");
					long promoteId = DynamicObjectUtils.getLong(doPromoteEntry, "promotionactid");
					//没有积分
					if (pointTypeId == 0) {
						continue;
					}
					String promoteRetType = DynamicObjectUtils.getString(doPromoteEntry, "promoterettype");
					if (!StringUtils.isEmpty(promoteRetType)) {
						continue;
					}
					//判断是否存在，如果存在则相同活动相同类型不用新增
					if (lstPromote.stream().noneMatch(
							x -> DynamicObjectUtils.getLong(x, "promotionactid") == promoteId
									&& DynamicObjectUtils.getPkValue(x, "pointtype") == pointTypeId)) {
						lstPromote.add(doPromoteEntry);
					}
				}
			}
			//原单也没有积分,也没有统计到本单积分
			if (CollectionUtils.isEmpty(docSendPoint) && CollectionUtils.isEmpty(lstPromote)) {
				return false;
			}
			for (DynamicObject doPromote : lstPromote) {
				long pointTypeId = DynamicObjectUtils.getPkValue(doPromote, "pointtype");
				BigDecimal sendPoint = DynamicObjectUtils.getBigDecimal(doPromote, "promotsaleqty");
				//本单同一个会员的统计
				if (pointTypeValue.size() > 0) {
					//不存在则新增
					pointTypeValue.merge(pointTypeId, sendPoint, BigDecimal::add);
				} else {
					//首次统计本单会员
					Map<Long, BigDecimal> mapPointType = mapVipPoint.get(memberId);
					mapSendPoint(mapPointType, pointTypeValue, mapVipPoint, pointTypeId, sendPoint, memberId);
				}
			}
			if (pointTypeValue.size() > 0) {
				mapVipPoint.put(memberId, pointTypeValue);
				if (mapVipPoint.size() == 0) {
					return false;
				}
				//调用接口，校验积分是否可退
				Map<Long, String> vipMsg = checkVipPointBalance(mapVipPoint);

				if (vipMsg.size() > 0) {
					for (Map.Entry<Long, String> entry : vipMsg.entrySet()) {
						DynamicObject doVip = lstVip.stream()
								.filter(x -> DynamicObjectUtils.getPkValue(x) == entry.getKey()).findFirst().orElse(null);
						if (!ObjectUtils.isEmpty(doVip)) {
							String vipName = DynamicObjectUtils.getString(doVip, "name");
							msg.append(String.format("\u4f1a\u5458\uff1a\u3010%s\u3011,", vipName));
							msg.append(vipMsg.get(entry.getKey()));
						}
					}
				}
				return msg.length() <= 0;
			}
			return false;
		}
		return true;
	}

	/**
	 * 汇总会员赠送积分
	 */
	private static void mapSendPoint(Map<Long, BigDecimal> mapPointType, Map<Long, BigDecimal> pointTypeValue,
			Map<Long, Map<Long, BigDecimal>> mapVipPoint, long pointTypeId, BigDecimal sendPoint, long vipId)
	{
		//会员已有统计则累加
		if (mapPointType != null) {
			pointTypeValue.merge(pointTypeId, sendPoint, BigDecimal::add);
		} else {
			mapPointType = new HashMap<>(0);
			mapPointType.put(pointTypeId, sendPoint);
			mapVipPoint.put(vipId, mapPointType);
			pointTypeValue.put(pointTypeId, sendPoint);
		}
	}

	/**
	 * 根据明细汇总优惠金额
	 */
	public static BigDecimal getDiscountAmount(DynamicObject saleOrder, String discountAmountKey, boolean isChange)
	{
		BigDecimal discountAmount = BigDecimal.ZERO;
		DynamicObjectCollection docGoodsEntry = DynamicObjectUtils
				.getDynamicObjectCollection(saleOrder, "goodsentryentity");
		//没有商品
		if (CollectionUtils.isEmpty(docGoodsEntry)) {
			return BigDecimal.ZERO;
		}
		for (DynamicObject doGoodsEntry : docGoodsEntry) {
			//换货时只汇总销售选项为0的商品行
			if (isChange) {
				String saleOption = DynamicObjectUtils.getString(doGoodsEntry, "saleoption");
				if (!StringUtils.equals(saleOption, "0")) {
					continue;
				}
			}
			discountAmount = discountAmount.add(DynamicObjectUtils.getBigDecimal(doGoodsEntry, discountAmountKey));
		}
		return discountAmount;
	}

	/**
	 * 检查会员积分余额
	 * 
	 * @param mapVipPoint Map(memberId, Map(pointTypeId,point))
	 * @return<memberId,错误信息>
	 */
	public static Map<Long, String> checkVipPointBalance(Map<Long,  Map<Long, BigDecimal>> mapVipPoint) {
		Map<Long, String> vipMsg = new HashMap<>(0);
		List<Long> vipIds = new ArrayList<>(0);
		mapVipPoint.forEach((key,value) ->{
			vipIds.add(key);
		});
		// 查询会员积分余额
		if (vipIds.size() > 0) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("memberIdList", vipIds);
			jsonObject.put("pointTypeIdList", new Long[0]);
			Object result = DispatchServiceHelper.invokeBizService("occ", "ocric", "PointRightsService",
					"queryPointSavingByMemberIdList", new Object[] { jsonObject });

			if (result instanceof JSONObject) {
				JSONObject jResult = (JSONObject) result;
				if (StringUtils.equals((String) jResult.get("code"), "0")) {
					JSONObject data = jResult.getJSONObject("data");
					for (Map.Entry<Long, Map<Long, BigDecimal>> entry : mapVipPoint.entrySet()) {
						StringBuilder msg = new StringBuilder();
						String memberId = entry.getKey().toString();
						Map<Long, BigDecimal> mapPoint = entry.getValue();
						List<Long> pointTypeIdList = new ArrayList<>(0);
						mapPoint.forEach((key,value) ->{
							pointTypeIdList.add(key);
						});

						if (data.containsKey(memberId)) {
							JSONArray pointTypeArray = data.getJSONArray(memberId);
							if (pointTypeArray != null && pointTypeArray.size() != 0) {
								for (Object dataItem : pointTypeArray) {
									JSONObject pointTypeItem = (JSONObject) dataItem;
									long pointTypeId = CommonUtil.formatObejctToLong(pointTypeItem.get("pointTypeId")); // 积分类型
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

			if(StringUtils.equals(promoteType,"PM-031")
					|| StringUtils.equals(promoteType,"PM-006")
					|| StringUtils.equals(promoteType,PromotionEnum.AMT_ITEM.getPromoteType())){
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

					String[] goodsSeqArray = promoteGoodsSeq.split(",");// 赠品序号串
					if(goodsSeqArray.length == 0){// 无赠品序号
						continue;
					}
					for(String goodsSeq : goodsSeqArray) {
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

		long initSaleOrderId = DynamicObjectUtils.getLong(dataEntity,"initialbillid");
		if(initSaleOrderId == 0){
			return;
		}
		DynamicObject initSaleOrder =  BusinessDataServiceHelper.loadSingle(initSaleOrderId,"ocpos_saleorder");

		DynamicObjectCollection docGoodsEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
		DynamicObjectCollection docInitPromoteEntry = DynamicObjectUtils.getDynamicObjectCollection(initSaleOrder, "promotionentity");
		if(CollectionUtils.isEmpty(docGoodsEntry) || CollectionUtils.isEmpty(docInitPromoteEntry)){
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
				DynamicObject doInitPromoteEntry =docInitPromoteEntry
						.stream().filter(x -> DynamicObjectUtils.getLong(x,"promotionid") == promoteId)
						.findFirst().orElse(null);
				if(doInitPromoteEntry == null){
					continue;
				}
				int  promoteSeq =  DynamicObjectUtils.getInt(doInitPromoteEntry, "seq");
				List<DynamicObject> lstGoodsEntry = docGoodsEntry.stream()
						.filter(x -> DynamicObjectUtils.getInt(x,"promoteseq") == promoteSeq
								&& StringUtils.equals(DynamicObjectUtils.getString(x,"gifttype") , GiftTypeEnum.PROMOTENEW.getValue()) // 单据体赠品类型 = 促销赠品
								&& DynamicObjectUtils.getBoolean(x,"ispresent")) // 单据体赠品 = 是
						.collect(Collectors.toList());
				if(CollectionUtils.isEmpty(lstGoodsEntry)){
					doPromote.set("promotegoodsseq",0);
					continue;
				}
				for(DynamicObject goodsEntryItem : lstGoodsEntry){
					long goodsId =  DynamicObjectUtils.getPkValue(goodsEntryItem,"goodsid");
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
		return null;
	}

}
