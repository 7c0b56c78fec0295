/*
 * Drives the shared plan checks of PromotionFilterHelper.matchPlanParam through sale order
 * matching, always on plan 801 and always reading the unmatched reason for it. The checks cover
 * bill date against start and end, applicable dates, time of day, member scope, store scope,
 * listed goods and repriced lines. at() varies only the member and the bill date of the standard
 * two-line request. dateReason() replaces 801's date rows with a single row before asking. Each
 * check is turned on by editing the plan with change(), and the reason is compared with the
 * expected message, or with null for a match.
 */
package kd.occ.ocpos.business.promotion;

import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.change;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.line;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.reason;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.request;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.entity.request.CxRequestEntity;

/** The shared checks of PromotionFilterHelper.matchPlanParam, as sale order matching meets them on plan 801. */
class PromotionFilterHelperTest extends StoreTest {

    @BeforeEach
    void loadPromotions() {
        load("promotion/promotion.json");
    }

    static CxRequestEntity at(String memberId, String billDate) {
        // A cup 100 x 2 and a tray 50 x 1 from store 501. Only the member and the date change.
        return request(memberId, billDate, line(0, "601", "100.00", 2, false), line(1, "602", "50.00", 1, false));
    }

    /** Plan 801 limited to one date row, asked on Wednesday 2024-07-03 (the first week of July in every calendar). */
    String dateReason(String dateType, String dateText) {
        change("ocdpm_promote", 801L, p -> {
            // Setting suitabledate to 2 is what makes the date rows below apply.
            p.set("suitabledate", 2);
            // Earlier rows are cleared so that only the one given decides.
            p.getDynamicObjectCollection("dateentryentity").clear();
            row(p, "dateentryentity", "datetype", dateType, "datetext", dateText);
        });
        return reason("801", at("901", "2024-07-03 10:00:00"));
    }

    @Test
    void billDateMustFallBetweenTheStartAndTheEndOfTheLastDay() {
        // A late hour on the plan's last day still matches, so the end date covers that whole day.
        assertNull(reason("801", at("901", "2024-12-31 23:00:00")));
        // A bill time just before the start is refused.
        assertEquals("开始结束时间不满足", reason("801", at("901", "2023-12-31 23:59:59")));
        // With an empty end date, even a bill date inside the former span is refused.
        change("ocdpm_promote", 801L, p -> p.set("enddate", ""));
        assertEquals("开始结束时间不满足", reason("801", at("901", "2024-06-15 10:00:00")));
    }

    @Test
    void applicableDatesByWeekdayOddOrEvenWeekDateRangeAndDayOfMonth() {
        // Type 2 lists weekdays separated by commas. The asked day is a Wednesday, so the first
        // list matches and the second does not.
        assertNull(dateReason("2", "星期三,星期四"));
        assertEquals("适用日期不满足", dateReason("2", "星期一"));
        // Type 1 picks odd or even weeks. The asked day lies in the first week, an odd one.
        assertNull(dateReason("1", "仅单周"));
        assertEquals("适用日期不满足", dateReason("1", "仅双周"));
        // Type 3 gives an inclusive span after a prefix, written yyyyMMdd. The asked day is the
        // span's last day and still matches.
        assertNull(dateReason("3", "日期: 20240701-20240703"));
        assertEquals("适用日期不满足", dateReason("3", "日期: 20240704-20240710"));
        // Type 4 gives days of the month. Day 3 lies inside the span from 1 to 5 and outside the
        // span from 4 to 31.
        assertNull(dateReason("4", "每月1日至5日"));
        assertEquals("适用日期不满足", dateReason("4", "每月4日至31日"));
        // a row without a date type is skipped
        assertEquals("适用日期不满足", dateReason("", "星期三"));
    }

    @Test
    void timeOfDayLiesStrictlyBetweenTheEffectiveAndTheExpiryTime() {
        change("ocdpm_promote", 801L, p -> {
            p.set("timerange", 2);
            // Times are seconds after midnight, here 9:00 and 11:00.
            p.set("effecttime", 9 * 3600);
            p.set("invalidtime", 11 * 3600);
        });
        assertNull(reason("801", at("901", "2024-06-15 10:00:00")));
        // Exactly 11:00 is refused, so the expiry time is exclusive. The reason given is the same
        // one the date rows give.
        assertEquals("适用日期不满足", reason("801", at("901", "2024-06-15 11:00:00")));
    }

    @Test
    void memberScopeOfAllMembersNonMembersAndListedMembersOrLevels() {
        // A non-empty member id makes the request a member request, and an empty one does not.
        assertTrue(at("901", "2024-06-15 10:00:00").isMember());
        assertFalse(at("", "2024-06-15 10:00:00").isMember());
        // As loaded, plan 801 turns non-members away.
        assertEquals("适用会员不满足", reason("801", at("", "2024-06-15 10:00:00")));
        // membergroup 2 turns the scope around: non-members pass and member 901 is refused.
        change("ocdpm_promote", 801L, p -> p.set("membergroup", 2));
        assertNull(reason("801", at("", "2024-06-15 10:00:00")));
        assertEquals("适用会员不满足", reason("801", at("901", "2024-06-15 10:00:00")));

        change("ocdpm_promote", 801L, p -> {
            // membergroup 3 checks the listed rows. A level row matches by the request's level
            // even without a member id.
            p.set("membergroup", 3);
            row(p, "memberentryentity", "typeid", "ocdbd_vip_level", "vipleverid", 951L);
        });
        // the request's member level is 951
        assertNull(reason("801", at("", "2024-06-15 10:00:00")));
        change("ocdpm_promote", 801L, p -> {
            p.getDynamicObjectCollection("memberentryentity").clear();
            // A user row matches only the listed member id.
            row(p, "memberentryentity", "typeid", "ocdbd_user", "memberid", 901L);
        });
        assertNull(reason("801", at("901", "2024-06-15 10:00:00")));
        assertEquals("适用会员不满足", reason("801", at("", "2024-06-15 10:00:00")));
    }

    @Test
    void storeScopeNeedsTheStoreListedAndExecuted() {
        change("ocdpm_promote", 801L, p -> {
            // Control method B with a store row that is not executed still refuses store 501.
            p.set("controlmethod", "B");
            row(p, "branchreeentryentity", "branchid", 501L, "isexecute", false);
        });
        assertEquals("适用门店不满足", reason("801", at("901", "2024-06-15 10:00:00")));
        // Method C also refuses store 501 with the same row.
        change("ocdpm_promote", 801L, p -> p.set("controlmethod", "C"));
        assertEquals("适用门店不满足", reason("801", at("901", "2024-06-15 10:00:00")));
    }

    @Test
    void specificGoodsNeedAListAndRepricedLinesNeedAPlanThatAllowsThem() {
        CxRequestEntity repriced = request("901", "2024-06-15 10:00:00", line(0, "601", "100.00", 2, true));
        // A repriced line is refused until the plan sets ismanualpromote.
        assertEquals("手工改价不满足", reason("801", repriced));
        change("ocdpm_promote", 801L, p -> p.set("ismanualpromote", true));
        assertNull(reason("801", repriced));

        // itemselected 2 asks for a goods list that the plan does not hold, so it fails even with
        // repricing allowed.
        change("ocdpm_promote", 801L, p -> p.set("itemselected", 2));
        assertEquals("商品清单不满足", reason("801", repriced));
    }
}
