/*
 * Tests how SaleOrderHelper spreads given points, given tickets, gift values and point value over
 * an order's goods lines, using orders 1 and 4 from orders.json. Each test loads an order, edits
 * its promotion, gift and send rows in memory only, calls one share helper, and checks the amounts
 * written on each line. Lines are chosen by seq lists such as "1,2". Amounts are split in the
 * ratio of the lines' balances, and earlier shares are cleared before they are recomputed.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class SaleOrderHelperShareTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        load("saleorder/helper/orders.json");
    }

    private static DynamicObject order(long id) {
        // Each call loads the order again, so an edited instance has to be kept and passed on.
        return BusinessDataServiceHelper.loadSingle(id, "ocpos_saleorder");
    }

    private static DynamicObjectCollection lines(DynamicObject order) {
        return order.getDynamicObjectCollection("goodsentryentity");
    }

    private static DynamicObjectCollection promotions(DynamicObject order) {
        return lines(order).get(0).getDynamicObjectCollection("salesorderpromote");
    }

    private static void assertAmount(String expected, DynamicObject row, String field) {
        // The field name is given as the assertion message, so a failure shows which amount
        // differs.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }

    /** Adds a gift line to the order: seq, gift type, promote seq. */
    private static DynamicObject giftLine(DynamicObject order, int seq, String giftType, int promoteSeq) {
        // A present line with a seq, a gift type and the promotion seq it belongs to; share
        // helpers look for such a line before they charge a gift.
        DynamicObject gift = lines(order).addNew();
        gift.set("seq", seq);
        gift.set("ispresent", true);
        gift.set("gifttype", giftType);
        gift.set("promoteseq", promoteSeq);
        return gift;
    }

    @Test
    void givenPointsAreSharedOverTheirLinesByBalanceEachPromotionOnce() {
        DynamicObject order = order(4L);
        // The send row has to be executed for its points to be shared.
        order.getDynamicObjectCollection("sendintegralentity").get(0).set("insisexecute", true);
        promotions(order).get(1).set("isgift", true);
        DynamicObject copy = lines(order).get(1).getDynamicObjectCollection("salesorderpromote").addNew();
        copy.set("promotionactid", 78L);
        copy.set("pointtype", 400L);
        copy.set("exegoodsseq", "1,2");
        copy.set("promoteintegralvalue", new BigDecimal("3"));
        copy.set("isgift", true);
        // A stale 5 that the helper is expected to clear before it shares.
        lines(order).get(1).set("integraldistamount", new BigDecimal("5"));

        SaleOrderHelper.sharePointSendAmount(order);

        assertAmount("1.80", lines(order).get(0), "integraldistamount");
        // the stale amount is cleared first: 2 sent points and 1.20 of the promotion
        assertAmount("3.20", lines(order).get(1), "integraldistamount");
        assertAmount("3.20", lines(order).get(1), "sumsharediscount");
    }

    @Test
    void givenTicketsAreSharedWhenSentAndSpendableByValue() {
        DynamicObject order = order(4L);
        // An executed ticket send replaces the stale 99 with the line's share of 30.
        order.getDynamicObjectCollection("ticketsendentity").get(0).set("tisexecute", true);
        promotions(order).get(0).set("isgift", true);
        lines(order).get(0).set("coupondiscount", new BigDecimal("99"));

        SaleOrderHelper.shareTicketSendAmount(order);
        assertAmount("30", lines(order).get(0), "coupondiscount");

        order.getDynamicObjectCollection("ticketsendentity").get(0).set("tisexecute", false);
        // Once the send is not executed and the ticket type's usage mode is "1", the share drops
        // to 0.
        promotions(order).get(0).getDynamicObject("coupontype").set("usagemode", "1");
        SaleOrderHelper.shareTicketSendAmount(order);
        assertAmount("0", lines(order).get(0), "coupondiscount");
    }

    @Test
    void ordersOfChangesAndReturnsKeepTheirShares() {
        DynamicObject order = order(4L);
        // Under both base bill types set here the shares are left at 0.
        order.set("basebilltype", 1011L);
        order.getDynamicObjectCollection("ticketsendentity").get(0).set("tisexecute", true);
        order.getDynamicObjectCollection("sendintegralentity").get(0).set("insisexecute", true);

        SaleOrderHelper.shareTicketSendAmount(order);
        SaleOrderHelper.sharePointSendAmount(order);
        order.set("basebilltype", 1010L);
        SaleOrderHelper.sharePointSendAmount(order);

        assertAmount("0", lines(order).get(0), "coupondiscount");
        assertAmount("0", lines(order).get(1), "integraldistamount");
    }

    @Test
    void pointValueIsConvertedAtTheRateAndTheLastLineTakesTheRest() {
        DynamicObjectCollection lines = lines(order(1L));

        SaleOrderHelper.updateIntegralDiscountAmount(lines, 2L, 1L, new BigDecimal("500"), "1,2");

        assertAmount("6.00", lines.get(0), "integraldistamount");
        assertAmount("4.00", lines.get(1), "integraldistamount");
        // without a rate the point value is taken as it is, added to what the lines hold
        SaleOrderHelper.updateIntegralDiscountAmount(lines, 3L, 1L, new BigDecimal("10"), "1,2");
        assertAmount("12.00", lines.get(0), "integraldistamount");
        assertAmount("8.00", lines.get(1), "sumsharediscount");
    }

    @Test
    void giftValuesAreRecalculatedFromManualGiftsAndPromotionGifts() {
        DynamicObject order = order(1L);
        // Stale gift amount that the recalculation clears.
        lines(order).get(0).set("giftdiscountamount", new BigDecimal("7"));
        giftLine(order, 3, "2", 1);
        giftLine(order, 4, "3", 0);
        DynamicObject sent = order.getDynamicObjectCollection("goodsendentity").addNew();
        sent.set("seq", 1);
        sent.set("sendqty", new BigDecimal("2"));
        sent.set("giftprice", new BigDecimal("15"));
        sent.set("sendgoodsseq", "1,2");
        DynamicObject promotion = lines(order).get(0).getDynamicObjectCollection("salesorderpromote").addNew();
        promotion.set("promotegoodsseq", 4);
        promotion.set("exegoodsseq", "1,2");
        promotion.set("promotegiftvalue", new BigDecimal("10"));

        SaleOrderHelper.reCalcGiftShareAmount(order);

        assertAmount("24.00", lines(order).get(0), "giftdiscountamount");
        assertAmount("16.00", lines(order).get(1), "giftdiscountamount");
    }

    @Test
    void aManualGiftIsSharedOnlyWithItsGiftLineAndAPrice() {
        DynamicObject order = order(1L);
        DynamicObject sent = order.getDynamicObjectCollection("goodsendentity").addNew();
        sent.set("seq", 1);
        sent.set("sendqty", new BigDecimal("2"));
        sent.set("giftprice", new BigDecimal("15"));
        sent.set("sendgoodsseq", "2");

        // There is no gift line yet for send seq 1, so nothing is shared.
        SaleOrderHelper.shareSendGoodsAmount(lines(order), sent);
        assertAmount("0", lines(order).get(1), "giftdiscountamount");

        giftLine(order, 3, "2", 1);
        SaleOrderHelper.shareSendGoodsAmount(lines(order), sent);
        assertAmount("30", lines(order).get(1), "giftdiscountamount");
    }

    @Test
    void aPromotionGiftValueIsSharedOverItsExecutingLinesEvenWhenNegative() {
        DynamicObject order = order(1L);
        DynamicObject promotion = lines(order).get(0).getDynamicObjectCollection("salesorderpromote").addNew();
        promotion.set("exegoodsseq", "1,2");
        // A negative value is split in the 60:40 ratio all the same, giving -6.00 and -4.00.
        promotion.set("promotegiftvalue", new BigDecimal("-10"));

        SaleOrderHelper.sharePromoteGiftAmount(lines(order), promotion);

        assertAmount("-6.00", lines(order).get(0), "giftdiscountamount");
        assertAmount("-4.00", lines(order).get(1), "giftdiscountamount");
    }

    @Test
    void aPromotionGiftOfThePromotionListIsSharedOnlyWhenPositiveWithItsGiftLine() {
        DynamicObject order = order(4L);
        DynamicObject promotion = promotions(order).get(0);
        promotion.set("promotegiftvalue", new BigDecimal("10"));
        DynamicObjectCollection promotionList = order.getDynamicObjectCollection("promotionentity");

        // The promotion-list variant shares nothing without a gift line of the promotion's seq,
        // and nothing for a negative value.
        SaleOrderHelper.sharePromoteGiftAmount(lines(order), promotionList, promotion);
        assertAmount("0", lines(order).get(0), "giftdiscountamount");

        giftLine(order, 3, "3", 1);
        promotion.set("promotegiftvalue", new BigDecimal("-10"));
        SaleOrderHelper.sharePromoteGiftAmount(lines(order), promotionList, promotion);
        assertAmount("0", lines(order).get(0), "giftdiscountamount");
        promotion.set("promotegiftvalue", new BigDecimal("10"));
        SaleOrderHelper.sharePromoteGiftAmount(lines(order), promotionList, promotion);
        assertAmount("10", lines(order).get(0), "giftdiscountamount");
    }

    @Test
    void goodsAmountAddsTheBalanceOfEachListedSeq() {
        DynamicObjectCollection lines = lines(order(1L));

        // Duplicates count twice and the unknown seq "9" adds nothing, which gives 160.
        assertEquals(0, new BigDecimal("160").compareTo(SaleOrderHelper.getGoodsAmount(Arrays.asList("1", "2", "1", "9"), lines)));
    }

    @Test
    void promotionGiftLinesGiveTheirSeqToThePromotedLinesPromotionRows() {
        DynamicObject order = order(4L);
        DynamicObject promotionRow = order.getDynamicObjectCollection("promotionentity").get(0);
        // An executed promotion row of type PM-031 on goods seq 1; the gift line for goods 801
        // below gives its seq to the promotion.
        promotionRow.set("execute", true);
        DynamicObject type = new DynamicObject();
        type.set("number", "PM-031");
        promotionRow.set("promotiontype", type);
        promotionRow.set("promotiongoodseq", "1");
        giftLine(order, 3, "3", 1).set("goodsid", 801L);
        promotions(order).get(0).set("promotegoodsid", 801L);

        // Given the return entity name, the seq is not carried over and stays 0.
        SaleOrderHelper.refreshGoodsSeq(order, "ocpos_saleorder_return");
        assertEquals(0, promotions(order).get(0).getInt("promotegoodsseq"));
        SaleOrderHelper.refreshGoodsSeq(order, "ocpos_saleorder");

        assertEquals(3, promotions(order).get(0).getInt("promotegoodsseq"));
    }
}
