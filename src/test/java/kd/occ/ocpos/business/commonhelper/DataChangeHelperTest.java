/*
 * Tests that DataChangeHelper.setValue hands the value to the model and sets the thread-local
 * triggerChangeEventLocal only during that call. The stub model records each call together with
 * the flag as read inside the call. The tests can then check both what the model got and the
 * flag's value at that moment, and that the flag is null again afterwards, even when the model
 * throws.
 */
package kd.occ.ocpos.business.commonhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.occ.ocpos.business.StoreTest;

class DataChangeHelperTest extends StoreTest {

    /** What the model was given: key, value, row (or null) and the change-event flag at that moment. */
    private final List<List<Object>> calls = new ArrayList<>();

    /**
     * Both overloads are overridden so the field and row forms of the helper can be told apart by
     * the row slot.
     */
    private final DataModel model = new DataModel("ocpos_saleorder") {
        @Override
        public void setValue(String key, Object value) {
            calls.add(Arrays.asList(key, value, null, DataChangeHelper.triggerChangeEventLocal.get()));
        }

        @Override
        public void setValue(String key, Object value, int rowIndex) {
            calls.add(Arrays.asList(key, value, rowIndex, DataChangeHelper.triggerChangeEventLocal.get()));
        }
    };

    @Test
    void setValueGivesARecordByIdWithTheFlagSetWhileItRuns() {
        DynamicObject customer = save("ocdbd_customer", "number", "C001");

        // A record is passed to the model as its primary key. The flag is true during the call and
        // cleared to null afterwards, not left at false.
        DataChangeHelper.setValue(model, "customer", customer, true);

        assertEquals(Arrays.asList("customer", customer.getPkValue(), null, true), calls.get(0));
        assertNull(DataChangeHelper.triggerChangeEventLocal.get());
    }

    @Test
    void setValueOnARowGivesAPlainValueAsItIs() {
        // A plain Long passes through unchanged with its row index. Even a false flag is cleared
        // to null once the call returns.
        DataChangeHelper.setValue(model, "qty", 3L, 1, false);

        assertEquals(Arrays.asList("qty", 3L, 1, false), calls.get(0));
        assertNull(DataChangeHelper.triggerChangeEventLocal.get());
    }

    @Test
    void flagIsClearedWhenTheModelFails() {
        // This model throws on every set. The null checks after each throw show that a failed call
        // leaves no flag behind on this thread.
        DataModel failing = new DataModel("ocpos_saleorder") {
            @Override
            public void setValue(String key, Object value) {
                throw new IllegalStateException(key);
            }

            @Override
            public void setValue(String key, Object value, int rowIndex) {
                throw new IllegalStateException(key);
            }
        };

        assertThrows(IllegalStateException.class, () -> DataChangeHelper.setValue(failing, "qty", 3L, true));
        assertNull(DataChangeHelper.triggerChangeEventLocal.get());
        assertThrows(IllegalStateException.class, () -> DataChangeHelper.setValue(failing, "qty", 3L, 1, true));
        assertNull(DataChangeHelper.triggerChangeEventLocal.get());
    }
}
