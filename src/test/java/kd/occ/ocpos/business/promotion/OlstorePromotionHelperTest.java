/*
 * Covers OlstorePromotionHelper, the online store's side of promotions. It answers which plans
 * cover a goods item and by which rule, calls a remote service and reports success, and fills,
 * executes and cancels promotions on sale orders and returns. ask() builds one request over the
 * fixed CUP and TRAY lines and names one of them as the item asked about. Its match flag chooses
 * between the rule the goods reach and every rule of a covering plan. Execution and cancellation
 * run in that order on gift rows added by withGifts, and their effects are read back from the
 * ticket store and PointRightsService.
 */
package kd.occ.ocpos.business.promotion;

import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.change;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.column;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.line;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.row;
import static kd.occ.ocpos.business.promotion.SaleorderPromotionHelperTest.saleOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.entity.request.CxPromotionRequestEntity;
import kd.occ.ocpos.common.entity.request.CxPromotionResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleGiftResultEntity;
import kd.occ.ocpos.common.entity.request.PromoteRuleGroupResultEntity;
import kd.occ.ocric.servicehelper.remote.PointRightsService;

class OlstorePromotionHelperTest extends StoreTest {

    static final MaterialEntryEntity CUP = line(0, "601", "100.00", 2, false);

    static final MaterialEntryEntity TRAY = line(1, "602", "50.00", 1, false);

    @BeforeEach
    void loadPromotions() {
        load("promotion/promotion.json");
    }

    /** The online store asking by member 901 in store 501 about one of a cup 100 x 2 and a tray 50 x 1. */
    static List<CxPromotionResultEntity> ask(boolean match, MaterialEntryEntity item) {
        // The last argument is the match flag. True answers with the rule reached, and false lists
        // a covering plan's rules without weighing amounts.
        CxPromotionRequestEntity req = new CxPromotionRequestEntity("100", "501", "901", "951", "2024-06-15 10:00:00", match);
        req.setMaterialEntries(Arrays.asList(CUP, TRAY));
        // The named line chooses which plans are answered, while both lines stay in the request.
        req.setMatchMaterial(item);
        return OlstorePromotionHelper.matchPromotion(req);
    }

    @Test
    void matchPromotionNamesTheOnlinePlansByTheLastStepTheGoodsReach() {
        List<CxPromotionResultEntity> results = ask(true, CUP);

        // plan 801 (whole bill, PM-028) is no online type; 806 counts the listed cup's 200 only
        assertEquals(Arrays.asList("满100金额送10积分", "满200金额送2张礼券"),
                results.stream().map(CxPromotionResultEntity::getName).collect(Collectors.toList()));
        // Index 1 is plan 806. Rule 862 is named because the listed cup's 200 reaches its step.
        CxPromotionResultEntity tickets = results.get(1);
        assertEquals("PM-025", tickets.getTypeName());
        assertEquals("年中促销", tickets.getActName());
        assertEquals(Collections.singletonList("601"), tickets.getItemList());
        assertEquals("862", tickets.getPromoteRuleList().get(0).getPromoteRuleId());
        // The other plan's item list holds both lines.
        assertEquals(Arrays.asList("601", "602"), results.get(0).getItemList());
    }

    @Test
    void aLineListedTwiceByThePlanCountsOnce() {
        // A second listed row for item 601 puts the cup twice in the plan's list.
        change("ocdpm_promote", 806L, p -> row(p, "itemlistentry", "type", 1, "itemid", 601L));
        // At 300, rule 862 could only be reached if the duplicate counted the cups twice (400).
        // The answer falls back to rule 861's step.
        change("ocdpm_promote_rule", 862L, r -> r.set("targetamount", new BigDecimal("300.00")));
        CxPromotionResultEntity tickets = ask(true, CUP).get(1);

        // the cups' 200 reaches the step of 100, not 300
        assertEquals(Collections.singletonList("601"), tickets.getItemList());
        assertEquals("861", tickets.getPromoteRuleList().get(0).getPromoteRuleId());
    }

