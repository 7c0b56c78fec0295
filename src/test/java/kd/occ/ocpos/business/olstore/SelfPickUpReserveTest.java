/*
 * Runs the inventory strategy's reserve on sale order 92 and checks the reservation records
 * written, which depend on org 100's customer parameters. run and reservations are static so the
 * cancel-order test can reserve first and then count the records it frees.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.vo.OlStoreInventoryVO;

/**
 * Order 92 of store 500 (org 100) delivers 2 of material 2001 from warehouse 301, which holds 5; org
 * 100's customer parameters enable reservation.
 */
class SelfPickUpReserveTest extends StoreTest {

    @BeforeEach
    void loadStock() {
        load("olstore/member/members.json");
        load("olstore/member/stock.json");
    }

    /** Runs the operation on order 92 as its reservations read it. */
    static Map<String, Object> run(String operation) {
        OlStoreInventoryVO vo = new OlStoreInventoryVO();
        vo.setOperation(operation);
        vo.setBillId(92L);
        // The order is loaded as entity ocpos_saleorder_reserved. The VO carries both its id and
        // that object, and the helper takes a list of VOs.
        vo.setDynamicObject(BusinessDataServiceHelper.loadSingle(92L, "ocpos_saleorder_reserved"));
        return OlstoreInventoryHelper.executeInventoryStrategy(Collections.singletonList(vo));
    }

    static List<DynamicObject> reservations() {
        // Reads every reservation record. The tests expect none before reserve runs, so the count
        // equals what the strategy wrote.
        return DataStore.rows("msmod_reserve_record");
    }

    @Test
    void orderStockIsReservedWhenTheOrgEnablesIt() {
        // Reserve returns null. The one record holds the ordered quantity 2 and points at balance
        // record 96.
        assertNull(run("reserve"));
        assertEquals(1, reservations().size());
        assertEquals(0, new BigDecimal(2).compareTo(reservations().get(0).getBigDecimal("base_qty")));
        assertEquals(96L, reservations().get(0).getLong("bal_id"));
    }

    @Test
    void nothingIsReservedWithoutEnabledParameters() {
        // Turning isinvreserve off in parameters 99 stops reservation, and so does deleting that
        // parameter record. Neither case throws.
        DynamicObject params = DataStore.find("ocdbd_customer_params", 99L);
        params.set("isinvreserve", false);
        DataStore.save(params);
        run("reserve");
        assertEquals(0, reservations().size());
        DataStore.delete("ocdbd_customer_params", 99L);
        run("reserve");
        assertEquals(0, reservations().size());
    }
}
