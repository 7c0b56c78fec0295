/*
 * Checks how the pay helper polls the finance and WeChat gateway helpers until a trade settles.
 * The gateways answer unpaid unless setPaid(true) is called first. The finance overload takes an
 * out trade number and two further values. The WeChat overload takes a parameter map, order
 * number, out trade number, user and date. Both return the gateway's last answer.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.occ.ocbase.business.payhelper.FinPayTradeHelper;
import kd.occ.ocbase.business.payhelper.WxPayTradeHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * The gateways answer unpaid until a test sets them paid.
 */
class OlstorePayHelperTest extends StoreTest {

    @AfterEach
    void unpaid() {
        // Resets both gateways after every test so a paid state cannot carry into the next test.
        FinPayTradeHelper.setPaid(false);
        WxPayTradeHelper.setPaid(false);
        // Clears any interrupt flag left by the polling test; otherwise waits in later tests would
        // end at once.
        Thread.interrupted();
    }

    private static JSONObject wechat() {
        // Passes an empty parameter map with order "SO1", out trade "OUT1" and the current time.
        return OlstorePayHelper.loopQueryResult(Collections.emptyMap(), "SO1", "OUT1", USER_ID, new Date());
    }

    @Test
    void financeQueryEndsOnAPaidTrade() {
        FinPayTradeHelper.setPaid(true);
        JSONObject result = OlstorePayHelper.loopQueryResult("OUT1", "1", 500L);
        assertEquals("TRADE_SUCCESS", result.getString("bizCode"));
        assertEquals("OUT1", result.getString("bizNo"));
    }

    @Test
    void financeQueryEndsOnAFailedTradeToo() {
        // A failed trade is final: the first answer comes back at once, with no wait.
        assertEquals("TRADE_FAIL", OlstorePayHelper.loopQueryResult("OUT1", "1", 500L).getString("bizCode"));
    }

    @Test
    void wechatQueryEndsOnAPaidTrade() {
        WxPayTradeHelper.setPaid(true);
        JSONObject result = wechat();
        assertEquals("SUCCESS", result.getString("trade_state"));
        assertEquals("OUT1", result.getString("out_trade_no"));
    }

    @Test
    void unpaidWechatTradeIsPolledToTheEndAndItsLastAnswerKept() {
        // The interrupt cuts every wait between the ten queries short.
        Thread.currentThread().interrupt();
        JSONObject result = wechat();
        // The interrupt flag is still set after polling, so the helper leaves it set when its
        // waits are cut short.
        assertTrue(Thread.interrupted());
        assertEquals("NOTPAY", result.getString("trade_state"));
    }
}
