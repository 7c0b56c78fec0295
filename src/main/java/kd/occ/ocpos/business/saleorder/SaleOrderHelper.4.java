package kd.occ.ocpos.business.saleorder;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.business.payhelper.FinPayTradeHelper;
import kd.occ.ocbase.business.payhelper.PaymentFlowHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.common.enums.VipTypeEnum;
import kd.occ.ocpos.business.commonhelper.CurrencyHelper;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class SaleOrderHelper
{
  private static Log logger = LogFactory.getLog(SaleOrderHelper.class);

/**
 * Fills the payment record from the pay record and applies mode-specific effects to the order.
 * Credit and coupon payments may throw KDBizException.
 */
public static void setEachPaymentRecord(DynamicObject saleOrder, PaymentRecord paymentRecord, DynamicObject payRecord) {
  DynamicObject payWay = paymentRecord.getPayWay();
  paymentRecord.setBillId(DynamicObjectUtil.getPkValue((DynamicObject)saleOrder));
  paymentRecord.setBillNo(saleOrder.getString("billno"));

  DynamicObject payWayType = payRecord.getDynamicObject("paywaytype");

  // The type chosen on the pay record wins. The pay way's own type is only a fallback.
  if (payWayType == null) {
    payWayType = getPayWayType(payWay);
  }

  paymentRecord.setPayWayType(payWayType);

  paymentRecord.setPayCurrency(payRecord.getDynamicObject("paycurrency"));

  paymentRecord.setPaytime(TimeServiceHelper.now());
  paymentRecord.setAmount(payRecord.getBigDecimal("showamount"));

  long payWayId = CommonUtil.formatObejctToLong(payWay.getPkValue());

  if (PaymentModeEnum.creditpay.getKey() == payWayId) {

    DynamicObject user = BusinessDataServiceHelper.loadSingle(
        Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
    saleOrder.set("debitopr", user);


    DynamicObject branch = DynamicObjectUtils.getDynamicObject(saleOrder, "salebranchid");
    if (branch != null) {

      boolean isEnableCredit = DynamicObjectUtils.getBoolean(branch, "isenablecredit");
      if (isEnableCredit) {

        long creditAccountId = DynamicObjectUtils.getLong(payRecord, "creditaccountid");

        paymentRecord.setCreditAccountId(creditAccountId);


        // Credit is only drawn when the branch has credit enabled. A failed result throws with its
        // message and stops the whole payment.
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
    saleOrder.set("cashreceiver", user);
  }
  else if (PaymentModeEnum.clearprice.getKey() == payWayId) {

    // For price clearing, the shown amount is the wiped amount, and it is recorded on both the
    // order and the payment record.
    BigDecimal wipeAmount = payRecord.getBigDecimal("showamount");
    saleOrder.set("ignoredecimalamt", wipeAmount);

    paymentRecord.setWipeAmount(wipeAmount);

  }
  else if (PaymentModeEnum.coupon.getKey() == payWayId) {

    paymentRecord.setCardNo(payRecord.getString("cardno"));

    long ticketTypeId = DynamicObjectUtil.getLong(payRecord, "paytickettypeid");
    paymentRecord.setTicketTypeId(ticketTypeId);
    // The ticket type and ticket info are only loaded for positive ids. A zero id leaves them
    // unset.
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

      // The ticket payment only runs when a ticket id is present. A failed result throws with its
      // message.
      JSONObject jsonResult = ticketPay(saleOrder, new String[] { payRecord.getString("cardno") }, entityId);

      if (!jsonResult.getBoolean("success"))
      {
        throw new KDBizException(jsonResult.getString("message"));
      }
    } 
  } 
}

public static DynamicObject getPayWayType(DynamicObject payWay) {
  DynamicObjectCollection payWayTypeList = DynamicObjectUtil.getDynamicObjectCollection((DynamicObject)payWay, "paywaytype");
  // A pay way without types yields null. Callers then store a null type.
  if (CollectionUtils.isEmpty(payWayTypeList)) {
    return null;
  }
  DynamicObject payWayTypeObj = null;
  long payWayId = payWay.getLong("id");

  // This id loads the same fixed pay way type record as the WEIXIN case in the overload below.
  if (PaymentModeEnum.getKey("kingdeefinancepay") == payWayId) {
    return BusinessDataServiceHelper.loadSingle(Long.valueOf(960797054941170688L), "ocdbd_paywaytype");
  }

  payWayTypeObj = (DynamicObject)payWayTypeList.get(0);


  return DynamicObjectUtil.getDynamicObject(payWayTypeObj, "fbasedataid");
}



public static DynamicObject getPayWayType(DynamicObject payWay, String authCode) {
  // the authorization code is a payment credential, so only whether one was given is logged
  logger.info("授权码：" + (authCode == null ? null : "******"));
  DynamicObjectCollection payWayTypeList = DynamicObjectUtil.getDynamicObjectCollection((DynamicObject)payWay, "paywaytype");
  if (CollectionUtils.isEmpty(payWayTypeList)) {
    return null;
  }
  DynamicObject payWayTypeObj = null;
  // The authorization code is parsed only when the pay way has more than one type. The matched
  // cases return the loaded type record itself, while the default returns the first entry's base
  // data.
  if (payWayTypeList.size() > 1) {

    String orgCode = FinPayTradeHelper.parsePaymentCode(authCode);
    logger.info("收款方式代码：" + orgCode);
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
 * Spreads a wiped amount over the non-booked rows in proportion to their balance. It sets the real
 * amount and real price of each of those rows.
 */
private static void wipeAmountShare(BigDecimal wipeAmount, DynamicObject saleOrder) {
  // A null or zero wipe, no entries, no currency, or only booked rows leaves every row unchanged.
  if (wipeAmount == null || wipeAmount.compareTo(BigDecimal.ZERO) == 0) {
    return;
  }

  DynamicObjectCollection entryData = DynamicObjectUtil.getDynamicObjectCollection(saleOrder, "goodsentryentity");
  if (entryData == null || entryData.size() <= 0) {
    return;
  }

  DynamicObject currency = DynamicObjectUtil.getDynamicObject(saleOrder, "currencyid");
  if (currency == null) {
    return;
  }


  // Booked rows are excluded both here and from the balance sum below, so they never receive a
  // share.
  List<DynamicObject> entryRows = (List<DynamicObject>)entryData.stream().filter(entry -> !DynamicObjectUtil.getBoolean(entry, "isbook")).collect(Collectors.toList());
  if (entryRows.size() == 0) {
    return;
  }

  int row = 0;
  BigDecimal sumRowIgnoreAmt = BigDecimal.ZERO;
  BigDecimal sumReceAmount = (BigDecimal)entryData.stream().filter(entry -> !DynamicObjectUtil.getBoolean(entry, "isbook"))
    .map(entry -> DynamicObjectUtil.getBigDecimal(entry, "balamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

  for (DynamicObject entryRow : entryRows) {
    
    row++;

    BigDecimal qty = DynamicObjectUtil.getBigDecimal(entryRow, "saleqty");
    BigDecimal realAmount = BigDecimal.ZERO;
    BigDecimal rowBalAmount = DynamicObjectUtil.getBigDecimal(entryRow, "balamount");


    // A non-positive precision on the currency falls back to 2 decimals.
    int pricePrecision = (DynamicObjectUtil.getInt(currency, "priceprecision") > 0) ? DynamicObjectUtil.getInt(currency, "priceprecision") : 2;


    int amountPrecision = (DynamicObjectUtil.getInt(currency, "amtprecision") > 0) ? DynamicObjectUtil.getInt(currency, "amtprecision") : 2;

    // every row but the last gets its proportional share; the last row takes the remainder
    if (row < entryRows.size()) {
      
      BigDecimal rowAmtRate = BigDecimal.ZERO;
      // When the non-booked balances sum to zero or less, every earlier row keeps its full balance
      // and the last row takes the whole wipe.
      if (sumReceAmount.compareTo(BigDecimal.ZERO) > 0)
      {
        // The row's share of the balance is kept to 10 decimals with half-even rounding (mode 6).
        // For example, a wipe of 0.30 over balances 10, 20 and 30 gives rates 0.1666666667 and
        // 0.3333333333, shares of about 0.05 and 0.10, and the last row becomes 30 - (0.30 - 0.15)
        // = 29.85.
        rowAmtRate = rowBalAmount.divide(sumReceAmount, 10, 6);
      }




      BigDecimal rowIgnoreAmt = wipeAmount.multiply(rowAmtRate);
      // The running sum holds the unrounded shares, so the last row absorbs the rounding of the
      // rates.
      sumRowIgnoreAmt = sumRowIgnoreAmt.add(rowIgnoreAmt);

      realAmount = rowBalAmount.subtract(rowIgnoreAmt);
      entryRow.set("realamount", realAmount.setScale(amountPrecision, 6));
    }
    else {


      realAmount = rowBalAmount.subtract(wipeAmount.subtract(sumRowIgnoreAmt));
      entryRow.set("realamount", realAmount.setScale(amountPrecision, 6));
    } 


    BigDecimal realPrice = BigDecimal.ZERO;
    // A zero or negative quantity keeps the real price at zero instead of dividing.
    if (qty.compareTo(BigDecimal.ZERO) > 0) {
      realPrice = realAmount.divide(qty, pricePrecision, 6);
    }

    entryRow.set("realprice", realPrice);
  } 
}


/**
 * Saves the payment flow, fills the finance entry, and moves the paid amount from the remaining
 * balance into the paid total.
 */
public static void updateSaleOrderAfterPayment(DynamicObject saleOrder, DynamicObject newFinEntity, PaymentRecord paymentRecord, Map<String, Object> data) {
  paymentRecord.setSaleorg(DynamicObjectUtils.getDynamicObject(saleOrder, "bizorgid"));

  paymentRecord.setBranch(DynamicObjectUtils.getDynamicObject(saleOrder, "salebranchid"));

  // A flow id of 101 skips saving the payment flow. Every other id saves it with direction "1".
  if (paymentRecord.getPayFlowId() != 101L) {
    PaymentFlowHelper.saveAllPaymentFlow(paymentRecord, "1", (Map)data);
  }

  newFinEntity.set("setllementid", paymentRecord.getPayWay());
  newFinEntity.set("paywaytypeid", paymentRecord.getPayWayType());

  long payWayId = DynamicObjectUtils.getPkValue(paymentRecord.getPayWay());

  String billName = saleOrder.getDataEntityType().getName();

  // The sales-income flag and the coupon leftover are only set for these three bill types.
  if (StringUtils.equals(billName, "ocpos_saleorder") || StringUtils.equals(billName, "ocpos_salechange") || StringUtils.equals(billName, "ocpos_saleorder_final"))
  {
    handleIsSalesIncome(newFinEntity, paymentRecord, true);
  }

  newFinEntity.set("settlecurrid", paymentRecord.getPayCurrency());

  DynamicObject loCurrency = saleOrder.getDynamicObject("locurrencyid");
  long taxTableId = DynamicObjectUtil.getPkValue(saleOrder, "exratetable");
  BigDecimal rate = CurrencyHelper.getExChangeRate(
      Long.valueOf(paymentRecord.getPayCurrency().getLong("Id")), 
      Long.valueOf(loCurrency.getLong("Id")), 
      Long.valueOf(taxTableId), 
      new Date());


  // A missing or zero rate is treated as 1, so the settle and pay amounts below are never zeroed
  // by the rate.
  if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
    rate = BigDecimal.ONE;
  }

  newFinEntity.set("exchangerate", rate);
  newFinEntity.set("settleamount", paymentRecord.getAmount());


  long creditAccountId = paymentRecord.getCreditAccountId();
  if (PaymentModeEnum.creditpay.getKey() == payWayId) {

    newFinEntity.set("creditaccountid", Long.valueOf(creditAccountId));
    newFinEntity.set("creditflowid", Long.valueOf(paymentRecord.getCreditFlowId()));

    newFinEntity.set("notsettleamount", paymentRecord.getAmount());


    // The receivable date needs both a positive credit account and a member on the order.
    if (creditAccountId > 0L) {

      DynamicObject doVipInfo = DynamicObjectUtils.getDynamicObject(saleOrder, "member");
      if (!ObjectUtils.isEmpty(doVipInfo)) {


        DynamicObject doCreditAccount = BusinessDataServiceHelper.loadSingle(Long.valueOf(creditAccountId), "ocdbd_credit_accountinfo");




        int days = 0;
        DynamicObject vipType = DynamicObjectUtils.getDynamicObject(doVipInfo, "viptypeid");
        // Individual members use the personal limit days and enterprise members the enterprise
        // days. Any other or missing type falls back to the personal days.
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

  // This converts the settled amount into the order's amount and rounds half-even to the
  // currency's amount precision. For example, 100 at rate 7.1 with a finance rate of 1 and
  // precision 2 gives 710.00. A zero or missing finance rate is treated as 1, so the division
  // never divides by zero.
  BigDecimal actualPayAmount = paymentRecord.getAmount().multiply(rate).divide(finRate, currency.getInt("amtprecision"), 6);

  // Customer compensation is still recorded on the finance entry but adds nothing to the paid
  // total or the remaining balance.
  if (PaymentModeEnum.CustomerCompensation.getKey() == payWayId) {
    actualPayAmount = BigDecimal.ZERO;
  }

  BigDecimal totalPayAmount = saleOrder.getBigDecimal("totalrealamount").add(actualPayAmount);


  // Payments decrement the stored remaining balance. Refunds instead recompute it from the
  // receivable amount.
  saleOrder.set("stillneedtopay", saleOrder.getBigDecimal("stillneedtopay").subtract(actualPayAmount));


  saleOrder.set("totalrealamount", totalPayAmount);


  // Installment fields are only copied when a bank stage activity id is positive.
  if (paymentRecord.getBankStageActId() > 0L) {

    newFinEntity.set("bankstageactid", paymentRecord.getBankStageActId());
    newFinEntity.set("stagenums", paymentRecord.getStageNums());
    newFinEntity.set("stagefee", paymentRecord.getStageFee());
  } 

  saleOrder.set("saleendtime", TimeServiceHelper.now());
}



/**
 * Mirrors the payment path for a sale return, but uses rate 1 and always saves the flow.
 */
public static void updateSaleOrderAfterRefund(DynamicObject saleReturn, DynamicObject newFinentity, PaymentRecord paymentRecord, Map<String, Object> data) {
  paymentRecord.setSaleorg(DynamicObjectUtils.getDynamicObject(saleReturn, "bizorgid"));

  paymentRecord.setBranch(DynamicObjectUtils.getDynamicObject(saleReturn, "salebranchid"));

  // Refunds always save the payment flow, with direction "0".
  PaymentFlowHelper.saveAllPaymentFlow(paymentRecord, "0", (Map)data);

  newFinentity.set("setllementid", paymentRecord.getPayWay());

  handleIsSalesIncome(newFinentity, paymentRecord, false);

  newFinentity.set("paywaytypeid", paymentRecord.getPayWayType());

  newFinentity.set("settlecurrid", paymentRecord.getPayCurrency());
  // Refunds always use rate 1, whatever the pay currency.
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
  if (PaymentModeEnum.CustomerCompensation.getKey() == payWayId) {
    actualPayAmount = BigDecimal.ZERO;
  }
  
  BigDecimal totalPayAmount = saleReturn.getBigDecimal("totalrealamount").add(actualPayAmount);
  
  saleReturn.set("totalrealamount", totalPayAmount);
  saleReturn.set("stillneedtopay", saleReturn.getBigDecimal("receivableamount").subtract(totalPayAmount));

  saleReturn.set("saleendtime", TimeServiceHelper.now());
}

private static void handleIsSalesIncome(DynamicObject newFinEntity, PaymentRecord paymentRecord, boolean isPayment) {
  long payWayId = DynamicObjectUtils.getPkValue(paymentRecord.getPayWay());
  if (PaymentModeEnum.coupon.getKey() == payWayId) {
    if (paymentRecord.getTicketType() != null) {
      newFinEntity.set("isinsalesincome", Boolean.valueOf(DynamicObjectUtils.getBoolean(paymentRecord.getTicketType(), "isinsalesincome")));
      DynamicObject doTicketType = paymentRecord.getTicketType();
      if (doTicketType != null && isPayment) {
        BigDecimal amount = paymentRecord.getAmount();
        BigDecimal ticketValue = DynamicObjectUtils.getBigDecimal(doTicketType, "ticketvalue");
        // On payments only, the leftover is the ticket value minus the amount paid. For example, a
        // 50 ticket paying 30 leaves 20. When the coupon has no ticket type, the flag stays unset.
        newFinEntity.set("noreturnamt", ticketValue.subtract(amount));
      } 
    } 
  } else if (paymentRecord.getPayWay() != null) {
    // Non-coupon ways take the sales-income flag from the pay way itself.
    newFinEntity.set("isinsalesincome", Boolean.valueOf(DynamicObjectUtils.getBoolean(paymentRecord.getPayWay(), "isinsalesincome")));
  } 
}

  }
