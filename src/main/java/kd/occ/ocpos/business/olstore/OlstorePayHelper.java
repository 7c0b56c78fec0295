package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * Static wrappers over one shared OlstorePayProcessor; both calls block the caller while they
 * poll, up to 108 seconds of sleep.
 */
public class OlstorePayHelper {
    private static final OlstorePayProcessor processer = new OlstorePayProcessor();

    /**
     * 循环查询金蝶金融结果
     *
     * @param outTradeNo 业务单号
     * @param transType  金蝶金融支付类型
     * @return
     */
    @SdkDeprecated
    public static JSONObject loopQueryResult(String outTradeNo, String transType, long storeId) {
        return processer.loopQueryResult(outTradeNo, transType, storeId);
    }

    /**
     * 循环查询微信结果
     *
     * @param aliConfig  支付配置信息
     * @param billNo     单据编号
     * @param outTradeNo 业务单号
     * @param operatorId 操作人id
     * @param operaTime  业务时间
     */
    @SdkDeprecated
    public static JSONObject loopQueryResult(Map<String, String> aliConfig, String billNo, String outTradeNo, long operatorId, Date operaTime) {
        return processer.loopQueryResult(aliConfig, billNo, outTradeNo, operatorId, operaTime);
    }
}
