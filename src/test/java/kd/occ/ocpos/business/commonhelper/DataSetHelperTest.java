/*
 * Tests that DataSetHelper.getDataSetField returns the field names of a query data set in the
 * order they were selected. One saved sales order gives the query a row to read.
 */
package kd.occ.ocpos.business.commonhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocpos.business.StoreTest;

class DataSetHelperTest extends StoreTest {

    @Test
    void fieldsOfADataSetInTheirOrder() {
        save("ocpos_saleorder", "billno", "S001", "billstatus", "C");

        // The expected order follows the select string "billstatus,billno,id", not alphabetical
        // order.
        assertEquals(Arrays.asList("billstatus", "billno", "id"), new ArrayList<>(DataSetHelper.getDataSetField(
                QueryServiceHelper.queryDataSet("test", "ocpos_saleorder", "billstatus,billno,id", null, null))));
    }
}
