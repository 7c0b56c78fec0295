/*
 * Polls a payment channel until a trade reaches a final state. One loopQueryResult queries a
 * finance-pay trade through FinPayTradeHelper, and the other queries a WeChat Pay trade through
 * WxPayTradeHelper. Each makes up to ten queries, sleeping longer before each retry, and returns
 * the first reply its private stop check accepts. Otherwise it returns the last non-null reply, or
 * null when every query returned null.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.business.payhelper.FinPayTradeHelper;
import kd.occ.ocbase.business.payhelper.WxPayTradeHelper;
import kd.occ.ocbase.common.pay.finpay.util.ResponseEnum;
import kd.occ.ocbase.common.pay.util.PayUtil;

public class OlstorePayProcessor {
    private static Log logger = LogFactory.getLog(OlstorePayProcessor.class);

    /**
     * 循环查询金蝶金融结果
     *
     * @param outTradeNo 业务单号
     * @param transType  金蝶金融支付类型
     */
    public JSONObject loopQueryResult(String outTradeNo, String transType, long storeId) {
        JSONObject queryResult = null;
        // Ten attempts are made, with a sleep of 2000 + i*2000 ms before attempt i and none before
        // the first. That is 4 s before the second attempt and 20 s before the tenth, about 108 s
        // of sleep in all.
        for (int i = 0; i < 10; i++) {
            if (i > 0) {
                PayUtil.sleep(2000 + i * 2000);
            }
            JSONObject KDTradeQueryResponse = FinPayTradeHelper.kingDeeTradeQuery(outTradeNo, transType, storeId);
            logger.info("线上门店支付-金蝶金融 次数：" + i + " PosTicketOrderPayPlugin tradeQuery result :" + JSON.toJSONString(KDTradeQueryResponse));
            // Null replies are skipped and never overwrite an earlier reply, so the value kept is
            // the latest non-null one.
            if (KDTradeQueryResponse != null) {
                if (stopQueryFin(KDTradeQueryResponse)) {
                    return KDTradeQueryResponse;
                } else {
                    queryResult = KDTradeQueryResponse;
                }
            }
        }
        return queryResult;
    }

    /**
     * 是否停止查询金蝶金融交易
     *
     * @param response 返回数据
     */
    private boolean stopQueryFin(JSONObject response) {
        // Success, failure, network-error and exceptional bizCodes count as final. Any other code,
        // or a missing one, keeps the loop polling.
        if (ResponseEnum.TRADE_SUCCESS.getCode().equals(response.getString("bizCode"))
                || ResponseEnum.TRADE_FAIL.getCode().equals(response.getString("bizCode"))
                || ResponseEnum.TRADE_NETWORK_ERROR.getCode().equals(response.getString("bizCode"))
                || ResponseEnum.TRADE_EXCEPTIONAL.getCode().equals(response.getString("bizCode"))) {
            return true;
        }
        return false;
    }

    /**
     * 循环查询微信交易结果
     *
     * @param aliConfig  支付配置信息
     * @param billNo     单据编号
     * @param outTradeNo 业务单号
     */
    public JSONObject loopQueryResult(Map<String, String> aliConfig, String billNo, String outTradeNo, long operatorId,
                                      Date operaTime) {
        JSONObject queryResult = null;
        // Uses the same ten-attempt schedule and the same rule of keeping the last non-null reply
        // as the finance-pay loop.
        for (int i = 0; i < 10; i++) {
            if (i > 0) {
                PayUtil.sleep(2000 + i * 2000);
            }
            JSONObject WXTradeQueryResponse = WxPayTradeHelper.tradeQuery(aliConfig, billNo, "", outTradeNo,
                    operatorId, operaTime);
            logger.info("认筹邀约支付-微信支付 次数：" + i + " PosTicketOrderPayPlugin tradeQuery result :" + JSON.toJSONString(WXTradeQueryResponse));
            if (WXTradeQueryResponse != null) {
                if (stopQueryWX(WXTradeQueryResponse)) {
                    return WXTradeQueryResponse;
                } else {
                    queryResult = WXTradeQueryResponse;
                }
            }
        }
        return queryResult;
    }

    /**
     * 是否停止查询微信交易
     *
     * @param response 返回数据
     */
    private boolean stopQueryWX(JSONObject response) {
        // Stops only when both return_code and result_code are SUCCESS and trade_state is SUCCESS,
        // REVOKED, CLOSED or PAYERROR. A failed call or any other trade state keeps polling.
        if (("SUCCESS".equals(response.getString("return_code"))
                && "SUCCESS".equals(response.getString("result_code"))
                && ("SUCCESS".equals(response.getString("trade_state")) || "REVOKED".equals(response.getString("trade_state"))
                || "CLOSED".equals(response.getString("trade_state")) || "PAYERROR".equals(response.getString("trade_state"))))) {
            return true;
        }
        return false;
    }
}
