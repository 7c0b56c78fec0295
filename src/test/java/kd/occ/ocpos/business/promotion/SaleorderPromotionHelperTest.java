/*
 * Tests SaleorderPromotionHelper end to end against the promotion fixture. It also holds the
 * static builders that the other test classes import: line() and request() for match requests,
 * row() and change() for editing stored records, reason() for why a plan was left out, saleOrder()
 * for stored bill 900, and column() for one field of every row. Matching tests feed a
 * CxRequestEntity and read matched and unmatched plans. Form tests wrap bill 900 in a FormView and
 * read its promotionentity rows. Calculation tests set up promotionentity rows and call
 * executePromotionCalcRule, which writes shares, balances and salesorderpromote rows onto the
 * goods lines. The last tests build exclusion rules and ask checkTicketSexclusive whether a ticket
 * or a promotion may join the bill.
 */
package kd.occ.ocpos.business.promotion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.entity.UnMatchPlansEntity;
import kd.occ.ocpos.common.entity.request.CxRequestEntity;
import kd.occ.ocpos.common.entity.request.CxResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.entity.request.ResPromotionEntity;
import kd.occ.ocpos.common.enums.BillTypeEnum;

class SaleorderPromotionHelperTest extends StoreTest {

    @BeforeEach
    void loadPromotions() {
        load("promotion/promotion.json");
    }

    static MaterialEntryEntity line(int entryId, String itemId, String price, int qty, boolean changePrice) {
        // The name and brand are blank, there are no classes and the stock type is null, so only
        // the item, price, quantity and repricing flag can decide a match.
        return new MaterialEntryEntity(entryId, itemId, "", null, null, new BigDecimal(price), new BigDecimal(qty), "",
                Collections.emptyList(), 0L, null, changePrice);
    }

    static CxRequestEntity request(String memberId, String billDate, MaterialEntryEntity... lines) {
        // The first line is also the request's named line. Calling with no lines throws on
        // lines[0].
        return new CxRequestEntity("100", "501", memberId, Collections.emptyList(), "951", billDate,
                Arrays.asList(lines), lines[0]);
    }

    /** A request from store 501 by member 901 on 2024-06-15: a cup 100 x 2 and a tray 50 x 1. */
    static CxRequestEntity request() {
        return request("901", "2024-06-15 10:00:00", line(0, "601", "100.00", 2, false), line(1, "602", "50.00", 1, false));
    }

