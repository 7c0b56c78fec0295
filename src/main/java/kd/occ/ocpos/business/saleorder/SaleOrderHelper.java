package kd.occ.ocpos.business.saleorder;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.invoice.InvoiceHelper;
import kd.occ.ocpos.business.promotion.OlstorePromotionHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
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
		// The bill's biztype must be set, since equalsIgnoreCase is called on it. A sale-return
		// biz type switches the invoice type from "0" to "1".
		if(saleOrder.getString("biztype").equalsIgnoreCase(BizTypeEnum.SALERETURN.getValue())){
			invoiceCloudType = "1";
		}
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
		// A null list leaves the order untouched. An empty list still runs the full flow and marks
		// the sale finished.
		if (payRecordList == null) {
			return;
		}

		// 是否执行调用积分、卡券处理
		boolean isDoSendHandle = false;
		// Order status is "A" unless the bill type is CHANGE, in which case the order keeps its
		// own current order status.
		String orderStatus = "A";
		DynamicObject user = BusinessDataServiceHelper
				.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
		long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
		String entityId = saleOrder.getDataEntityType().getName();
		// Everything up to the save below runs in its own new transaction. Any throw marks it for
		// rollback, so no settlement entry, status change or write-back from this block is kept.
		// The points and ticket handling further down runs only after this transaction has ended.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				// 使用券核销
				DynamicObjectCollection useTicketEntity = DynamicObjectUtils.getDynamicObjectCollection(saleOrder,"useticketentity");
				if (!CollectionUtils.isEmpty(useTicketEntity)) {
					// Ticket entries with no ticket set are dropped. If none remain, no ticket
					// verification call is made.
					List<String> lstTicketNo = useTicketEntity.stream().filter(x -> !ObjectUtils.isEmpty(DynamicObjectUtils.getDynamicObject(x, "utticket"))).map(
							x -> DynamicObjectUtils.getString(DynamicObjectUtils.getDynamicObject(x, "utticket"),
									"number")).collect(Collectors.toList());
					if (!CollectionUtils.isEmpty(lstTicketNo)) {
						JSONObject jsonResult = ticketPay(saleOrder, lstTicketNo.toArray(new String[] {}), entityId);
						if (!jsonResult.getBoolean("success")) {
							logger.info(String.format("礼券核销失败，原因：%s", jsonResult.getString("message")));
							throw new KDBizException(jsonResult.getString("message"));
						}
					}
				}
				if (StringUtils.equalsIgnoreCase(entityId, BillTypeEnum.RETAIL.getEntityId())) {
					isDoSendHandle = true;
					// 更新源单已下推订货终止状态
					if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
						SaleOrderWriteBackHelper.updateSrcBillPushOrderFinal(saleOrder);
					}
				} else {
					if(billTypeId == BillTypeEnum.CREDIT.getId()) {
						DynamicObject branch = DynamicObjectUtils.getDynamicObject(saleOrder, "salebranchid");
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
						orderStatus = DynamicObjectUtils.getString(saleOrder, "orderstatus");
						isDoSendHandle = true;
						// 换货入库时做退积分、退优惠券处理
						String changeItemType = DynamicObjectUtils.getString(saleOrder, "changeitemtype");
						if (StringUtils.equals(changeItemType, "2")) {
							refundPointTicket(saleOrder, discountHandleMap);
						}
					}
				}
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
						setEachPaymentRecord(saleOrder, paymentRecord, payRecord);
						paymentRecord.setPayStatus("A");
						DynamicObject newFinEntity = finEntryEntity.addNew();
						// 这里更新零售单后面会统一保存
						updateSaleOrderAfterPayment(saleOrder, newFinEntity, paymentRecord, null);
						BigDecimal wipeAmount = paymentRecord.getWipeAmount();
						// The wipe total may stay zero. It is still passed to wipeAmountShare.
						if (wipeAmount != null && wipeAmount.compareTo(BigDecimal.ZERO) != 0) {
							sumWipeAmount = sumWipeAmount.add(wipeAmount);
						}
						// Equal-value payments are summed only so a CHANGE bill can update its
						// remaining price difference below.
						if (PaymentModeEnum.EqualValuePay.getKey() == DynamicObjectUtils.getPkValue(payWay)) {
							equalValuePayAmount = equalValuePayAmount.add(paymentRecord.getAmount());
						}
					}
				}
				if (billTypeId == BillTypeEnum.CHANGE.getId()) {
					// 更新换货入库单剩余差价金额
					SaleAmountHelper.updateExchangePayAmount(saleOrder, equalValuePayAmount);
				}
				// 摊销抹零金额
				wipeAmountShare(sumWipeAmount, saleOrder);
				saleOrder.set("saleendtime", TimeServiceHelper.now());
				saleOrder.set("orderstatus", orderStatus);
				saleOrder.set("salestatus", "S");  //销售状态为完结
				// Tickets are activated only for these four bill types.
				if (billTypeId == BillTypeEnum.RETAIL.getId() || billTypeId == BillTypeEnum.CVTSALE.getId() || billTypeId == BillTypeEnum.GROUP.getId() || billTypeId == BillTypeEnum.GUIDE.getId() ) {
					//激活券
					activateTicket(saleOrder);
				}
				saleOrder.set("returnopr", user); //记录操作人
				SaveServiceHelper.save(new DynamicObject[] { saleOrder });
			} catch (Throwable ex) {
				logger.info(String.format("单号%s保存支付记录失败，原因：%s",
						DynamicObjectUtils.getString(saleOrder, "billno"), ex.getMessage()));
				handle.markRollback();
				throw ex;
			}
		}
		//零售单、换货单 调用积分或卡券处理
		if (isDoSendHandle) {
			// This runs outside the transaction above, so a failure here does not undo the payment
			// records that were already saved.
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
		if (saleReturn == null) {
			throw new KDBizException("订单主键不存在！");
		}
		boolean notConfirm = saleReturn.getBoolean("notconfirm");
		String bizType = saleReturn.getString("biztype");
		String billNo = DynamicObjectUtils.getString(saleReturn, "billno");
		DynamicObjectCollection finentity = saleReturn.getDynamicObjectCollection("finentity");
		// Electronic refunds for biztype "R" are sent to the payment side before the local
		// transaction starts. If a later step throws, the local save is rolled back, but a refund
		// already sent is not reversed here.
		for (PaymentRecord paymentRecord : paymentRecords) {
			DynamicObject payWay = paymentRecord.getPayWay();
			DynamicObject payWayType = paymentRecord.getPayWayType();
			// The pay way type is filled in here, so the loop inside the transaction normally
			// finds it already set.
			if (payWayType == null) {
				paymentRecord.setPayWayType(getPayWayType(payWay));
			}
			if (payWay.getBoolean("iselectronicpay") && StringUtils.equalsIgnoreCase(bizType, "R")) {
				// 电子支付发起退款
				logger.info(String.format("零售单号%s电子支付退款参数：%s", billNo, paymentRecord.toString()));
				JSONObject payResult = callUnifyElecSettle(saleReturn, paymentRecord, "0");
				if (!payResult.getBoolean("success")) {
					String msg = String.format("零售单号%s外部订单号:%s支付方式%s退款失败", billNo, paymentRecord.getOrderNo(),
							paymentRecord.getPayWay().getString("name"));
					logger.info(String.format("电子支付退款失败，原因：%s", msg));
					throw new KDBizException(msg);
				}
				DynamicObject newFinentity = finentity.addNew();
				updateSaleOrderAfterRefund(saleReturn, newFinentity, paymentRecord, null);
			}
		}
		DynamicObject user = BusinessDataServiceHelper
				.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
		boolean isRefundPointTicket = false;
		boolean isCancelOlstorePromotion = false;
		try (TXHandle handle = TX.requiresNew()) {
			try {
				//交易类型不是正常订单的时候，更新源单退货状态
				if (!StringUtils.equalsIgnoreCase(bizType, "N")) {
					if (!notConfirm) {
						SaleOrderWriteBackHelper.updateSrcBillPushOrderRefundFinal(saleReturn);
					}
					isRefundPointTicket = true;
					String orderSource = saleReturn.getString("ordersource");
					// Order sources "D" and "E" have their online-store promotion cancelled after
					// commit.
					if (StringUtils.isNotEmpty(orderSource) && (orderSource.equals("D") || orderSource.equals("E"))) {
						isCancelOlstorePromotion = true;
					}
				}
				BigDecimal equalValuePayAmount = BigDecimal.ZERO;
				List<String> lstTicketNo = new ArrayList<>(paymentRecords.size());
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
						
						if (payWayId == PaymentModeEnum.creditpay.getKey()) {
							saleReturn.set("debitopr", user);//记录退款人
							long billId = DynamicObjectUtils.getPkValue(saleReturn);
							// The record amount is negated before it goes to the credit account,
							// so the sign the account receives is the opposite of the refund
							// record's.
							boolean rlt = doCreditReturnPay(billId, creditAccountId, settleAmount.negate());  //退款
							if (!rlt) {
								logger.info(String.format("信用账户更新失败，单据ID：%d， 信用账户ID：%d 更新失败", billId, creditAccountId));
								throw new KDBizException("信用账户更新失败。");
							}
							// The source sale order's credit receipt is written back only when the
							// record points to a source bill.
							if (sourceBillId > 0) {
								// 更新出货单收款状态
								SaleOrderWriteBackHelper.updateSaleOrderFinCreditPay(sourceBillId, creditAccountId,
										settleAmount);
							}
						} else if (PaymentModeEnum.coupon.getKey() == DynamicObjectUtils.getPkValue(payWay)) {
							// 券支付退款
							String cardno = paymentRecord.getCardNo();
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
							// With no matching payment flow row, the ticket is neither checked nor
							// queued, but its settlement entry is still added.
							if (ticketFlow != null) {
								// 判断此券是否已经被 整单退掉
								boolean isallrefund = ticketFlow.getBoolean("isallrefund");
								BigDecimal ticketsettleamount = ticketFlow.getBigDecimal("settleamount");
								BigDecimal ticketrefundamount = ticketFlow.getBigDecimal("refundamount");
								// The remaining refundable amount is settleamount plus
								// refundamount, e.g. 100 and -30 give 70. A record of -70 matches
								// exactly and queues the ticket for reversal. A record of -50
								// passes without queuing anything. A record of -80 throws.
								BigDecimal surplusamount = ticketsettleamount.add(ticketrefundamount);
								if (settleAmount.negate().compareTo(surplusamount) == 0) {
									lstTicketNo.add(paymentRecord.getCardNo());
								} else if (settleAmount.negate().compareTo(surplusamount) > 0 || isallrefund) {
									logger.info(String.format("退货单号:%s，券号:%s可退余额不足。", billNo, cardno));
									throw new KDBizException(String.format("券号[%s]退款余额不足。", cardno));
								}
							}
						} else if (PaymentModeEnum.cashpay.getKey() == payWayId) {
							saleReturn.set("cashreceiver", user);
						}
						// 这里更新零售单后面会统一保存
						DynamicObject newFinentity = finentity.addNew();
						updateSaleOrderAfterRefund(saleReturn, newFinentity, paymentRecord, null);
						if (PaymentModeEnum.EqualValuePay.getKey() == payWayId) {
							equalValuePayAmount = equalValuePayAmount.add(paymentRecord.getAmount());
						}
					}
				}
				// Biz type "H" updates the return's remaining price difference from the
				// equal-value refunds.
				if (StringUtils.equalsIgnoreCase(bizType, "H")) {
					// 更新退货单剩余差价金额
					SaleAmountHelper.updateExchangePayAmount(saleReturn, equalValuePayAmount);
				}
				// Only tickets refunded for their exact remaining amount are sent for reversal.
				if (lstTicketNo.size() > 0) {
					JSONObject jsonResult = ticketRefund(saleReturn,lstTicketNo);
					if (!jsonResult.getBoolean("success")) {
						logger.info(String.format("礼券红冲退失败，原因：%s", jsonResult.getString("message")));
						throw new KDBizException(jsonResult.getString("message"));
					}
				}
				saleReturn.set("saleendtime", TimeServiceHelper.now());
				saleReturn.set("salestatus", "S");  //销售状态为完结
				saleReturn.set("orderstatus", "I");
				saleReturn.set("returnopr", user);
				SaveServiceHelper.save(new DynamicObject[] { saleReturn });
			} catch (Throwable ex) {
				handle.markRollback();
				throw ex;
			}
		}
		// 调用积分和卡券退款 模块
		if (isRefundPointTicket && discountHandleMap != null && discountHandleMap.size() > 0) {
			refundPointTicket(saleReturn, discountHandleMap);
			SaveServiceHelper.update(saleReturn);
		}
		if (isCancelOlstorePromotion) {
			OlstorePromotionHelper.cancelOlstorePromotion(saleReturn);
			SaveServiceHelper.update(saleReturn);
		}
		// 退货单反激活券
		if (!StringUtils.equalsIgnoreCase(bizType, "N")
				&& StringUtils.equals(saleReturn.getDataEntityType().getName(), "ocpos_saleorder_return")) {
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
        DynamicObject[] cvtBills = null;
        DynamicObject initSaleOrder = null;
        List<DynamicObject> updateBills = new ArrayList<>(0);
        long initialBillId = DynamicObjectUtils.getLong(saleReturn, "initialbillid");
        // Without an initial bill id, the original order stays null and no linked bills are
        // updated. Later steps receive a null original order and an empty update list.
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
        String entityId = saleReturn.getDataEntityType().getName();
        List<DynamicObject> lstSendPoint = new ArrayList<>(0);
        List<DynamicObject> lstPromotionPoint = new ArrayList<>(0);
        List<DynamicObject> lstSendTicket = new ArrayList<>(0);
        List<DynamicObject> lstPromotionTicket = new ArrayList<>(0);
        //积分优惠抵扣处理
        String integralDiscountType = discountHandleMap.get("integraldiscounttype");
        // A non-empty integral discount type skips the points deduction, and a non-empty ticket
        // discount type likewise skips the ticket status update.
        if (StringUtils.isEmpty(integralDiscountType)) {
            // 退积分记录
            deductPoint(entityId, saleReturn, initSaleOrder, updateBills, lstSendPoint, lstPromotionPoint);
        }
        //优惠券处理
        String ticketDiscountType = discountHandleMap.get("ticketdiscounttype");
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
        // Only the original order and its carry-forward bills are saved here. The return itself is
        // saved by the caller.
        if (!CollectionUtils.isEmpty(updateBills)) {
            SaveServiceHelper.update(updateBills.toArray(new DynamicObject[] {}));
        }
    }

}
