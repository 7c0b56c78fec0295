/*
 * Checks which ocdbd_bankstage plans and stages SaleOrderStageHelper.getStagePayList offers for a
 * paid amount of 500, a one-line goods list and a store id. Plan records are reloaded from the
 * policies resource before each test. stages() first saves enable "1" on any extra plans it is
 * given, then calls the helper. It reduces each returned entry to "plan key/stage key" and checks
 * on the way that every entry repeats the 500 as its stageamount.
 */
package kd.occ.ocpos.business.saleorder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;

/**
 * Enabled plans for all goods: 41 (all stores; stages from 1000 and 300), 42 (store 300; from
 * 500), 43 (store 300 not executing), 44 (expired), 45 (from 600). Plans 46-49 (disabled) choose
 * goods by mode 2 or 3. Goods 900 and 901 are of class 60, brands 70 and 71.
 */
class SaleOrderStageHelperTest extends StoreTest {

    @BeforeEach
    void loadPlans() {
        load("saleorder/db/policies.json");
    }

    private static JSONArray goods(long goodsId, long brandId) {
        JSONObject goods = new JSONObject();
        // The goods and brand ids go in as JSON text of the form {"id":n} rather than as nested
        // objects.
        goods.put("goodsid", "{\"id\":" + goodsId + "}");
        goods.put("brand", "{\"id\":" + brandId + "}");
        return new JSONArray(Arrays.asList(goods));
    }

    /** "plan/stage" of each entry of the list. */
    private static List<String> stages(long branchId, JSONArray goods, long... enabledPlans) {
        for (long plan : enabledPlans) {
            DynamicObject record = DataStore.find("ocdbd_bankstage", plan);
            // The plan is saved before the query, so the disabled plans 46-49 take part only in
            // the tests that list them.
            record.set("enable", "1");
            DataStore.save(record);
        }
        List<String> stages = new ArrayList<>();
        for (JSONObject entry : SaleOrderStageHelper.getStagePayList(new BigDecimal(500), goods, branchId)) {
            assertEquals(new BigDecimal(500), entry.getBigDecimal("stageamount"));
            stages.add(((DynamicObject) entry.get("bankstageid")).getPkValue() + "/"
                    + ((DynamicObject) entry.get("stagesid")).getPkValue());
        }
        return stages;
    }

    @Test
    void plansOfTheStoreGiveTheirFirstStageThePaidAmountReaches() {
        List<JSONObject> list = SaleOrderStageHelper.getStagePayList(new BigDecimal(500), goods(900, 70), 300L);
        assertEquals(1L, ((DynamicObject) list.get(0).get("cooperbank")).getPkValue());
        // At 500, plan 41 gives 412, the stage from 300, because 1000 is not reached, and plan 42
        // gives 421, whose 500 is reached exactly. Plans 43 and 44 give nothing and plan 45, from
        // 600, is not reached.
        assertEquals(Arrays.asList("41/412", "42/421"), stages(300L, goods(900, 70)));
    }

    @Test
    void aPlanForListedStoresLeavesOutOtherStores() {
        assertEquals(Arrays.asList("41/412"), stages(301L, goods(900, 70)));
    }

    @Test
    void modeTwoCoversListedGoodsOnlyWhenAListedClassIsNotTheirs() {
        // Of the two mode 2 plans enabled here, only 46 matches goods 900 of brand 70 and adds its
        // stage 461.
        assertEquals(Arrays.asList("41/412", "42/421", "46/461"), stages(300L, goods(900, 70), 46L, 47L));
    }

    @Test
    void modeThreeCoversUnlistedGoodsOnlyWhenOneOfTheirClassesIsListed() {
        // With goods 901 of brand 71 and the mode 3 plans 48 and 49 enabled, only 48 adds its
        // stage 481.
        assertEquals(Arrays.asList("41/412", "42/421", "48/481"), stages(300L, goods(901, 71), 48L, 49L));
    }
}