    /** Adds a row to an entry of the record: field, value, field, value, ... */
    static DynamicObject row(DynamicObject record, String entry, Object... fields) {
        // Arguments come in name and value pairs. An odd count throws on fields[i + 1].
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    /** Changes a plan or rule and saves it. */
    static void change(String entity, long id, Consumer<DynamicObject> edit) {
        // The record is loaded, edited and saved, so later loads of the same id see the edit.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, entity);
        edit.accept(record);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** Why matching req left the plan out, or null when the plan matched. */
    static String reason(String planId, CxRequestEntity req) {
        CxResultEntity result = SaleorderPromotionHelper.matchPromotion(req);
        // Only the first entry for the plan is read. A plan missing from the unmatched list gives
        // null.
        return result.getUnMatchPlan().stream().filter(x -> planId.equals(x.getId()))
                .map(UnMatchPlansEntity::getErrMsg).findFirst().orElse(null);
    }

    /** Sale order 900 of store 501 and member 901: the cup 100 x 2, the tray 50 x 1, promotion 801 on both. */
    static DynamicObject saleOrder() {
        return BusinessDataServiceHelper.loadSingle(900L, "ocpos_saleorder");
    }

    static List<String> column(DynamicObjectCollection rows, String field) {
        // Each row's field as a string, in row order.
        return rows.stream().map(x -> x.getString(field)).collect(Collectors.toList());
    }

    @Test
    void matchPromotionKeepsWholeAndItemPlansAndLeavesOutByDateAndStore() {
        CxResultEntity result = SaleorderPromotionHelper.matchPromotion(request());

        List<ResPromotionEntity> matched = result.getResMultiPromotion().stream()
                .map(x -> x.getResPromotion()).collect(Collectors.toList());
        // sorted by discount amount: both plans are narrowed to the bill's lines, at 0
        assertEquals(Arrays.asList("801", "802"), matched.stream().map(ResPromotionEntity::getId).collect(Collectors.toList()));
        // Plan 801 is narrowed to both bill lines.
        assertEquals("1,2", BuildParamHelper.buildFilterGoodSeq(matched.get(0).getResPromotionDetail().getMaterialEntries()));
        // the first step reached (100) names the rule
        assertEquals("811", matched.get(0).getPromoteRuleId());
        assertEquals(0, BigDecimal.ZERO.compareTo(matched.get(1).getResPromotionDetail().getDisAmount()));
        Map<String, String> unmatched = result.getUnMatchPlan().stream()
                .collect(Collectors.toMap(UnMatchPlansEntity::getId, UnMatchPlansEntity::getErrMsg));
        // Plan 803 fails on its dates and 804 on its store. No other plan is left out.
        assertEquals("开始结束时间不满足", unmatched.get("803"));
        assertEquals("适用门店不满足", unmatched.get("804"));
        assertEquals(2, unmatched.size());
    }

    @Test
    void setPromotionInfoUpdatesTheKnownPromotionAndAddsTheNewOne() {
        FormView view = new FormView(saleOrder());
        // The matched list goes straight into setPromotionInfo.
        SaleorderPromotionHelper.setPromotionInfo(view, SaleorderPromotionHelper.matchPromotion(request()).getResMultiPromotion());

        DynamicObjectCollection rows = view.getModel().getDataEntity(true).getDynamicObjectCollection("promotionentity");
        assertEquals(Arrays.asList("801", "802"), column(rows, "promotionid"));
        // Row 801 keeps both lines, and row 802 is added for the cup only.
        assertEquals(Arrays.asList("1,2", "1"), column(rows, "promotiongoodseq"));
        DynamicObject added = rows.get(1);
        assertEquals("821", added.getString("promoteruleid"));
        assertEquals("P802", added.getString("promotionnum"));
        assertEquals("茶杯特价", added.getString("promotionname"));
        // The type is stored as a reference, read here by its number.
        assertEquals("PM-002", added.getDynamicObject("promotiontype").getString("number"));
        assertEquals(2, added.getInt("priority"));
        // Only the promotion entry is refreshed on the view.
        assertEquals(Collections.singletonList("promotionentity"), view.getUpdatedViews());
    }

    @Test
    void clearUnMatchPromotionRemovesTheRowsOfUnmatchedPlans() {
        FormView view = new FormView(saleOrder());
        // Plan 803 has no row on the bill. Passing it alongside 801 still removes only 801's row,
        // leaving none.
        SaleorderPromotionHelper.clearUnMatchPromotion(view, Arrays.asList(
                new UnMatchPlansEntity("803", "", "PM-028", "701", "P803", ""),
                new UnMatchPlansEntity("801", "", "PM-028", "701", "P801", "")));

        assertEquals(0, view.getModel().getDataEntity(true).getDynamicObjectCollection("promotionentity").size());
        assertEquals(Collections.singletonList("promotionentity"), view.getUpdatedViews());
    }

    @Test
    void afterDeleteRowReMatchPromoteRuleMatchesTheRemainingGoodsAgain() {
        // The try and finally release the clock even when an assertion fails.
        TimeServiceHelper.setNow(DynamicObject.toDate("2024-06-15 10:00:00"));
        try {
            FormView view = new FormView(saleOrder());
            DynamicObject bill = view.getModel().getDataEntity(true);
            // The tray is removed before the call, and index 1 names it.
            bill.getDynamicObjectCollection("goodsentryentity").remove(1);
            SaleorderPromotionHelper.afterDeleteRowReMatchPromoteRule(view, new int[]{1});

            DynamicObjectCollection rows = bill.getDynamicObjectCollection("promotionentity");
            assertEquals(Arrays.asList("801", "802"), column(rows, "promotionid"));
            assertEquals(Arrays.asList("1", "1"), column(rows, "promotiongoodseq"));
        } finally {
            TimeServiceHelper.setNow(null);
        }
    }

    @Test
    void executePromotionCalcRuleSharesTheReductionOfTheHighestStepReached() {
        DynamicObject bill = saleOrder();
        // The bill comes with plan 801's row covering both lines.
        SaleorderPromotionHelper.executePromotionCalcRule(bill);

        // 250 reaches both steps; the step of 200 (less 30) wins: 200 x 30 / 250 = 24, the last line the rest
        DynamicObjectCollection goods = bill.getDynamicObjectCollection("goodsentryentity");
        assertEquals(Arrays.asList("24.00", "6.00"), column(goods, "promotiondiscount"));
        // The balance is the amount less the share: 200 - 24 = 176 and 50 - 6 = 44.
        assertEquals(Arrays.asList("176.00", "44.00"), column(goods, "balamount"));
        // The tray's record names plan 801, its executed type and the price before the discount,
        // 50.
        DynamicObject executed = goods.get(1).getDynamicObjectCollection("salesorderpromote").get(0);
        assertEquals("801", executed.getString("promotionactid"));
        assertEquals("4", executed.getString("exepromotetype"));
        assertEquals("50.00", executed.getString("saleprice"));
    }

    @Test
    void executePromotionCalcRuleLeavesTheLinesWhenTheirPiecesReachNoLadderStep() {
        // Type 705 makes plan 801's rules compare pieces and discount by a rate.
        change("ocdpm_promote", 801L, p -> p.set("promotetypeid", 705L));
        change("ocdpm_promote_rule", 811L, r -> {
            r.set("targetqty", 4);
            r.set("discount", new BigDecimal("9.00"));
        });
        change("ocdpm_promote_rule", 812L, r -> {
            r.set("targetqty", 5);
            r.set("discount", new BigDecimal("8.00"));
        });
        DynamicObject bill = saleOrder();
        // The bill's own promotion row carries the type used during execution, so it is changed to
        // match the plan.
        bill.getDynamicObjectCollection("promotionentity").get(0).set("promotiontype", 705L);
        SaleorderPromotionHelper.executePromotionCalcRule(bill);

        // the bill's 3 pieces reach neither step
        assertEquals(Arrays.asList("200.00", "50.00"), column(bill.getDynamicObjectCollection("goodsentryentity"), "balamount"));
    }

    static void promotionRow(DynamicObject bill, String promotionId, long typeId, String ruleId, int priority) {
        DynamicObject row = bill.getDynamicObjectCollection("promotionentity").addNew();
        row.set("promotionid", promotionId);
        row.set("promotiontype", typeId);
        row.set("promoteruleid", ruleId);
        row.set("promotiongoodseq", "1,2");
        row.set("priority", priority);
        row.set("execute", true);
    }

    @Test
    void executePromotionCalcRuleRunsLowerPriorityFirstAndStacksTheNext() {
        DynamicObject bill = saleOrder();
        // Rows are added against priority order, so the order of execution comes from priority and
        // not position.
        bill.getDynamicObjectCollection("promotionentity").clear();
        promotionRow(bill, "802", 702L, "821", 2);
        promotionRow(bill, "801", 701L, "811", 1);
        SaleorderPromotionHelper.executePromotionCalcRule(bill);

        // whole bill first (24 + 6), then the cup at 80 x 2 takes 176 - 160 more
        DynamicObjectCollection goods = bill.getDynamicObjectCollection("goodsentryentity");
        // The cup's 40 is 24 from plan 801 plus the 16 from plan 802, while the tray keeps its 6.
        assertEquals(Arrays.asList("40.00", "6.00"), column(goods, "promotiondiscount"));
        // Each executed promotion leaves its own record on the cup.
        assertEquals(2, goods.get(0).getDynamicObjectCollection("salesorderpromote").size());
    }

    @Test
    void executePromotionCalcRuleStartsAgainFromTheUndiscountedLinesButLeavesReturnsAlone() {
        DynamicObject bill = saleOrder();
        SaleorderPromotionHelper.executePromotionCalcRule(bill);
        // A second run gives the same shares and one record per line, so each run starts from the
        // undiscounted amounts instead of stacking.
        SaleorderPromotionHelper.executePromotionCalcRule(bill);
        DynamicObjectCollection goods = bill.getDynamicObjectCollection("goodsentryentity");
        assertEquals(Arrays.asList("24.00", "6.00"), column(goods, "promotiondiscount"));
        assertEquals(1, goods.get(0).getDynamicObjectCollection("salesorderpromote").size());

        DynamicObject returned = saleOrder();
        // As a return, the bill is left with zero discounts.
        returned.set("basebilltype", BillTypeEnum.RETURN.getId());
        SaleorderPromotionHelper.executePromotionCalcRule(returned);
        assertEquals(Arrays.asList("0", "0"), column(returned.getDynamicObjectCollection("goodsentryentity"), "promotiondiscount"));
    }

    @Test
    void executePromotionCalcRuleCutsTheSharesToWholeYuanWhenTheStoreWipesZero() {
        // Setting promdiscmlway to C for store 501 is what turns on the cut.
        save("ocpos_store_sysparam", "org", ORG_ID, "branch", 501L, "promdiscmlway", "C");
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(812L, "ocdpm_promote_rule");
        // A reduction of 31 makes the first share fractional.
        rule.set("reductionamount", new BigDecimal("31.00"));
        SaveServiceHelper.save(new DynamicObject[]{rule});
        DynamicObject bill = saleOrder();
        SaleorderPromotionHelper.executePromotionCalcRule(bill);

        // 200 x 31 / 250 = 24.80 cut to 24; the last line takes the rest, 7
        assertEquals(Arrays.asList("24", "7.00"), column(bill.getDynamicObjectCollection("goodsentryentity"), "promotiondiscount"));
    }

    @Test
    void executePromotionCalcRuleGivesThePointsAndTicketsOfTheRuleReached() {
        DynamicObject bill = saleOrder();
        bill.getDynamicObjectCollection("promotionentity").clear();
        // Ticket plan 806 and points plan 805 cover both lines, and the points run first by
        // priority.
        promotionRow(bill, "806", 704L, "861", 4);
        promotionRow(bill, "805", 703L, "851", 3);
        SaleorderPromotionHelper.executePromotionCalcRule(bill);

        DynamicObjectCollection gifts = bill.getDynamicObjectCollection("goodsentryentity").get(0)
                .getDynamicObjectCollection("salesorderpromote");
        assertEquals(2, gifts.size());
        // given once, on the first line of the goods executed
        assertEquals(0, bill.getDynamicObjectCollection("goodsentryentity").get(1).getDynamicObjectCollection("salesorderpromote").size());
        DynamicObject points = gifts.get(0);
        assertEquals(1001L, points.getDynamicObject("pointtype").getPkValue());
        assertEquals(Arrays.asList("10", "5.00", "2", "1,2"), Arrays.asList(points.getString("promotsaleqty"),
                points.getString("promoteintegralvalue"), points.getString("exepromotetype"), points.getString("exegoodsseq")));
        // 250 reaches both ticket steps; the step of 200 gives 2 tickets of 20
        DynamicObject tickets = gifts.get(1);
        assertEquals(1101L, tickets.getDynamicObject("coupontype").getPkValue());
        // The ticket value is quantity times face value: 2 x 20 = 40.
        assertEquals(Arrays.asList("2", "40.00"), Arrays.asList(tickets.getString("promotsaleqty"), tickets.getString("promoteticketvalue")));
    }

    @Test
    void executePromotionCalcRuleMatchesEachLineOfAnItemGroupOneLadderByItsOwnPieces() {
        change("ocdpm_promote", 801L, p -> p.set("promotetypeid", 705L));
        change("ocdpm_promote_rule", 811L, r -> {
            // With itemgroup 1, each line looks for its own ladder step by its own pieces.
            r.set("itemgroup", 1);
            r.set("targetqty", 2);
            r.set("discount", new BigDecimal("9.00"));
        });
        change("ocdpm_promote_rule", 812L, r -> {
            r.set("itemgroup", 1);
            r.set("targetqty", 5);
            r.set("discount", new BigDecimal("8.00"));
        });
        DynamicObject bill = saleOrder();
        bill.getDynamicObjectCollection("promotionentity").get(0).set("promotiontype", 705L);
        DynamicObject tray = bill.getDynamicObjectCollection("goodsentryentity").get(1);
        // The tray becomes 5 pieces worth 250, so it reaches the 5-piece step while the cups reach
        // only the 2-piece one.
        tray.set("saleqty", 5);
        tray.set("amount", new BigDecimal("250.00"));
        tray.set("balamount", new BigDecimal("250.00"));
        SaleorderPromotionHelper.executePromotionCalcRule(bill);

        // 2 cups reach 9折 (180), 5 trays 8折 (200)
        assertEquals(Arrays.asList("180", "200"), bill.getDynamicObjectCollection("goodsentryentity").stream()
                .map(x -> x.getBigDecimal("balamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
    }

    @Test
    void executePromotionCalcRuleReadsEachRuleEntryWithItsOwnClass() {
        DataStore.loadJson("{\"mdr_item_class\": [{\"id\": 71}, {\"id\": 72}], \"mdr_item_brand\": [{\"id\": 81}]}");
        change("ocdpm_promote_rule", 812L, r -> r.set("targetamount", new BigDecimal("900.00")));
        change("ocdpm_promote_rule", 811L, r -> {
            r.set("itemgroup", 1);
            r.set("iscontrolqty", true);
            r.set("targetamount", new BigDecimal("150.00"));
            r.set("reductionamount", new BigDecimal("15.00"));
            // One class row for class 71, and one brand row for brand 81 with qty 1.
            row(r, "itementry", "type", "2", "itemclassid", 71L);
            row(r, "itementry", "type", "5", "brandid", 81L, "qty", 1);
        });
        DynamicObject bill = saleOrder();
        DynamicObject cup = bill.getDynamicObjectCollection("goodsentryentity").get(0);
        cup.set("brand", 81L);
        // The cup carries brand 81 but class 72, so only the brand row takes it.
        cup.set("goodsclass", 72L);
        // Only the cup is under the promotion.
        bill.getDynamicObjectCollection("promotionentity").get(0).set("promotiongoodseq", "1");
        SaleorderPromotionHelper.executePromotionCalcRule(bill);

        // the brand entry (any class) gives 1 piece, whose 100 is under 150
        assertEquals("0", cup.getBigDecimal("promotiondiscount").stripTrailingZeros().toPlainString());
    }

    @Test
    void executePromotionCalcRuleKeepsTheDiscountsDecimals() {
        // Type 706 is registered as PM-026, which applies the plan's allitemdisco rate to every
        // line.
        DataStore.loadJson("{\"ocdpm_promotetype\": [{\"id\": 706, \"number\": \"PM-026\"}]}");
        change("ocdpm_promote", 801L, p -> p.set("allitemdisco", new BigDecimal("8.75")));
        DynamicObject bill = saleOrder();
        bill.getDynamicObjectCollection("promotionentity").get(0).set("promotiontype", 706L);
        SaleorderPromotionHelper.executePromotionCalcRule(bill);

        // 8.75折: 200 less 25, 50 less 6.25
        assertEquals(Arrays.asList("25", "6.25"), bill.getDynamicObjectCollection("goodsentryentity").stream()
                .map(x -> x.getBigDecimal("promotiondiscount").stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
    }

    /** Bundle rule 871 of type PM-004 (707): a reduction of 30. */
    static void bundleRule(int pickQty, String condition) {
        // Type 707 and rule 871 are written straight into the store: item group 2, the pick
        // quantity and condition given, and a reduction of 30.
        DataStore.loadJson("{\"ocdpm_promotetype\": [{\"id\": 707, \"number\": \"PM-004\"}], \"ocdpm_promote_rule\": [{\"id\": 871,"
                + " \"itemgroup\": 2, \"bindpickqty\": " + pickQty + ", \"condition\": \"" + condition + "\", \"bindreduceamount\": 30.00}]}");
    }

    /** The cup's promotion discount after bundle rule 871 runs on the cup alone. */
    static String bundleDiscount(int pickQty, String condition) {
        bundleRule(pickQty, condition);
        DynamicObject bill = saleOrder();
        bill.getDynamicObjectCollection("promotionentity").clear();
        // Plan 807 is the bill's only promotion, and it is narrowed to the cup on the next line.
        promotionRow(bill, "807", 707L, "871", 1);
        bill.getDynamicObjectCollection("promotionentity").get(0).set("promotiongoodseq", "1");
        SaleorderPromotionHelper.executePromotionCalcRule(bill);
        return bill.getDynamicObjectCollection("goodsentryentity").get(0).getBigDecimal("promotiondiscount").stripTrailingZeros().toPlainString();
    }

    @Test
    void executePromotionCalcRuleAddsABundleReductionToTheDiscountBefore() {
        // The listed price of 90 takes 20 off the 2 cups first.
        change("ocdpm_promote", 802L, p -> p.getDynamicObjectCollection("itemlistentry").get(0).set("promoteprice", new BigDecimal("90.00")));
        bundleRule(2, "");
        DynamicObject bill = saleOrder();
        bill.getDynamicObjectCollection("promotionentity").clear();
        promotionRow(bill, "802", 702L, "821", 1);
        // Priority 2 makes the bundle run after the special price.
        promotionRow(bill, "807", 707L, "871", 2);
        // Both rows cover only the cup.
        bill.getDynamicObjectCollection("promotionentity").forEach(x -> x.set("promotiongoodseq", "1"));
        SaleorderPromotionHelper.executePromotionCalcRule(bill);

        // 2 cups at 90 (20 off), then 30 off the bundle
        DynamicObject cup = bill.getDynamicObjectCollection("goodsentryentity").get(0);
        assertEquals(Arrays.asList("50", "150"), Arrays.asList(cup.getBigDecimal("promotiondiscount").stripTrailingZeros().toPlainString(),
                cup.getBigDecimal("balamount").stripTrailingZeros().toPlainString()));
    }

    /** The sale order after bundle rule 871 of the pick quantity runs on all its lines. */
    private static DynamicObject bundled(int pickQty) {
        // With an empty condition the reduction is taken once.
        bundleRule(pickQty, "");
        DynamicObject bill = saleOrder();
        bill.getDynamicObjectCollection("promotionentity").clear();
        promotionRow(bill, "807", 707L, "871", 1);
        SaleorderPromotionHelper.executePromotionCalcRule(bill);
        return bill;
    }

    @Test
    void executePromotionCalcRuleSharesABundleReductionOverItsLinesOnce() {
        DynamicObject bill = bundled(2);

        // the 2 cups fill the bundle and take the 30; the tray has none of it left
        assertEquals(Arrays.asList("30", "0"), bill.getDynamicObjectCollection("goodsentryentity").stream()
                .map(x -> x.getBigDecimal("promotiondiscount").stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
    }

    @Test
    void executePromotionCalcRuleSharesAnItemGroupOneBundleFromTheAmountsBeforeItsLinesAreReduced() {
        bundleRule(2, "");
        // itemgroup 1 is switched on for bundle rule 871.
        change("ocdpm_promote_rule", 871L, r -> r.set("itemgroup", 1));
        DynamicObject bill = saleOrder();
        bill.getDynamicObjectCollection("promotionentity").clear();
        promotionRow(bill, "807", 707L, "871", 1);
        for (DynamicObject line : bill.getDynamicObjectCollection("goodsentryentity")) {
            // Both lines become one cup at 100 each, so only the two lines together fill a bundle
            // of 2.
            Arrays.asList("amount", "balamount", "discountprice").forEach(f -> line.set(f, new BigDecimal("100.00")));
            line.set("goodsid", 601L);
            line.set("saleqty", 1);
        }
        SaleorderPromotionHelper.executePromotionCalcRule(bill);

        // two cups of 1 make the bundle: 30 in all, 15 each
        assertEquals(Arrays.asList("15", "15"), bill.getDynamicObjectCollection("goodsentryentity").stream()
                .map(x -> x.getBigDecimal("promotiondiscount").stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
    }

    @Test
    void executePromotionCalcRuleRecordsTheBundleAndThePriceBeforeOnEachOfItsLines() {
        // A pick quantity of 3 needs the tray as well as the 2 cups.
        DynamicObject bill = bundled(3);

        // the 2 cups and the tray make the bundle of 3; the tray takes 6 of the 30, at 50 before
        DynamicObject tray = bill.getDynamicObjectCollection("goodsentryentity").get(1).getDynamicObjectCollection("salesorderpromote").get(0);
        // The tray's 6 is 30 x 50 / 250. Its record lists both lines of the bundle.
        assertEquals(Arrays.asList("1,2", "50.00"), Arrays.asList(tray.getString("exegoodsseq"), tray.getString("saleprice")));
    }

    @Test
    void executePromotionCalcRuleTakesABundleReductionOnceOrUnderConditionOneForEachWholeBundle() {
        assertEquals("30", bundleDiscount(2, ""));
        // Without a condition the reduction is taken once, even when the lines fill the bundle
        // twice.
        assertEquals("30", bundleDiscount(1, ""));
        // 2 cups make 2 bundles of 1
        assertEquals("60", bundleDiscount(1, "1"));
    }

    /** Saves an audited, enabled exclusion rule with the listed promotions. */
    static DynamicObject exclusion(String ruleType, String ticketGroup, String promoteGroup, long... promoteIds) {
        // The rule is built unsaved, because callers save it, some after adding ticket rows.
        // Status C, enable 1 and dates far on both sides of the clock make it current.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("ocdbd_ticketsexclusive");
        rule.set("number", "R1");
        rule.set("name", "互斥");
        rule.set("status", "C");
        rule.set("enable", "1");
        rule.set("startdate", DynamicObject.toDate("2000-01-01"));
        rule.set("enddate", DynamicObject.toDate("2099-12-31"));
        rule.set("ruletype", ruleType);
        rule.set("ticketstypegroup", ticketGroup);
        rule.set("promotetypegroup", promoteGroup);
        for (long id : promoteIds) {
            rule.getDynamicObjectCollection("promoteentry").addNew().set("promoteid", id);
        }
        return rule;
    }

    static boolean allows(DynamicObject bill, long ticketTypeId, long promoteId, StringBuilder msg) {
        // The tests pass 0 for whichever side, ticket type or promotion, they are not adding.
        return SaleorderPromotionHelper.checkTicketSexclusive(bill, null, null, ticketTypeId, promoteId, msg);
    }

    @Test
    void checkTicketSexclusiveRefusesAPromotionExcludedByOneAlreadyExecuted() {
        // Rule type B with promote group 2 lists 801 and 802. Plan 801 is already executed on bill
        // 900, so adding 802 is refused.
        SaveServiceHelper.save(new DynamicObject[]{exclusion("B", "", "2", 801L, 802L)});
        StringBuilder msg = new StringBuilder();

        assertFalse(allows(saleOrder(), 0L, 802L, msg));
        // The message names the rule by its name and number.
        assertEquals("所选促销满足促销互斥规则：互斥(R1)", msg.toString());
    }

    @Test
    void checkTicketSexclusiveLetsTheListedPromotionsOfAnExceptionGroupStack() {
        // Group 1 listing 801 lets 802 join it.
        SaveServiceHelper.save(new DynamicObject[]{exclusion("B", "", "1", 801L)});
        assertTrue(allows(saleOrder(), 0L, 802L, new StringBuilder()));

        // The store is reset and reloaded, so the earlier rule no longer exists.
        DataStore.clear();
        load("promotion/promotion.json");
        SaveServiceHelper.save(new DynamicObject[]{exclusion("B", "", "1")});
        // With no promotion listed, group 1 refuses 802 but still lets 801 through.
        assertFalse(allows(saleOrder(), 0L, 802L, new StringBuilder()));
        assertTrue(allows(saleOrder(), 0L, 801L, new StringBuilder()));
    }

    @Test
    void checkTicketSexclusiveWeighsTicketsAgainstTicketsInUseAndExecutedPromotions() {
        DynamicObject bill = saleOrder();
        // A ticket of type 1102 is already in use on the bill.
        bill.getDynamicObjectCollection("useticketentity").addNew().set("uttickettype", 1102L);
        // Rule type A with ticket group 1 refuses a 1101 ticket beside the 1102 in use.
        SaveServiceHelper.save(new DynamicObject[]{exclusion("A", "1", "")});
        StringBuilder msg = new StringBuilder();
        assertFalse(allows(bill, 1101L, 0L, msg));
        assertEquals("所选礼券满足礼券互斥规则：互斥(R1)", msg.toString());

        DataStore.clear();
        load("promotion/promotion.json");
        DynamicObject rule = exclusion("C", "2", "2");
        // The ticket row pairs type 1101 with promotion 801 in its sub-entry. Plan 801 is executed
        // on the bill, so adding a 1101 ticket is refused.
        DynamicObject ticketRow = rule.getDynamicObjectCollection("ticketsruleentry").addNew();
        ticketRow.set("ticketstype", 1101L);
        ticketRow.getDynamicObjectCollection("subpromoteentry").addNew().set("subpromoteid", 801L);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        msg = new StringBuilder();
        assertFalse(allows(saleOrder(), 1101L, 0L, msg));
        assertEquals("所选礼券满足礼券促销互斥规则：互斥(R1)", msg.toString());
    }
}
