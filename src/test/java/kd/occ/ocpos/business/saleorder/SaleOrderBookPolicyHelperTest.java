/*
 * Tests the deposit policy check for booked lines when the deposit or its scale changes, or when a
 * callback key checks the line. Policies are matched for the store by goods, then brand, then
 * class. A blocking policy returns a message with the lowest deposit allowed. An asking policy
 * adds a confirm and caches the field's old value. Unlike the final payment check, a zero scale is
 * still compared against the policy.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

/**
 * Booking policies: 54 goods 900 (blocks below 20%), 55 brand 71 at store 300 only (asks below
 * 30%), 56 class 61 (blocks below 10%); 57 (disabled, audited later) asks for goods 900 below 25%.
 */
class SaleOrderBookPolicyHelperTest extends StoreTest {

    private final DynamicObject order = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");

    private final FormView view = new FormView(order);

    @BeforeEach
    void loadPolicies() {
        load("saleorder/db/policies.json");
        order.set("bizorgid", ORG_ID);
        order.set("salebranchid", 300L);
    }

    private String check(long goodsId, long brandId, boolean isBook, String fieldKey, String scale) {
        DynamicObject line = order.getDynamicObjectCollection("goodsentryentity").addNew();
        line.set("goodsid", goodsId);
        line.set("brand", brandId);
        line.set("isbook", isBook);
        line.set("deposit", new BigDecimal("100"));
        line.set("depositscale", new BigDecimal("8"));
        // The line is built from a preset deposit of 100 and scale of 8, and is checked against an
        // amount of 1000.
        return SaleOrderBookPolicyHelper.depositScaleAboutFieldChanged(view, order, line, fieldKey,
                new BigDecimal(1000), new BigDecimal(scale));
    }

    @Test
    void aScaleBelowABlockingPolicyGivesTheLowestDeposit() {
        // Ten percent is below goods 900's minimum of 20, and 20 percent of 1000 gives the 200.00
        // in the message.
        assertEquals("订金少于预订策略，控制策略最低收取金额为200.00元，请重新输入订金", check(900, 70, true, "depositscale", "10"));
    }

    @Test
    void anAskingPolicyShowsAConfirmAndKeepsTheFieldsValue() {
        assertEquals("", check(901, 71, true, "deposit", "10"));
        FormView.Confirm confirm = view.getConfirms().get(0);
        assertEquals("订金少于预订策略，控制策略最低收取金额为300.00元，是否继续", confirm.getMessage());
        assertEquals("depositChange", confirm.getCallBackListener().getCallBackId());
        // The old deposit of 100 is cached so it can be put back if the user declines the confirm.
        assertEquals("100", view.getPageCache().get("PageCache_deposit"));
    }

    @Test
    void saveSubmitAndSettleChecksAnswerUnderTheirOwnKeyAgainstTheScale() {
        check(901, 71, true, "checkpolicy_callback_settle", "10");
        assertEquals("checkpolicy_callback_settle", view.getConfirms().get(0).getCallBackListener().getCallBackId());
        assertEquals("8", view.getPageCache().get("PageCache_depositscale"));
    }

    @Test
    void aScaleAtThePolicysPassesAndAZeroScaleIsStillChecked() {
        assertEquals("", check(900, 70, true, "depositscale", "20"));
        // A scale of 0 still fails with the same 200.00 minimum.
        assertEquals("订金少于预订策略，控制策略最低收取金额为200.00元，请重新输入订金", check(900, 70, true, "depositscale", "0"));
    }

    @Test
    void aStoreOutsideThePolicysStoresMatchesNoPolicy() {
        order.set("salebranchid", 301L);
        // Store 301 is not among policy 55's stores, so nothing matches and no confirm is added.
        assertEquals("未匹配到预订策略方案，请配置预订策略", check(901, 71, true, "depositscale", "10"));
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void goodsWithoutGoodsOrBrandPolicyMatchByClass() {
        assertEquals("订金少于预订策略，控制策略最低收取金额为100.00元，请重新输入订金", check(902, 70, true, "depositscale", "5"));
    }

    @Test
    void theLatestAuditedGoodsPolicyDecidesWithTheRowOfTheGoods() {
        DynamicObject later = DataStore.find("ocdbd_book_policy", 57L);
        later.set("enable", "1");
        // Once policy 57 is enabled, it takes over from the blocking policy 54 for goods 900.
        DataStore.save(later);
        assertEquals("", check(900, 70, true, "depositscale", "10"));
        // Policy 57 only asks, so "" comes back along with a confirm, and 25 percent of 1000 gives
        // 250.00.
        assertEquals("订金少于预订策略，控制策略最低收取金额为250.00元，是否继续", view.getConfirms().get(0).getMessage());
    }

    @Test
    void noCheckForLinesNotBookedOtherFieldsOrWhenTheSwitchIsOff() {
        // A line that is not booked is never checked.
        assertEquals("", check(900, 70, false, "depositscale", "10"));
        assertEquals("", check(900, 70, true, "finalpayment", "10"));
        DataStore.delete("ocpos_store_sysparam", 1L);
        assertEquals("", check(900, 70, true, "depositscale", "10"));
    }
}
