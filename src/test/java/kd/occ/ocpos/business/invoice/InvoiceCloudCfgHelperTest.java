/*
 * Tests which invoice-cloud setting applies to an org and a store, using data loaded from
 * invoice.json. Setting 900, which applies to all stores, wins over the branch setting. Once it is
 * deleted, the branch setting is used only for branches it lists as applicable, and any other
 * store gets null.
 */
package kd.occ.ocpos.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.occ.ocpos.business.StoreTest;
import kd.occ.ocpos.common.vo.InvoiceConfig;

class InvoiceCloudCfgHelperTest extends StoreTest {

    @BeforeEach
    void data() {
        load("invoice/invoice.json");
    }

    @Test
    void settingForAllStoresComesBeforeTheBranchOne() {
        // Store 200 gets the all-stores setting, which has an empty cloud url.
        InvoiceConfig config = InvoiceCloudCfgHelper.getInvoiceConfig(ORG_ID, 200L);

        assertEquals("pos", config.getClientId());
        assertEquals("s3cret", config.getClientSecret());
        assertEquals("0123456789abcdef", config.getAesKey());
        assertEquals("", config.getInvoiceCloudUrl());
    }

    @Test
    void branchSettingOnlyForTheBranchesItAppliesTo() {
        // Deleting the all-stores setting exposes the branch one.
        DataStore.delete("ocdbd_invoicecloudcfg", 900L);

        InvoiceConfig config = InvoiceCloudCfgHelper.getInvoiceConfig(ORG_ID, 200L);
        assertEquals("pos-200", config.getClientId());
        assertEquals("fedcba9876543210", config.getAesKey());
        assertEquals("http://cloud.example/200", config.getInvoiceCloudUrl());
        // listed but not applicable, and not listed at all
        assertNull(InvoiceCloudCfgHelper.getInvoiceConfig(ORG_ID, 201L));
        // Store 202 appears in no setting at all.
        assertNull(InvoiceCloudCfgHelper.getInvoiceConfig(ORG_ID, 202L));
    }
}
