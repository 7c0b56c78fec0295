/*
 * Turns an inventory organisation's default owner id, as OwnerHelper resolves it, into the loaded
 * owner record for sale order delivery rows.
 */
package kd.occ.ocpos.common.saleorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.business.inventory.OwnerHelper;

/**
 * Inventory defaults of the sale order's delivery rows.
 */
public class InventoryUtils {

    /**
     * The default owner ({@code bos_org}) of the inventory organisation, from the organisations'
     * default relation; null when it has none.
     */
    public static DynamicObject getDefaultOwner(long invOrgId) {
        Long ownerId = OwnerHelper.getDefaultOwner(invOrgId);
        // Both null and 0 mean no owner, so no load is tried with an empty id.
        if (ownerId == null || ownerId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ownerId, "bos_org");
    }
}
