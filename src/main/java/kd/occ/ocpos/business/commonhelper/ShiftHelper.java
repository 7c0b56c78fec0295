/*
 * Builds and saves one ocpos_shift bill from a ShiftQueryVO, copying the header totals and merging
 * payment lines into the shiftentry collection. Payment data arrives as parallel lists read by the
 * same index, so the currency, exchange-rate and amount lists must be at least as long as the
 * paytype list. A null VO does nothing.
 */
package kd.occ.ocpos.business.commonhelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.common.vo.ShiftQueryVO;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ShiftHelper {
         /**
          * Records save failures before they are rethrown to the caller.
          */
         private static final Log logger = LogFactory.getLog(ShiftHelper.class);
	     public static void setShiftInfo(ShiftQueryVO shiftQueryVO){
	          if(shiftQueryVO!=null){
	                DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject("ocpos_shift");
	                DynamicObjectCollection shiftEntry = newDynObj.getDynamicObjectCollection("shiftentry");
			        List<DynamicObject> tempArrays = new ArrayList<>(1);
			        // The bill number is generated from the code rule of the ocpos_shift entity
			        // type, using the new object before any of its other fields are set.
			        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(newDynObj.getDataEntityType().getName(), newDynObj, null);
					newDynObj.set("billno",CodeRuleServiceHelper.getNumber(codeRuleInfo, newDynObj));
					newDynObj.set("billstatus",shiftQueryVO.getBillstatus());
		        	newDynObj.set("org",shiftQueryVO.getOrg());
		        	newDynObj.set("shiftstore",shiftQueryVO.getShiftStore());
		        	newDynObj.set("shiftcashier",shiftQueryVO.getShiftCashier());
		        	newDynObj.set("bizdate",shiftQueryVO.getBizdate());
		        	newDynObj.set("startdate",shiftQueryVO.getStartdate());
		        	newDynObj.set("enddate",shiftQueryVO.getEnddate());
		        	newDynObj.set("startbillno",shiftQueryVO.getStartBillno());
		        	newDynObj.set("endbillno",shiftQueryVO.getEndBillno());
		        	newDynObj.set("tradecount",shiftQueryVO.getTradeCount());
		        	newDynObj.set("sumamount",shiftQueryVO.getSumAmount());
		        	newDynObj.set("collectamount",shiftQueryVO.getCollectAmount());
		        	newDynObj.set("refundamount",shiftQueryVO.getRefundAmount());
		        	List<Long> payTypeList = shiftQueryVO.getPaytype();
		        	List<Long> currencyList = shiftQueryVO.getCurrency();
		        	List<BigDecimal> exchangeRateList = shiftQueryVO.getExchangerate();
		        	List<BigDecimal> payAmountList = shiftQueryVO.getPayamount();
		        	List<BigDecimal> payCurAmountList = shiftQueryVO.getPaycuramount();
		        	// Each index i describes one payment line spread across the five lists.
		        	for(int i=0; i<payTypeList.size(); i++){
		        		Long payType = payTypeList.get(i);
			        	Long currency = currencyList.get(i);
			        	BigDecimal exchangeRate = exchangeRateList.get(i);
			        	BigDecimal payAmount = payAmountList.get(i);
			        	BigDecimal payCurAmount = payCurAmountList.get(i);
			        	boolean isExist = false;
			        	// A line merges into an existing entry only when paytype, currency and
			        	// exchange rate all match, adding both amounts; e.g. two lines of the same
			        	// paytype, currency and rate with payamount 10 and 5 give one entry of 15.
			        	// Rates are compared with compareTo, so 1.0 and 1.00 count as equal.
			        	for(DynamicObject shiftInfo: shiftEntry){
			        		if(payType!=0L&&payType.compareTo(shiftInfo.getLong("paytype"))==0){
			        			if(currency.compareTo(shiftInfo.getLong("currency"))==0){
			        				if((exchangeRate.compareTo(shiftInfo.getBigDecimal("exchangerate")))==0){
			        					shiftInfo.set("payamount",shiftInfo.getBigDecimal("payamount").add(payAmount));
			        					shiftInfo.set("paycuramount",shiftInfo.getBigDecimal("paycuramount").add(payCurAmount));
				        				isExist = true;
			        				}
			        			}	        			
			        		}	        		
			        	}
			        	// A paytype of 0 is never merged or added, so such lines are dropped from
			        	// the entries.
			        	if(!isExist&&payType!=0L){
				        	DynamicObject temp = shiftEntry.addNew();
				        	temp.set("paytype",payType);
				        	temp.set("currency",currency);
				        	temp.set("exchangerate",exchangeRate);
				        	temp.set("payamount",payAmount);
				        	temp.set("paycuramount",payCurAmount);
			        	}
		        	}	        	
		        	tempArrays.add(newDynObj);
		        	// On a RuntimeException the message and stack trace are logged and the same
		        	// exception is rethrown to the caller.
		        	try {
						SaveServiceHelper.save(tempArrays.toArray(new DynamicObject[tempArrays.size()]));
					}
		        	catch(RuntimeException e){
						logger.error("交班失败:");
						logger.error(ExceptionUtils.getStackTrace(e));
						throw e;
		        	}					
	          }
	     }
	
}
