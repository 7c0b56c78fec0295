/*
 * Tests SaleOrderHelper's ticket and promotion logic against order fixtures loaded before each
 * test. It covers activating a waiting ticket when a paid order reaches an invitation amount, and
 * undoing that through a return. It also covers filtering tickets by branch and by goods, working
 * out deduction amounts from order lines, and sending promotion tickets and points exactly once.
 * Small helpers read saved records from the DataStore or build unsaved ticket and ticket-type
 * objects in memory. Results are read back through DataStore rows and PointRightsService, so a
 * test sees only what the helper saved or set on the objects passed to it.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocric.servicehelper.remote.PointRightsService;

class SaleOrderHelperTicketTest extends StoreTest {

    @BeforeEach
    void loadOrders() {
        // Runs before every test, so tests that save changes through update() depend on this
        // reload for their starting state.
        load("saleorder/helper/orders.json");
    }

    private static DynamicObject order(long id) {
        // Goes through BusinessDataServiceHelper, as the code under test does, while ticket()
        // reads the DataStore directly to see what the helper saved.
        return BusinessDataServiceHelper.loadSingle(id, "ocpos_saleorder");
    }

    private static DynamicObject ticket(long id) {
        return DataStore.find("ocdbd_ticketinfo", id);
    }

    private static void update(DynamicObject record, String field, Object value) {
        // The record is saved right after the field is set, so a later load by SaleOrderHelper
        // sees the change and not the fixture value.
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static long ticketsGivenBy(long billId) {
        // Counts tickets whose giftbillid is the bill, which is how the promotion tests check how
        // many tickets a send produced and that a repeat send adds none.
        return DataStore.rows("ocdbd_ticketinfo").stream().filter(t -> t.getLong("giftbillid") == billId).count();
    }

    /** A ticket of a ticket type with the given type fields (name, value, ...). */
    private static DynamicObject ticketOfType(Object... typeFields) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("ocdbd_ticketstype");
        // Arguments are read as name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < typeFields.length; i += 2) {
            type.set((String) typeFields[i], typeFields[i + 1]);
        }
        DynamicObject ticket = BusinessDataServiceHelper.newDynamicObject("ocdbd_ticketinfo");
        // The type is attached as a whole object rather than an id, so the helper can read its
        // fields straight from the ticket without a lookup.
        ticket.set("tickettypeid", type);
        return ticket;
    }

    private static DynamicObject typeWithGoods(long... goodsIds) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("ocdbd_ticketstype");
        for (long goodsId : goodsIds) {
            // Each goods id becomes its own tictgoodsentry row of type "1"; some tests add class
            // or brand rows to the same collection afterwards.
            DynamicObject row = type.getDynamicObjectCollection("tictgoodsentry").addNew();
            row.set("type", "1");
            row.set("goods", goodsId);
        }
        return type;
    }

    private static DynamicObject promotionType(String number) {
        // Only the number is filled; tests put this object on salesorderpromote rows as their
        // promotiontypeid.
        DynamicObject type = new DynamicObject();
        type.set("number", number);
        return type;
    }

    @Test
    void aPaidOrderReachingTheInvitationAmountActivatesTheMembersWaitingTicket() {
        DynamicObject order = order(1L);
        // The end time is set on this instance only and never saved, since activateTicket works on
        // the object it is given.
        order.set("saleendtime", "2024-05-01 12:00:00");

        SaleOrderHelper.activateTicket(order);

        DynamicObject ticket = ticket(620L);
        // Activation moves ticket 620 from W to P, links it to order 1 and its number SO1, flags
        // the order, and writes one action-flow row with direction "1".
        assertEquals("P", ticket.getString("ticketstatus"));
        assertEquals(1L, ticket.getLong("activateposorderid"));
        assertEquals("SO1", ticket.getString("activateposorderno"));
        assertTrue(order.getBoolean("isactivateticket"));
        assertEquals("1", DataStore.rows("ocgcm_ticketactionflow").iterator().next().getString("optiondirect"));
    }

    @Test
    void anInvitationForChosenGoodsCountsOnlyThoseGoods() {
        // Once the ticket is tied to invitation 851, only that invitation's goods count toward the
        // amount, so order 1 no longer qualifies: the ticket stays W and the order is not flagged.
        update(ticket(620L), "olinvitateid", 851L);
        DynamicObject order = order(1L);
        order.set("saleendtime", "2024-05-01 12:00:00");

        SaleOrderHelper.activateTicket(order);

        assertEquals("W", ticket(620L).getString("ticketstatus"));
        assertFalse(order.getBoolean("isactivateticket"));
    }

    @Test
    void aReturnLeavingLessThanTheInvitationAmountPutsTheTicketBackToWaiting() {
        // These saves put order 1 and ticket 620 into the state a previous activation would leave.
        // update() saves the whole record, so the status set just before it is stored too.
        update(order(1L), "isactivateticket", true);
        DynamicObject ticket = ticket(620L);
        ticket.set("ticketstatus", "P");
        update(ticket, "activateposorderid", 1L);
        DynamicObject saleReturn = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder_return");
        saleReturn.set("billno", "RT9");
        DynamicObject line = saleReturn.getDynamicObjectCollection("goodsentryentity").addNew();
        line.set("entrysrcbillid", 1L);
        line.set("srcbillentryid", 101L);
        line.set("linereceivableamount", new BigDecimal("-10"));
        // A return of 10 still leaves enough on the order, so the ticket stays P.
        SaleOrderHelper.unActivateTicket(saleReturn);
        assertEquals("P", ticket(620L).getString("ticketstatus"));

        // The same return object is reused with only its amount raised to 60, which drops the
        // order below the invitation amount.
        line.set("linereceivableamount", new BigDecimal("-60"));
        SaleOrderHelper.unActivateTicket(saleReturn);

        assertEquals("W", ticket(620L).getString("ticketstatus"));
        // Reversal clears the activating order id to 0 and writes an action-flow row with
        // direction "-1", mirroring the "1" written on activation.
        assertEquals(0L, ticket(620L).getLong("activateposorderid"));
        assertEquals("-1", DataStore.rows("ocgcm_ticketactionflow").iterator().next().getString("optiondirect"));
    }

    @Test
    void ticketsForABranchAreThoseOfOnlineTypesForAllStoresThePublishingStoreOrListedStores() {
        // Control methods "0", "1" and "2" cover all stores, the publishing store and listed
        // stores; the last ticket is the same as the first except that isoutlinestore is false.
        DynamicObject forAll = ticketOfType("controlmethod", "0", "isoutlinestore", true);
        DynamicObject published = ticketOfType("controlmethod", "1", "isoutlinestore", true);
        published.set("publishbranchid", 200L);
        DynamicObject listed = ticketOfType("controlmethod", "2", "isoutlinestore", true);
        listed.getDynamicObject("tickettypeid").getDynamicObjectCollection("treeentryentity").addNew().set("branch", 201L);
        DynamicObject offline = ticketOfType("controlmethod", "0", "isoutlinestore", false);
        DynamicObject[] tickets = {forAll, published, listed, offline};

        // Branch 200 is the publisher and branch 201 is listed, so each picks one of them plus the
        // all-stores ticket. The ticket with isoutlinestore false is dropped for both, and input
        // order is kept.
        assertEquals(Arrays.asList(forAll, published), SaleOrderHelper.getTicketInfosByBranch(tickets, 200L));
        assertEquals(Arrays.asList(forAll, listed), SaleOrderHelper.getTicketInfosByBranch(tickets, 201L));
        // Branch 0 skips the filtering and returns all four tickets, the offline one included.
        assertEquals(4, SaleOrderHelper.getTicketInfosByBranch(tickets, 0L).size());
    }

    @Test
    void ticketsForGoodsAreThoseForAllGoodsOrListingOneOfThem() {
        DynamicObject allGoods = ticketOfType("isallgoods", true);
        DynamicObject teaCup = BusinessDataServiceHelper.newDynamicObject("ocdbd_ticketinfo");
        teaCup.set("tickettypeid", typeWithGoods(801L));
        DynamicObject teaPot = BusinessDataServiceHelper.newDynamicObject("ocdbd_ticketinfo");
        teaPot.set("tickettypeid", typeWithGoods(802L));
        List<DynamicObject> tickets = Arrays.asList(allGoods, teaCup, teaPot);

        // The all-goods ticket matches any goods, and the 801 ticket matches the listed goods id.
        assertEquals(Arrays.asList(allGoods, teaCup), SaleOrderHelper.getTicketInfoByGoods(tickets, Collections.singletonList(801L)));
        // An empty goods list returns the very same list instance, not a filtered copy.
        assertSame(tickets, SaleOrderHelper.getTicketInfoByGoods(tickets, Collections.emptyList()));
    }

    @Test
    void ticketDeductionIsTheBalanceOfTheTicketsGoodsOrThePriceOfTheFirstOne() {
        DynamicObject order = order(1L);
        DynamicObject type = typeWithGoods(801L, 802L);

        // Order 1 sells goods 801 and 802. Mode "1" sums their balances to 100, mode "2" takes 30
        // as the price of the first matching line, and mode "3" yields zero.
        assertEquals(0, new BigDecimal("100").compareTo(SaleOrderHelper.calcGoodsAmount(order, type, "1")));
        assertEquals(0, new BigDecimal("30").compareTo(SaleOrderHelper.calcGoodsAmount(order, type, "2")));
        assertEquals(0, BigDecimal.ZERO.compareTo(SaleOrderHelper.calcGoodsAmount(order, type, "3")));
        // With goods 802 alone the balance is 40, so goods 801 accounts for the other 60 of the
        // 100.
        assertEquals(0, new BigDecimal("40").compareTo(SaleOrderHelper.calcGoodsAmount(order, typeWithGoods(802L), "1")));
    }

    @Test
    void aTicketForAClassOrBrandCountsTheGoodsOfThatClassOrBrand() {
        // The same checks run once with a goods-class row and once with a brand row, each added
        // beside the goods rows.
        for (Object[] extra : new Object[][]{{"goodsclassify", 9001L}, {"brand", 9101L}}) {
            DynamicObject type = typeWithGoods(802L);
            type.getDynamicObjectCollection("tictgoodsentry").addNew().set((String) extra[0], extra[1]);
            assertEquals(0, new BigDecimal("100").compareTo(SaleOrderHelper.calcGoodsAmount(order(1L), type, "1")));
            DynamicObject only = typeWithGoods();
            only.getDynamicObjectCollection("tictgoodsentry").addNew().set((String) extra[0], extra[1]);
            // A class or brand row alone gives 60, goods 801's balance, so that row matches the
            // 801 line. Adding goods 802 brings the total to the full 100.
            assertEquals(0, new BigDecimal("60").compareTo(SaleOrderHelper.calcGoodsAmount(order(1L), only, "1")));
        }
    }

    @Test
    void ticketDeductionByLinesIsKeyedByTheMatchingSeqs() {
        DynamicObjectCollection lines = order(1L).getDynamicObjectCollection("goodsentryentity");

        // The line-based variant returns amounts keyed by the comma-joined seqs of the matched
        // lines: both lines give key "1,2" with their 100 balance.
        Map<String, BigDecimal> byBalance = SaleOrderHelper.calcGoodsAmount(lines, typeWithGoods(801L, 802L), "0");
        assertEquals(0, new BigDecimal("100").compareTo(byBalance.get("1,2")));
        Map<String, BigDecimal> byPrice = SaleOrderHelper.calcGoodsAmount(lines, typeWithGoods(802L), "2");
        assertEquals(Collections.singletonMap("2", new BigDecimal("40")), byPrice);
        assertTrue(SaleOrderHelper.calcGoodsAmount(lines, typeWithGoods(803L), "1").isEmpty());
    }

    @Test
    void promotionTicketsAndPointsAreGivenOnceAndMarkedGiven() {
        DynamicObject order = order(4L);
        // On order 4's first line, promotion row 0 gives tickets and row 1 gives points; each is
        // passed in its own list.
        DynamicObjectCollection promotions = order.getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderpromote");
        List<DynamicObject> tickets = Collections.singletonList(promotions.get(0));
        List<DynamicObject> points = Collections.singletonList(promotions.get(1));

        // The last argument is the booking order, and null means the promotions are marked on this
        // order itself.
        assertTrue(SaleOrderHelper.doPromotionTicketAndPointSend("ocpos_saleorder", order, tickets, points, null));

        // One send yields two tickets and raises points for 300 and 400 to 110. The ticket row is
        // marked isgift and the points row gets the order id as promoteexebillid.
        assertEquals(2L, ticketsGivenBy(4L));
        assertEquals(110L, PointRightsService.available(300L, 400L));
        assertTrue(promotions.get(0).getBoolean("isgift"));
        assertEquals(4L, promotions.get(1).getLong("promoteexebillid"));
        // A second send finds both rows already marked, so the ticket count and points stay
        // unchanged.
        SaleOrderHelper.doPromotionTicketAndPointSend("ocpos_saleorder", order, tickets, points, null);
        assertEquals(2L, ticketsGivenBy(4L));
        assertEquals(110L, PointRightsService.available(300L, 400L));
    }

    @Test
    void aConvertedOrderMarksEachSentPromotionAloneAndOnTheBookingOrdersLineItCameFrom() {
        DynamicObject order = order(4L);
        DynamicObjectCollection promotions = order.getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderpromote");
        // The booking order's first line stays empty, so matching has to find the second line, not
        // just take the first.
        DynamicObject booking = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        booking.getDynamicObjectCollection("goodsentryentity").addNew();
        DynamicObjectCollection booked = booking.getDynamicObjectCollection("goodsentryentity").addNew()
                .getDynamicObjectCollection("salesorderpromote");
        for (DynamicObject promotion : promotions) {
            // Each promotion's iniexegoodsseq "2" points at the booking line whose copies carry
            // exegoodsseq "2". The copies share promotionactid, pointtype and coupontype, which
            // lets each promotion find its own copy.
            promotion.set("iniexegoodsseq", "2");
            DynamicObject copy = booked.addNew();
            for (String field : new String[]{"promotionactid", "pointtype", "coupontype"}) {
                copy.set(field, promotion.get(field));
            }
            copy.set("exegoodsseq", "2");
        }

        SaleOrderHelper.doPromotionTicketAndPointSend("ocpos_saleorder", order, Collections.singletonList(promotions.get(0)),
                Collections.singletonList(promotions.get(1)), booking);

        // Points are still sent, but the given marks land on the booking order's copies instead of
        // order 4's rows.
        assertEquals(110L, PointRightsService.available(300L, 400L));
        assertTrue(booked.get(0).getBoolean("isgift"));
        assertEquals(4L, booked.get(1).getLong("promoteexebillid"));
    }

    @Test
    void aPromotionTicketOfQuantityZeroGivesNoTicket() {
        DynamicObject order = order(4L);
        DynamicObject promotion = order.getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderpromote").get(0);
        // A quantity of zero makes the ticket promotion give nothing, even though it is passed in
        // for sending.
        promotion.set("promotsaleqty", 0);

        SaleOrderHelper.doPromotionTicketAndPointSend("ocpos_saleorder", order, Collections.singletonList(promotion),
                Collections.emptyList(), null);

        assertEquals(0L, ticketsGivenBy(4L));
    }

    @Test
    void aPaidRetailOrderSendsItsTicketsPointsAndPromotionsAndSharesTheirValue() {
        // Store parameter 700 is saved with bookexedisctiming "1" before the send reads it. The
        // test with this parameter unset sends the same three tickets.
        update(DataStore.find("ocpos_store_sysparam", 700L), "bookexedisctiming", "1");
        DynamicObject order = order(4L);
        DynamicObjectCollection lines = order.getDynamicObjectCollection("goodsentryentity");
        // The promotion type numbers set on the two promotion rows decide how doSendHandle treats
        // each row.
        lines.get(0).getDynamicObjectCollection("salesorderpromote").get(0).set("promotiontypeid", promotionType("PM-025"));
        lines.get(0).getDynamicObjectCollection("salesorderpromote").get(1).set("promotiontypeid", promotionType("PM-023"));

        SaleOrderHelper.doSendHandle("ocpos_saleorder", order);

        // doSendHandle sends the order's ticketsendentity and sendintegralentity rows as well as
        // the promotions. That gives three tickets and 130 points, 20 more than the 110 from the
        // promotions alone.
        assertEquals(3L, ticketsGivenBy(4L));
        assertEquals(130L, PointRightsService.available(300L, 400L));
        assertTrue(order.getDynamicObjectCollection("ticketsendentity").get(0).getBoolean("tisexecute"));
        assertEquals(4L, order.getDynamicObjectCollection("sendintegralentity").get(0).getLong("pointexebillid"));
        assertEquals(0, new BigDecimal("30").compareTo(lines.get(0).getBigDecimal("coupondiscount")));
        assertEquals(0, new BigDecimal("3.20").compareTo(lines.get(1).getBigDecimal("integraldistamount")));
    }

    @Test
    void aSaleMadeThroughAChangeBillTakesOverTheSourceLinesCouponDiscount() {
        // line 1 of SO4 comes through change bill 9 from line 201 of SO2, which has a coupon discount of 20
        DataStore.loadJson("""
                {"ocpos_salechange": [{"id": 9, "changeitemtype": "1", "initialbillid": 2,
                  "goodsentryentity": [{"id": 901, "saleoption": "1", "srcbillentryid": 201, "mustretqty": 2}]}]}
                """);
        DynamicObject order = order(4L);
        order.set("initialbillid", 2L);
        order.getDynamicObjectCollection("goodsentryentity").get(0).set("srcbillentryid", 901L);
        // The order is saved and then loaded again for the send, so doSendHandle reads the
        // change-bill link from storage.
        SaveServiceHelper.save(new DynamicObject[]{order});

        SaleOrderHelper.doSendHandle("ocpos_saleorder", order(4L));

        assertEquals(0, new BigDecimal("20").compareTo(order(4L).getDynamicObjectCollection("goodsentryentity").get(0)
                .getBigDecimal("coupondiscount")));
        // The 20 taken over by SO4 is recorded on SO2's source line as a negative 20 in
        // adretcoupondiscamount.
        assertEquals(0, new BigDecimal("-20").compareTo(order(2L).getDynamicObjectCollection("goodsentryentity").get(0)
                .getBigDecimal("adretcoupondiscamount")));
    }

    @Test
    void withTheBookingTimingUnsetARetailSaleSendsItsPromotionGifts() {
        DynamicObject order = order(4L);
        DynamicObjectCollection lines = order.getDynamicObjectCollection("goodsentryentity");
        lines.get(0).getDynamicObjectCollection("salesorderpromote").get(0).set("promotiontypeid", promotionType("PM-025"));

        // No store parameter is saved here, and the send still gives three tickets.
        SaleOrderHelper.doSendHandle("ocpos_saleorder", order);

        assertEquals(3L, ticketsGivenBy(4L));
    }

    @Test
    void sendsTiedToBookedGoodsWaitAndOtherBillsSendNothing() {
        DynamicObject order = order(4L);
        order.getDynamicObjectCollection("goodsentryentity").get(0).set("isbook", true);

        // A return bill sends nothing, so points stay at 80.
        SaleOrderHelper.doSendHandle("ocpos_saleorder_return", order);
        assertEquals(80L, PointRightsService.available(300L, 400L));
        SaleOrderHelper.doSendHandle("ocpos_saleorder", order);

        // The retail send then adds 20 points but no tickets, since the tickets are tied to the
        // booked line.
        assertEquals(0L, ticketsGivenBy(4L));
        assertEquals(100L, PointRightsService.available(300L, 400L));
    }
}
