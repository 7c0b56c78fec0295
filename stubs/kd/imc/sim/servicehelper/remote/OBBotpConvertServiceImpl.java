// Replacement for the suite's imc sim OBBotpConvertServiceImpl: fills an invoicing source bill's seller and item tax fields from the store's seller and tax class records.
package kd.imc.sim.servicehelper.remote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.occ.ocdbd.servicehelper.remote.RemoteSupport;

/**
 * The seller of an org is its sim_saler record: org, salername, salertaxno, salerbank,
 * saleraddr and jqbh (the tax machine number). An item's tax class is its ocdbd_iteminfo
 * "taxclasscodeid" (er_taxclasscode: mergecode, the 19-digit goods code, and simplename).
 */
public class OBBotpConvertServiceImpl {

    public static final String SALER = "sim_saler";

    /**
     * A copy of the bill (sim_original_bill) with the seller of its org (bizorgid) and, on each
     * item row (sim_original_bill_item) of an item (goodsid) with a tax class, taxratecodeid,
     * goodssimplename and goodscode. Fails when the org has no seller record.
     */
    public static DynamicObject originalBillBotpConvert(DynamicObject bill) {
        long orgId = RemoteSupport.id(bill, "bizorgid");
        DynamicObject[] salers = RemoteSupport.list(SALER, new QFilter("org", "=", orgId));
        if (salers.length == 0) {
            throw new KDBizException(String.format("组织%s没有销方开票信息。", orgId));
        }
        DynamicObject saler = salers[0];
        DynamicObject converted = bill.copy();
        for (String field : new String[]{"salername", "salertaxno", "salerbank", "saleraddr", "jqbh"}) {
            converted.set(field, saler.getString(field));
        }
        for (DynamicObject row : converted.getDynamicObjectCollection("sim_original_bill_item")) {
            DynamicObject item = RemoteSupport.load("ocdbd_iteminfo", RemoteSupport.id(row, "goodsid"));
            DynamicObject taxClass = item == null ? null
                    : RemoteSupport.load("er_taxclasscode", RemoteSupport.id(item, "taxclasscodeid"));
            if (taxClass == null) {
                continue;
            }
            row.set("taxratecodeid", taxClass.getPkValue());
            row.set("goodssimplename", taxClass.getString("simplename"));
            row.set("goodscode", taxClass.getString("mergecode"));
        }
        return converted;
    }
}
