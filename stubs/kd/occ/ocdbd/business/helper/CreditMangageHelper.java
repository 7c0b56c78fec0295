// Replacement for the suite's ocdbd CreditMangageHelper: moves the used amount of a credit account (ocdbd_credit_accountinfo) and writes each move as a credit action flow.
package kd.occ.ocdbd.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A credit account has a limit ("creditlimit") and the credit in use ("usedamount"); what is left
 * to use is their difference. Each move adds its amount to "usedamount" as given (a credit sale a
 * positive amount, a give-back a negative one) and is recorded in {@value #FLOW_ENTITY} with the
 * account, the bill, the amount, the flow type and the balance after it. Results are maps with
 * "success" and, on success, "creditActionFlowid".
 */
public class CreditMangageHelper {

    public static final String ACCOUNT_ENTITY = "ocdbd_credit_accountinfo";

    public static final String FLOW_ENTITY = "ocdbd_credit_actionflow";

    /** Flow type of a credit sale (the retail collection and return types are in CreditFlowTypeEnum). */
    private static final String FLOW_CREDIT_SALE = "1";

    /**
     * A credit sale: uses the amount on the account for the bill. Fails when the account does not
     * exist or has less than the amount left.
     */
    public static Map<String, Object> updateCreditActByCreditPay(long creditAccountId, BigDecimal amount, long billId) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(creditAccountId, ACCOUNT_ENTITY);
        if (account == null) {
            return failure("信用账户不存在");
        }
        BigDecimal left = account.getBigDecimal("creditlimit").subtract(account.getBigDecimal("usedamount"));
        if (amount.compareTo(left) > 0) {
            return failure("信用账户可用额度不足");
        }
        return move(account, amount, billId, FLOW_CREDIT_SALE);
    }

    /**
     * A move of used credit for a collection or a return of a credit sale (flowType, a
     * CreditFlowTypeEnum value); the amount is added to the used amount as given. Fails only when
     * the account does not exist.
     */
    public static Map<String, Object> updateCreditActByReCreditPay(long creditAccountId, BigDecimal amount, long billId,
                                                                   String flowType) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(creditAccountId, ACCOUNT_ENTITY);
        if (account == null) {
            return failure("信用账户不存在");
        }
        return move(account, amount, billId, flowType);
    }

    private static Map<String, Object> move(DynamicObject account, BigDecimal amount, long billId, String flowType) {
        BigDecimal used = account.getBigDecimal("usedamount").add(amount);
        account.set("usedamount", used);
        SaveServiceHelper.save(new DynamicObject[]{account});

        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject(FLOW_ENTITY);
        flow.set("creditaccount", account.getPkValue());
        flow.set("billid", billId);
        flow.set("amount", amount);
        flow.set("flowtype", flowType);
        flow.set("balance", account.getBigDecimal("creditlimit").subtract(used));
        flow.set("flowtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{flow});

        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("creditActionFlowid", flow.getPkValue());
        return result;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.FALSE);
        result.put("message", message);
        return result;
    }
}
