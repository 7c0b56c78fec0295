/*
 * Reads member balances from other apps' business services through DispatchServiceHelper.
 * getPointValue asks the points service for a member's saving of one fixed point type and returns
 * the first entry's available quantity. getAmountValue asks the account-balance service by phone
 * number and returns the first entry's available balance. The two methods are independent and keep
 * no state.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class SaleOrderMemberHelper {

    @SdkDeprecated
    public static BigDecimal getPointValue(long memberId) {

        JSONObject condition = new JSONObject();
        condition.put("memberId",memberId);
        // The list carries a single fixed point type id, so only that type is queried.
        condition.put("pointTypeIdList", Collections.singletonList(1052231133862842368l));

        JSONObject result = (JSONObject)DispatchServiceHelper.invokeBizService(
            "occ", "ocric",
            "PointRightsService", "queryPointSavingByMemberId",
            new Object[] { condition });

        JSONArray data = result.getJSONArray("data");
        // An absent or empty data array is reported as zero points.
        if(CollectionUtils.isEmpty(data)){
            return BigDecimal.ZERO;
        }

        JSONObject amount = (JSONObject)data.get(0);
        Integer availableQty = amount.getInteger("availableQty");

        return new BigDecimal(availableQty);
    }

    public static BigDecimal getAmountValue(String phonenumber) {

        JSONObject result = (JSONObject)DispatchServiceHelper.invokeBizService(
            "occ", "ocorvc",
            "AccountBalanceService", "queryAmountSavingByMember",
            new Object[] { Collections.singletonList(phonenumber) });

        // Returns null rather than zero when no record is found, so callers must check for null.
        int dataSize = result.getIntValue("dataSize");
        if(dataSize<1){
            return null;
        }
        // "data" is read as text and parsed again as a JSON array; only its first element is used.
        String data = result.getString("data");
        JSONArray jsonArray = JSONArray.parseArray(data);

        JSONObject jsonObject = jsonArray.getJSONObject(0);
        return jsonObject.getBigDecimal("availableBalance");
    }
}
