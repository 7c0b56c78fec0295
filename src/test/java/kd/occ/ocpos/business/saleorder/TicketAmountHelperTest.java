package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class TicketAmountHelperTest extends StoreTest {

    /**
     * Rebuilt in each setup, so a test may change its lines without affecting other tests.
     */
    private DynamicObject order;

    @BeforeEach
    void loadTickets() {
        load("saleorder/amount/tickets.json");
        order = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder");
        line(800L, 400L, 301L, "60", "70", "30", "2");
        line(801L, 401L, 302L, "40", "45", "40", "1");
        line(800L, 400L, 301L, "15", "15", "15", "3");
    }

    /** Adds a goods line (seq 1, 2, ...) of the goods, brand and class with its amounts. */
    private void line(long goods, long brand, long goodsClass, String balamount, String amount, String price,
            String qty) {
        DynamicObjectCollection rows = order.getDynamicObjectCollection("goodsentryentity");
        DynamicObject row = rows.addNew();
        // seq is the count after adding, so it starts at 1 and matches the numbers that
        // getGoodsSeq joins.
        row.set("seq", rows.size());
        row.set("goodsid", goods);
        row.set("brand", brand);
        row.set("goodsclass", goodsClass);
        row.set("balamount", new BigDecimal(balamount));
        row.set("amount", new BigDecimal(amount));
        row.set("discountprice", new BigDecimal(price));
        row.set("saleqty", new BigDecimal(qty));
    }

    /**
     * Indexes are zero-based while seq is one-based: lines(0, 2) are seq 1 and 3.
     */
    private List<DynamicObject> lines(int... indexes) {
        List<DynamicObject> lines = new ArrayList<>();
        for (int index : indexes) {
            lines.add(order.getDynamicObjectCollection("goodsentryentity").get(index));
        }
        return lines;
    }

    private static DynamicObject type(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ocdbd_ticketstype");
    }

    /** Type 711 (goods 800) with a second rule, brand 400, that the same goods also match. */
    private static DynamicObject goodsAndBrandRuleType() {
        // Changes only the loaded copy; a test that needs the change in storage saves it itself.
        DynamicObject type = type(711L);
        DynamicObject brandRule = type.getDynamicObjectCollection("tictgoodsentry").addNew();
        brandRule.set("type", "3");
        brandRule.set("brand", 400L);
        return type;
    }

    private static List<DynamicObject> tickets(long... ids) {
        List<DynamicObject> tickets = new ArrayList<>();
        for (long id : ids) {
            tickets.add(BusinessDataServiceHelper.loadSingle(id, "ocdbd_ticketinfo"));
        }
        return tickets;
    }

    private static List<Long> ids(List<DynamicObject> records) {
        return records.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 130 equals 130.00, and toDecimal accepts whatever value type
        // the helper returns.
        assertEquals(0, new BigDecimal(expected).compareTo(DynamicObject.toDecimal(actual)), expected + " <> " + actual);
    }

    @Test
    void storeTicketsAreTheValidOnesOfTypesForAllStoresOrListingTheStore() {
        Map<Object, DynamicObject> tickets = TicketAmountHelper.getTicketInfoByBranchId(500L);

        // Keyed by ticket id; only 720 and 721 qualify for store 500.
        assertEquals(new HashSet<>(Arrays.asList(720L, 721L)), tickets.keySet());
    }

    @Test
    void storeTicketTypesAreThoseForAllStoresThenThoseListingIt() {
        // Types for all stores come first, then types that list the store: 710 appears for both
        // stores, 711 only for 500 and 713 only for 501.
        assertEquals(Arrays.asList(710L, 711L), TicketAmountHelper.getTicketTypeIdByBranchId(500L));
        assertEquals(Arrays.asList(710L, 713L), TicketAmountHelper.getTicketTypeIdByBranchId(501L));

        List<Long> publishTypes = new ArrayList<>();
        // Fills the given list instead of returning one; for store 500 the list holds only 712.
        TicketAmountHelper.getTicketTypeByPublishBranchId(publishTypes, 500L);
        assertEquals(Collections.singletonList(712L), publishTypes);
    }

    @Test
    void pageTicketsAreFilteredOnceAndThenTakenFromThePageCache() {
        FormView view = new FormView(order);
        Map<Object, DynamicObject> map = TicketAmountHelper.getTicketInfoByBranchId(500L);

        List<DynamicObject> first = TicketAmountHelper.getTicketInfo(view, map, 500L, lines(0), 600L);
        // Empty inputs still return the same two tickets, which shows the second call reuses the
        // view's result instead of filtering again.
        List<DynamicObject> cached = TicketAmountHelper.getTicketInfo(view, Collections.emptyMap(), 0L, null, 0L);

        assertEquals(Arrays.asList(720L, 721L), ids(first));
        assertEquals(Arrays.asList(720L, 721L), ids(cached));

        FormView other = new FormView(order);
        assertEquals(1, TicketAmountHelper.getTicketInfo(other, map, 500L, lines(1), 601L).size());
        FormView none = new FormView(order);
        assertTrue(TicketAmountHelper.getTicketInfo(none, Collections.emptyMap(), 500L, lines(0), 0L).isEmpty());
        // On the same view, a later call with a non-empty map gives null after the first call's
        // result was empty.
        assertNull(TicketAmountHelper.getTicketInfo(none, map, 500L, lines(0), 0L));
    }

    @Test
    void ticketsOfAStoreFollowTheirTypesControlMethod() {
        DynamicObject[] all = tickets(720L, 721L, 722L, 723L, 724L).toArray(new DynamicObject[0]);

        // Each ticket's type control method decides which stores get it: 500 gets 720, 721, 722
        // and 501 gets 720 and 723.
        assertEquals(Arrays.asList(720L, 721L, 722L), ids(TicketAmountHelper.getTicketInfosByBranch(all, 500L)));
        assertEquals(Arrays.asList(720L, 723L), ids(TicketAmountHelper.getTicketInfosByBranch(all, 501L)));
        // Store id 0 applies no store filter and keeps all five tickets.
        assertEquals(5, TicketAmountHelper.getTicketInfosByBranch(all, 0L).size());
    }

    @Test
    void ticketsForTheGoodsSkipOtherMembersTicketsAndMatchGoodsClassOrBrand() {
        List<DynamicObject> tickets = tickets(720L, 721L, 722L, 723L);

        // Member 601 loses 721, which member 600 keeps in the next call.
        assertEquals(Arrays.asList(720L, 722L), ids(TicketAmountHelper.getTicketInfoByGoods(tickets, lines(0), 601L)));
        assertEquals(Arrays.asList(720L, 721L, 722L), ids(TicketAmountHelper.getTicketInfoByGoods(tickets, lines(0), 600L)));
        assertEquals(Arrays.asList(720L, 723L), ids(TicketAmountHelper.getTicketInfoByGoods(tickets, lines(1), 0L)));
        // With no goods lines, the very same list object comes back unfiltered.
        assertSame(tickets, TicketAmountHelper.getTicketInfoByGoods(tickets, Collections.emptyList(), 0L));
    }

    @Test
    void returnedAmountOfATicketIsAtLeastWhatItsGoodsBroughtBack() {
        DynamicObject ret = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder_return");
        DynamicObjectCollection rows = ret.getDynamicObjectCollection("goodsentryentity");
        long[] goods = {800L, 800L, 801L};
        String[] receivables = {"60", "70", "90"};
        for (int i = 0; i < goods.length; i++) {
            DynamicObject row = rows.addNew();
            row.set("goodsid", goods[i]);
            row.set("goodsclass", goods[i] == 800L ? 301L : 302L);
            row.set("linereceivableamount", new BigDecimal(receivables[i]));
        }
        SaveServiceHelper.save(new DynamicObject[]{ret});

        // Returned goods-800 lines total 60 + 70 = 130. The larger of that and the given 100 is
        // 130, and a given 150 stays 150.
        assertAmount("130", TicketAmountHelper.calcTicketRetAmount("T721", new BigDecimal("100"), ret));
        assertAmount("150", TicketAmountHelper.calcTicketRetAmount("T721", new BigDecimal("150"), ret));
        assertAmount("130", TicketAmountHelper.calcTicketRetAmount("T722", BigDecimal.ZERO, ret));
        // For T720 and for an empty ticket number, the given 100 is returned unchanged.
        assertAmount("100", TicketAmountHelper.calcTicketRetAmount("T720", new BigDecimal("100"), ret));
        assertAmount("100", TicketAmountHelper.calcTicketRetAmount("", new BigDecimal("100"), ret));
    }

    @Test
    void returnedAmountOfATicketTestsEachClassRowAgainstItsOwnClass() {
        DynamicObject type = type(712L);
        DynamicObjectCollection rules = type.getDynamicObjectCollection("tictgoodsentry");
        // Type 712's first rule is moved to class 302, and a type-5 rule for class 301 with brand
        // 400 is added.
        rules.get(0).set("goodsclassify", 302L);
        DynamicObject classAndBrand = rules.addNew();
        classAndBrand.set("type", "5");
        classAndBrand.set("goodsclassify", 301L);
        classAndBrand.set("brand", 400L);
        DynamicObject ret = BusinessDataServiceHelper.newDynamicObject("ocpos_saleorder_return");
        // a mug (class 301, brand 401) 50, a spoon (301, 400) 30, coffee (302, 400) 20
        for (long[] line : new long[][]{{301L, 401L, 50L}, {301L, 400L, 30L}, {302L, 400L, 20L}}) {
            DynamicObject row = ret.getDynamicObjectCollection("goodsentryentity").addNew();
            row.set("goodsclass", line[0]);
            row.set("brand", line[1]);
            row.set("linereceivableamount", new BigDecimal(line[2]));
        }
        // The type is saved because calcTicketRetAmount receives only the ticket number and must
        // read the changed rules.
        SaveServiceHelper.save(new DynamicObject[]{type, ret});

        // the spoon by class 301 and brand 400, the coffee by class 302
        assertAmount("50", TicketAmountHelper.calcTicketRetAmount("T722", BigDecimal.ZERO, ret));
    }

    @Test
    void changeBillCountsOnlyItsReturnedLinesAndNotForEveryChangeType() {
        DynamicObject change = BusinessDataServiceHelper.newDynamicObject("ocpos_salechange");
        change.set("changeitemtype", "2");
        for (String saleOption : new String[]{"0", "1"}) {
            DynamicObject row = change.getDynamicObjectCollection("goodsentryentity").addNew();
            row.set("goodsid", 800L);
            row.set("saleoption", saleOption);
            row.set("linereceivableamount", new BigDecimal("60"));
        }
        SaveServiceHelper.save(new DynamicObject[]{change});

        // Of two equal 60 lines only one counts, chosen by saleoption, so the result is 60, not
        // 120.
        assertAmount("60", TicketAmountHelper.calcTicketRetAmount("T721", BigDecimal.ZERO, change));
        change.set("changeitemtype", "3");
        SaveServiceHelper.save(new DynamicObject[]{change});
        // Change type 3 counts no lines at all.
        assertAmount("0", TicketAmountHelper.calcTicketRetAmount("T721", BigDecimal.ZERO, change));
    }

    @Test
    void posTicketsOfTheMemberForTheGoodsAtTheStore() {
        QFilter filter = new QFilter("id", "in", Arrays.asList(720L, 721L, 722L, 723L, 724L));

        assertEquals(Arrays.asList(720L, 721L, 722L),
                TicketAmountHelper.getMemberTicketInfo(filter, lines(0), 500L, 600L, ""));
        assertEquals(Arrays.asList(720L, 722L),
                TicketAmountHelper.getMemberTicketInfo(filter, lines(0), 500L, 601L, "T"));
        assertEquals(Collections.singletonList(720L),
                TicketAmountHelper.getMemberTicketInfo(filter, lines(1), 500L, 600L, ""));
        // goods rule limited to sale attr 7: the line has none
        DynamicObject saleAttrRule = type(711L);
        saleAttrRule.getDynamicObjectCollection("tictgoodsentry").get(0).set("saleattr", 7L);
        SaveServiceHelper.save(new DynamicObject[]{saleAttrRule});
        assertEquals(Arrays.asList(720L, 722L), TicketAmountHelper.getMemberTicketInfo(filter, lines(0), 500L, 600L, ""));
    }

    @Test
    void ticketMatchingALineByTwoRulesIsListedOnceAndAClassTicketOnlyForItsOwnClass() {
        DynamicObject twoRules = goodsAndBrandRuleType();
        DynamicObject otherClass = type(713L);
        otherClass.set("controlmethod", "0");
        otherClass.getDynamicObjectCollection("tictgoodsentry").get(0).set("type", "2");
        otherClass.getDynamicObjectCollection("tictgoodsentry").get(0).set("goodsclassify", 302L);
        SaveServiceHelper.save(new DynamicObject[]{twoRules, otherClass});

        QFilter filter = new QFilter("id", "in", Arrays.asList(721L, 722L, 723L));
        assertEquals(Arrays.asList(721L, 722L), TicketAmountHelper.getMemberTicketInfo(filter, lines(0), 500L, 600L, ""));
        assertEquals(Collections.singletonList(723L), TicketAmountHelper.getMemberTicketInfo(filter, lines(1), 500L, 600L, ""));
        // The other two goods-matching methods also list 721 once.
        assertEquals(Collections.singletonList(721L), ids(TicketAmountHelper.getTicketInfoByGoods(tickets(721L), lines(0), 600L)));
        assertEquals(Collections.singletonList(721L),
                ids(TicketAmountHelper.getTicketsByGoodsForPos(tickets(721L), Collections.singletonList(800L), 0L)));
    }

    @Test
    void posTicketsForGoodsIdsMatchTheItemsGoodsClassAndBrand() {
        List<DynamicObject> tickets = tickets(720L, 721L, 722L, 723L);

        // Goods ids are resolved to class and brand through the class standard apply data: goods
        // 800 matches 720, 721 and 722, and goods 801 matches 720 and 723.
        assertEquals(Arrays.asList(720L, 721L, 722L),
                ids(TicketAmountHelper.getTicketsByGoodsForPos(tickets, Collections.singletonList(800L), 0L)));
        assertEquals(Arrays.asList(720L, 723L),
                ids(TicketAmountHelper.getTicketsByGoodsForPos(tickets, Collections.singletonList(801L), 0L)));

        // With every class standard apply row deleted, the result becomes empty, so even 720
        // depends on that data here.
        DataStore.rows("ocdbd_classstandardapply").forEach(x -> DataStore.delete("ocdbd_classstandardapply", x.getPkValue()));
        assertTrue(TicketAmountHelper.getTicketsByGoodsForPos(tickets, Collections.singletonList(800L), 0L).isEmpty());
    }

    @Test
    void goodsClassMatchesAnyLineAndAttributesEachDimension() {
        assertTrue(TicketAmountHelper.isMatchGoodsClass(new HashSet<>(Arrays.asList(300L, 301L)), lines(1, 0)));
        assertFalse(TicketAmountHelper.isMatchGoodsClass(new HashSet<>(Collections.singletonList(300L)), lines(0)));
        // An empty class set never matches.
        assertFalse(TicketAmountHelper.isMatchGoodsClass(Collections.emptySet(), lines(0)));

        DynamicObject row = lines(0).get(0);
        row.set("saleattr", 7L);
        row.set("channelstocktypeid", 9L);
        // The sale attr list holds 7, and an empty stock-type list is not checked.
        assertTrue(TicketAmountHelper.isMatchSaleAttrOrInvType(Arrays.asList(5L, 7L), Collections.emptyList(), lines(0)));
        // When both lists are given, each must hold the line's value (7 and 9).
        assertTrue(TicketAmountHelper.isMatchSaleAttrOrInvType(Collections.singletonList(7L), Arrays.asList(9L), lines(0)));
        assertFalse(TicketAmountHelper.isMatchSaleAttrOrInvType(Collections.singletonList(7L), Arrays.asList(8L), lines(0)));
        // Sale attr 5 fails on its own, and a null stock-type list causes no error.
        assertFalse(TicketAmountHelper.isMatchSaleAttrOrInvType(Collections.singletonList(5L), null, lines(0)));
    }

    @Test
    void ticketGoodsAreAllLinesForAllGoodsTicketsElseTheMatchingOnes() {
        // Without a type, every line's seq is joined with commas.
        assertEquals("1,2,3", TicketAmountHelper.getGoodsSeq(lines(0, 1, 2)));
        assertEquals("1,2,3", TicketAmountHelper.getGoodsSeq(lines(0, 1, 2), type(710L), "0"));
        // Type 711 matches goods 800, which gives seq 1 and 3.
        assertEquals("1,3", TicketAmountHelper.getGoodsSeq(lines(0, 1, 2), type(711L), "0"));

        assertAmount("115", TicketAmountHelper.getGoodsAmount(lines(0, 1, 2), type(710L)));
        assertAmount("75", TicketAmountHelper.getGoodsAmount(lines(0, 1, 2), type(711L)));
        assertAmount("0", TicketAmountHelper.getGoodsAmount(lines(1), type(711L)));
    }

    @Test
    void appliedGoodsAmountIsTheRetailOrTheReceivableAmountOfTheListedLines() {
        // Mode 1 sums amount over seq 1 and 3: 70 + 15 = 85, and seq 9 has no line. Mode 0 sums
        // balamount: 60 + 15 = 75. An empty list gives 0.
        assertAmount("85", TicketAmountHelper.getApplyGoodsAmount(lines(0, 1, 2), "1", "1,3,9"));
        assertAmount("75", TicketAmountHelper.getApplyGoodsAmount(lines(0, 1, 2), "0", "1,3,9"));
        assertAmount("0", TicketAmountHelper.getApplyGoodsAmount(lines(0, 1, 2), "1", ""));
    }

    @Test
    void ticketGoodsAmountSumsMatchingLinesOrTakesOneUnitPrice() {
        // Keyed by the matched seq list, with mode 0 summing balamount 60 + 15 = 75.
        assertEquals(Collections.singletonMap("1,3", new BigDecimal("75")),
                TicketAmountHelper.getTicketGoodsAmount(lines(0, 1, 2), type(711L), "0", "0"));
        // Mode 1 sums amount instead: 70 + 15 = 85.
        assertEquals(Collections.singletonMap("1,3", new BigDecimal("85")),
                TicketAmountHelper.getTicketGoodsAmount(lines(0, 1, 2), type(711L), "1", "1"));
        assertEquals(Collections.singletonMap("1", new BigDecimal("30")),
                TicketAmountHelper.getTicketGoodsAmount(lines(0, 1, 2), type(711L), "2", "0"));
        // For type 710 the map is empty, although getGoodsAmount sums all lines for that type.
        assertTrue(TicketAmountHelper.getTicketGoodsAmount(lines(0, 1, 2), type(710L), "0", "0").isEmpty());
    }

    @Test
    void ticketGoodsQuantityCountsALineOnceThoughItMatchesTwoRules() {
        DynamicObject type = goodsAndBrandRuleType();

        assertEquals(Collections.singletonMap("1,3", new BigDecimal("5")),
                TicketAmountHelper.getTicketGoodsQty(lines(0, 1, 2), type));
        assertTrue(TicketAmountHelper.getTicketGoodsQty(lines(0), type(710L)).isEmpty());
    }

    @Test
    void singleItemTicketNeedsALineReachingTheRulesMinimumAmount() {
        assertEquals(Collections.singletonMap(true, "1"), TicketAmountHelper.isMatchSingleItem(lines(0, 1, 2), type(711L), "T1"));
        assertEquals(Collections.singletonMap(false, "礼券编号T1匹配商品不满足礼券类型适用商品最低消费金额设置。"),
                TicketAmountHelper.isMatchSingleItem(lines(2), type(711L), "T1"));
        assertEquals(Collections.singletonMap(false, "礼券编号T1未匹配到适用商品或所选商品不满足最低消费额。"),
                TicketAmountHelper.isMatchSingleItem(lines(1), type(711L), "T1"));
        // Type 710 has no goods rules, which is a failure with its own message.
        assertEquals(Collections.singletonMap(false, "礼券编号T1礼券类型适用商品不能为空。"),
                TicketAmountHelper.isMatchSingleItem(lines(0), type(710L), "T1"));
    }

    @Test
    void singleItemAmountComparesTheRetailOrTheReceivableAmount() {
        lines(0).get(0).set("balamount", new BigDecimal("40"));

        // Mode 1 compares amount 70 and passes, while mode 0 compares balamount 40 and fails.
        assertEquals(Collections.singletonMap(true, "1"),
                TicketAmountHelper.isMatchSingleItemAmt(lines(0, 2), type(711L), "T1", "1"));
        assertEquals(Collections.singletonMap(false, "礼券编号T1匹配商品不满足礼券类型适用商品最低消费金额设置。"),
                TicketAmountHelper.isMatchSingleItemAmt(lines(0, 2), type(711L), "T1", "0"));
        assertEquals(Collections.singletonMap(false, "礼券编号T1未匹配到适用商品或所选商品不满足最低消费额。"),
                TicketAmountHelper.isMatchSingleItemAmt(lines(1), type(711L), "T1", "0"));
    }

    @Test
    void singleItemQuantityNeedsALineOfTheRulesQuantity() {
        assertEquals(Collections.singletonMap(true, "1"), TicketAmountHelper.isMatchSingleItemQty(lines(0, 2), type(711L), "T1"));
        lines(0).get(0).set("saleqty", BigDecimal.ONE);
        assertEquals(Collections.singletonMap(true, "3"), TicketAmountHelper.isMatchSingleItemQty(lines(0, 2), type(711L), "T1"));
        assertEquals(Collections.singletonMap(false, "礼券编号T1匹配商品不满足礼券类型适用商品单品控制数量设置。"),
                TicketAmountHelper.isMatchSingleItemQty(lines(0), type(711L), "T1"));
        assertEquals(Collections.singletonMap(false, "礼券编号T1未匹配到适用商品。"),
                TicketAmountHelper.isMatchSingleItemQty(lines(1), type(711L), "T1"));
    }

    @Test
    void ticketCanBeUsedAsOftenAsTheLeastCoveredLineAllows() {
        // Class rule: minimum amount 20, quantity 1. Line 1: 60 / 2 units, line 3: 15 / 3 units.
        assertEquals(3L, TicketAmountHelper.getTicketQty(lines(0, 1, 2), type(712L), "1,3", "0", "1"));
        lines(2).get(0).set("balamount", new BigDecimal("45"));
        assertEquals(2L, TicketAmountHelper.getTicketQty(lines(0, 1, 2), type(712L), "1,3", "0", "1"));
        assertEquals(3L, TicketAmountHelper.getTicketQty(lines(0, 1, 2), type(712L), "1,3", "1", "1"));
        assertEquals(2L, TicketAmountHelper.getTicketQty(lines(0, 1, 2), type(712L), "1,3", "0", "0"));
        // An empty seq list allows the ticket 0 times.
        assertEquals(0L, TicketAmountHelper.getTicketQty(lines(0, 1, 2), type(712L), "", "0", "0"));
    }

    @Test
    void ticketTypeThatDoesNotStackIsRefusedASecondTime() {
        DynamicObjectCollection used = order.getDynamicObjectCollection("useticketentity");
        // An empty used-ticket list allows any type.
        assertTrue(TicketAmountHelper.isCondition(type(710L), used));
        used.addNew().set("tickettypeid", 710L);

        // Once type 710 is on a used row, it is refused, while 711 still passes, so the check is
        // made per type.
        assertFalse(TicketAmountHelper.isCondition(type(710L), used));
        assertTrue(TicketAmountHelper.isCondition(type(711L), used));
    }

    @Test
    void ticketOfAnotherCurrencyOrBelowTheMinimumIsClearedFromTheForm() {
        order.set("ticketid", 720L);
        FormView view = new FormView(order);
        DynamicObject ticket = tickets(720L).get(0);

        // Currency 1 matches ticket 720, and the form's ticketid is kept.
        assertTrue(TicketAmountHelper.currencyMatch(view, 1L, ticket));
        assertEquals(720L, order.getLong("ticketid"));
        // A currency mismatch returns false, posts the error message and resets ticketid to 0.
        assertFalse(TicketAmountHelper.currencyMatch(view, 2L, ticket));
        assertEquals(Collections.singletonList("礼券编号T720券面币别与门店定价币别不匹配，不允许使用。"),
                view.getErrorNotifications());
        assertEquals(0L, order.getLong("ticketid"));

        // A zero minimum passes, and 100 against a minimum of 100 passes, so the bound is
        // inclusive. 80 fails, and its message is the view's second, after the currency error,
        // with the minimum shown to two decimals.
        assertTrue(TicketAmountHelper.isMinConsumeAmount(view, new BigDecimal("80"), "T720", BigDecimal.ZERO));
        assertTrue(TicketAmountHelper.isMinConsumeAmount(view, new BigDecimal("100"), "T720", new BigDecimal("100")));
        assertFalse(TicketAmountHelper.isMinConsumeAmount(view, new BigDecimal("80"), "T720", new BigDecimal("100")));
        assertEquals("礼券编号T720最低消费额不能低于100.00，不允许使用。", view.getErrorNotifications().get(1));
    }

    @Test
    void expiredTicketIsClearedFromTheForm() {
        order.set("ticketid", 725L);
        FormView view = new FormView(order);

        // Tickets 720 and 722 pass and leave ticketid untouched.
        assertTrue(TicketAmountHelper.validateEndDate(view, tickets(720L).get(0)));
        assertTrue(TicketAmountHelper.validateEndDate(view, tickets(722L).get(0)));
        assertEquals(725L, order.getLong("ticketid"));
        // Ticket 725 fails, zeroes ticketid and marks that field as updated on the view.
        assertFalse(TicketAmountHelper.validateEndDate(view, tickets(725L).get(0)));
        assertEquals(0L, order.getLong("ticketid"));
        assertTrue(view.getUpdatedViews().contains("ticketid"));
    }
}