    @Test
    void withoutMatchingAPlanCoveringTheItemComesWithEveryRule() {
        // Asked about the tray without matching, exactly one plan covers it, of type PM-023.
        List<CxPromotionResultEntity> forTray = ask(false, TRAY);
        assertEquals(Collections.singletonList("PM-023"), forTray.stream().map(CxPromotionResultEntity::getTypeName).collect(Collectors.toList()));

        // Without matching, plan 806 comes under its own name with both rules, and its item list
        // holds every bill line, not only the listed cup.
        CxPromotionResultEntity tickets = ask(false, CUP).get(1);
        assertEquals("满100金额送1礼券", tickets.getName());
        assertEquals(Arrays.asList("满100金额送1张礼券", "满200金额送2张礼券"),
                tickets.getPromoteRuleList().stream().map(x -> x.getPromoteRuleName()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("601", "602"), tickets.getItemList());
    }

    @Test
    void giftPlansGiveTheGiftGroupsOfTheRuleReached() {
        // Type 706 is registered as PM-020 so that plan 806 can be switched to it, the gift plan
        // kind this test exercises.
        DataStore.loadJson("{\"ocdpm_promotetype\": [{\"id\": 706, \"number\": \"PM-020\"}]}");
        // The gift's unit is expected to come from this sale unit, 3.
        change("ocdbd_iteminfo", 602L, i -> i.set("saleunit", 3L));
        change("ocdpm_promote", 806L, p -> p.set("promotetypeid", 706L));
        change("ocdpm_promote_rule", 862L, r -> {
            r.set("sumgiveqty", 1);
            // Group G1: gsumitemqty 2 comes back as the group's total gift number and gpickqty 1
            // as its pick quantity.
            DynamicObject group = row(r, "groupentry", "ggroupno", "G1", "gsumitemqty", 2, "gpickqty", 1);
            // The price 9.90 is expected back as "9.9", so the answer carries it without the
            // trailing zero.
            row(group, "subgiftitementry", "subgitemid", 602L, "subitemqty", 1, "subgpromoteprice", new BigDecimal("9.90"));
        });
        CxPromotionResultEntity gifts = ask(true, CUP).get(1);

        assertEquals("满200金额送1个赠品", gifts.getName());
        PromoteRuleGroupResultEntity group = gifts.getPromoteRuleList().get(0).getGroupList().get(0);
        assertEquals(Arrays.asList("G1", "2", "1"), Arrays.asList(group.getGroupNo(), "" + group.getTotalGiftNum(), "" + group.getPickQty()));
        PromoteRuleGiftResultEntity gift = group.getGiftList().get(0);
        assertEquals(Arrays.asList("602", "茶盘", "1", "9.9", "3"), Arrays.asList(gift.getGiftId(), gift.getGiftName(),
                "" + gift.getGiftNum(), gift.getGiftPrice().toPlainString(), "" + gift.getUnit()));
    }

    @Test
    void doServiceTellsWhetherTheRemoteServiceSucceeded() {
        Map<String, Object> ticket = new HashMap<>();
        ticket.put("tickettypeid", 1101L);
        ticket.put("qty", 1);
        // Ticket type 1101 is accepted by the remote gift call. The map holds one entry per
        // ticket.
        assertTrue(OlstorePromotionHelper.doService("occ", "ocgcm", "TicketInfoService", "gift", Collections.singletonMap("tickets1", ticket)));
        ticket.put("tickettypeid", 1199L);
        // Ticket type 1199 makes the same call report false.
        assertFalse(OlstorePromotionHelper.doService("occ", "ocgcm", "TicketInfoService", "gift", Collections.singletonMap("tickets1", ticket)));
        // An unknown service name also answers false rather than throwing.
        assertFalse(OlstorePromotionHelper.doService("occ", "ocgcm", "NoSuchService", "gift", ticket));
    }

    @Test
    void fillOlstorePromotionExecutesEveryPromotionRow() {
        DynamicObject bill = saleOrder();
        // The flag is switched off first, so the test sees fillOlstorePromotion set it back.
        bill.getDynamicObjectCollection("promotionentity").get(0).set("execute", false);
        OlstorePromotionHelper.fillOlstorePromotion(bill);

        assertTrue(bill.getDynamicObjectCollection("promotionentity").get(0).getBoolean("execute"));
        // These are the same 24 and 6 shares executePromotionCalcRule gives bill 900, so filling
        // also works out the discounts.
        assertEquals(Arrays.asList("24.00", "6.00"), column(bill.getDynamicObjectCollection("goodsentryentity"), "promotiondiscount"));
    }

    /** Puts 2 tickets of type 1101 and 10 points of type 1001 on the bill's first goods line. */
    static DynamicObject withGifts(DynamicObject bill) {
        DynamicObject goods = bill.getDynamicObjectCollection("goodsentryentity").get(0);
        // Each salesorderpromote row carries a type, the coupon or point type and a quantity. Type
        // 704 gives tickets and type 703 gives points.
        row(goods, "salesorderpromote", "promotiontypeid", 704L, "coupontype", 1101L, "promotsaleqty", new BigDecimal(2));
        row(goods, "salesorderpromote", "promotiontypeid", 703L, "pointtype", 1001L, "promotsaleqty", new BigDecimal(10));
        return bill;
    }

    static List<DynamicObject> tickets() {
        // Each stored ticket is loaded again through the service, so its reference fields come
        // back as objects.
        return DataStore.rows("ocdbd_ticketinfo").stream().map(x -> BusinessDataServiceHelper.loadSingle(x.getPkValue(), "ocdbd_ticketinfo"))
                .collect(Collectors.toList());
    }

    @Test
    void executeOlstorePromotionSendsTheMemberTheTicketsAndPointsOfTheLines() {
        OlstorePromotionHelper.executeOlstorePromotion(withGifts(saleOrder()));

        List<DynamicObject> tickets = tickets();
        // A quantity of 2 on the coupon row gives two ticket records.
        assertEquals(2, tickets.size());
        assertEquals(901L, tickets.get(0).getDynamicObject("vipid").getPkValue());
        // Each ticket keeps the number of the sale order that gave it.
        assertEquals("XS900", tickets.get(0).getString("giftbillno"));
        // The 10 points of type 1001 are credited to member 901.
        assertEquals(10L, PointRightsService.available(901L, 1001L));
    }

    @Test
    void cancelOlstorePromotionTakesBackThePointsAndUnsendsTheTicketsOfTheSourceOrder() {
        OlstorePromotionHelper.executeOlstorePromotion(withGifts(saleOrder()));
        DynamicObject returned = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder_return");
        returned.set("billno", "TH900");
        returned.set("member", 901L);
        // The source bill id and the entry's source number tie the return to order 900, which was
        // executed above.
        returned.set("sourcebillid", 900L);
        returned.getDynamicObjectCollection("goodsentryentity").addNew().set("entrysrcbillno", "XS900");
        // withGifts puts the same point and ticket rows on the return.
        OlstorePromotionHelper.cancelOlstorePromotion(withGifts(returned));

        // The 10 points given earlier are taken back, leaving 0.
        assertEquals(0L, PointRightsService.available(901L, 1001L));
        // The tickets stay in the store but return to status N with no member.
        assertEquals(2, tickets().size());
        for (DynamicObject ticket : tickets()) {
            assertEquals("N", ticket.getString("ticketstatus"));
            assertNull(ticket.getDynamicObject("vipid"));
        }
    }
}
