/*
 * Tests the final payment policy check that runs when a line's final payment or its scale changes,
 * or when a callback key checks the line. The check matches a policy for the store by goods, then
 * brand, then class. A blocking policy returns a message with the highest allowed amount. An
 * asking policy adds a confirm to the view and caches the field's old value so the caller can
 * restore it.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Final payment policies: 51 goods 900 (blocks above 30%), 52 brand 71 at store 300 only (asks
 * above 20%), 53 class 61 (blocks above 10%). Goods 900/901 are of class 60, 902 of class 61.
 */
class SaleOrderBalancePolicyHelperTest extends StoreTest {

    private final DynamicObject order = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");

    /**
     * JUnit builds a new instance for each test, so every test starts with an empty order and a
     * view with no confirms.
     */
    private final FormView view = new FormView(order);

    @BeforeEach
    void loadPolicies() {
        load("saleorder/db/policies.json");
        order.set("bizorgid", ORG_ID);
        order.set("salebranchid", 300L);
    }

    private String check(long goodsId, long brandId, String fieldKey, String scale) {
        DynamicObject line = order.getDynamicObjectCollection("goodsentryentity").addNew();
        line.set("goodsid", goodsId);
        line.set("brand", brandId);
        line.set("finalpayment", new BigDecimal("500"));
        // These preset values are what the page cache keeps: 500 when the final payment itself is
        // edited, and 12 when a callback key checks the scale.
        line.set("finalpaymentscale", new BigDecimal("12"));
        return SaleOrderBalancePolicyHelper.finalpaymentScaleAboutFieldChanged(view, order, line, fieldKey,
                new BigDecimal(2000), new BigDecimal(scale));
    }

    @Test
    void aScaleAboveABlockingPolicyGivesTheHighestAllowedAmount() {
        // Forty percent is above goods 900's limit of 30, and 30 percent of 2000 gives the 600.00
        // in the message.
        assertEquals("尾款大于控制策略，根据策略尾款计算最高尾款金额为600.00元，请重新输入尾款",
                check(900, 70, "finalpaymentscale", "40"));
    }

    @Test
    void anAskingPolicyShowsAConfirmAndKeepsTheFieldsValue() {
        assertEquals("", check(901, 71, "finalpayment", "25"));
        FormView.Confirm confirm = view.getConfirms().get(0);
        assertEquals("尾款大于控制策略，根据策略尾款计算最高尾款金额为400.00元，是否继续", confirm.getMessage());
        assertEquals("finalPaymentChange", confirm.getCallBackListener().getCallBackId());
        // The old final payment of 500 is cached under the edited field's key.
        assertEquals("500", view.getPageCache().get("PageCache_finalpayment"));
    }

    @Test
    void saveSubmitAndSettleChecksAnswerUnderTheirOwnKeyAgainstTheScale() {
        check(901, 71, "checkpolicy_callback_submit", "25");
        assertEquals("checkpolicy_callback_submit", view.getConfirms().get(0).getCallBackListener().getCallBackId());
        // The callback key is used as the confirm's callback id, and the cached value is the
        // preset scale of 12.
        assertEquals("12", view.getPageCache().get("PageCache_finalpaymentscale"));
    }

    @Test
    void aScaleAtThePolicysPassesAndNoPolicyForTheStoreBlocks() {
        // A scale equal to the limit passes, so only a scale strictly above it is stopped.
        assertEquals("", check(900, 70, "finalpaymentscale", "30"));
        order.set("salebranchid", 301L);
        assertEquals("未匹配到尾款策略方案，请配置尾款策略", check(901, 71, "finalpaymentscale", "25"));
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void goodsWithoutGoodsOrBrandPolicyMatchByClass() {
        assertEquals("尾款大于控制策略，根据策略尾款计算最高尾款金额为200.00元，请重新输入尾款",
                check(902, 70, "finalpaymentscale", "20"));
        // Class 62 has no policy and class 61 does, so the match goes on to 61 and returns its
        // scale of 10.
        DynamicObject policy = SaleOrderBalancePolicyHelper.matchBalancePolicy(300L, 0L, 0L, Arrays.asList(62L, 61L));
        assertEquals(new BigDecimal(10), policy.getBigDecimal("entity.balancescale"));
    }

    @Test
    void noCheckForBookedLinesOtherFieldsAZeroScaleOrWhenTheSwitchIsOff() {
        assertEquals("", check(900, 70, "deposit", "40"));
        assertEquals("", check(901, 70, "finalpaymentscale", "0"));
        order.getDynamicObjectCollection("goodsentryentity").get(0).set("isbook", true);
        // The line is marked as booked before this call, and the check returns "" for it.
        assertEquals("", SaleOrderBalancePolicyHelper.finalpaymentScaleAboutFieldChanged(view, order,
                order.getDynamicObjectCollection("goodsentryentity").get(0), "finalpaymentscale", new BigDecimal(2000), new BigDecimal(40)));
        // Once this parameter record is deleted, the check is off and even 40 percent passes.
        DataStore.delete("ocpos_store_sysparam", 1L);
        assertEquals("", check(900, 70, "finalpaymentscale", "40"));
    }

    @Test
    void matchingNeedsGoodsBrandOrClasses() {
        assertThrows(KDBizException.class,
                () -> SaleOrderBalancePolicyHelper.matchBalancePolicy(300L, -1L, -1L, Collections.emptyList()));
        assertThrows(KDBizException.class,
                () -> SaleOrderBalancePolicyHelper.matchBalancePolicy(300L, 0L, 0L, Collections.emptyList()));
    }
}
