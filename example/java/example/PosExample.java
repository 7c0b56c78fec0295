/*
 * Sets up a whole host in a fixed order, then runs calls against the program's classes, each
 * printing its result. The order matters: logging first, then the data store, then the fixed
 * clock, then the request context, then the invoice cloud server. The sale order push, the
 * scheduled task, cart, store, promotion and warehouse calls all read records by the ids used
 * here. The invoice cloud server runs from its start until the stop call at the end.
 */
package example;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocdbd.invoicecloud.InvoiceCloudServer;
import kd.occ.ocpos.business.inventory.query.QueryInventoryHelper;
import kd.occ.ocpos.business.olstore.OlstoreCartHelper;
import kd.occ.ocpos.business.olstore.OlstoreStoreInfoHelper;
import kd.occ.ocpos.business.promotion.SaleorderPromotionHelper;
import kd.occ.ocpos.business.task.AbnormalCompensationTask;
import kd.occ.ocpos.common.entity.request.CxRequestEntity;
import kd.occ.ocpos.common.entity.request.CxResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;

/**
 * Plays the host for the program: starts the stand-in platform (the store, the clock, the current
 * user and org, the invoice cloud replacement), loads a small data file, then makes the host's
 * calls on the program's own classes and prints what came back.
 */
public class PosExample {

    public static void main(String[] args) throws IOException {
        // the host: its log (warnings only), its store, its clock, the current user and org
        Logger.getLogger("").setLevel(Level.WARNING);
        // The store has to be filled before any loadSingle or helper call, because every id read
        // below (300, 900 and the others) must come from this data.
        DataStore.loadJson(read("/example/pos-data.json"));
        // Fixing the clock makes date-dependent logic, such as promotion dates and the task's
        // checks, give the same result on every run.
        TimeServiceHelper.setNow(DynamicObject.toDate("2024-06-15 12:00:00"));
        // The org id 100 set here is the same org that the promotion request passes as "100" and
        // the warehouse query passes as saleOrgId.
        RequestContext.set(new RequestContext(10L, 100L));
        InvoiceCloudServer invoiceCloud = InvoiceCloudServer.start().addClient("pos", "s3cret", "0123456789abcdef");
        // Config record 900 gets the running server's URL and is saved again, so code that reads
        // the invoice cloud configuration from the store reaches this server. It must be saved
        // before any invoice call.
        DynamicObject invoiceConfig = BusinessDataServiceHelper.loadSingle(900L, "ocdbd_invoicecloudcfg");
        invoiceConfig.set("invoicecloudurl", invoiceCloud.getUrl());
        SaveServiceHelper.save(new DynamicObject[]{invoiceConfig});
        System.out.println("invoice cloud: " + invoiceCloud.getUrl());

        // a push of the sale order to a return runs SaleOrder2ReturnConvertPlugin
        PushArgs pushArgs = new PushArgs("ocpos_saleorder", "ocpos_saleorder_return",
                Collections.singletonList(new ListSelectedRow(300L)));
        // pushAndSave converts sale order 300 into return bills and saves them; getTargetBillIds
        // gives the ids of the saved returns.
        ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
        System.out.println("push to return: " + (pushResult.isSuccess() ? "done" : pushResult.getMessage()));
        for (Object returnId : pushResult.getTargetBillIds()) {
            DynamicObject saleReturn = BusinessDataServiceHelper.loadSingle(returnId, "ocpos_saleorder_return");
            System.out.println("  return " + saleReturn.getString("billno") + " of " + saleReturn.getString("sourcebillno"));
            for (DynamicObject line : saleReturn.getDynamicObjectCollection("goodsentryentity")) {
                // Only the first delivery row of each return line is printed. get(0) needs every
                // line to have at least one delivery row.
                DynamicObject delivery = line.getDynamicObjectCollection("salesorderdelivery").get(0);
                System.out.println("    line " + line.getInt("seq") + ": " + line.getDynamicObject("goodsid").getString("name")
                        + " x " + line.getBigDecimal("saleqty").stripTrailingZeros().toPlainString()
                        + ", delivery " + delivery.getDynamicObject("deliverystatus").getString("name"));
            }
        }

        // one run of the scheduled task
        new AbnormalCompensationTask().execute(RequestContext.get(), new HashMap<>());
        // Sale order 300 is read again after the task, so the printed status is whatever the task
        // wrote.
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(300L, "ocpos_saleorder");
        System.out.println("task: sale order " + saleOrder.getString("billno") + " is now in status "
                + saleOrder.getString("billstatus"));

        // web API calls: a cart line added and listed, the nearest store, a promotion match
        OlstoreCartHelper.addCart(301L, 7L, 401L, 11L, 0L, 901L, new BigDecimal("2"), 1);
        for (DynamicObject cartLine : OlstoreCartHelper.getOlstoreCartList(7L, 301L, 1, 1, 10)) {
            System.out.println("cart: " + cartLine.getString("itemid.name") + " x "
                    + cartLine.getBigDecimal("qty").stripTrailingZeros().toPlainString());
        }
        DynamicObject store = OlstoreStoreInfoHelper.getNearestStore(new BigDecimal("113.95"), new BigDecimal("22.549"));
        System.out.println("nearest store: " + store.getString("name"));
        // The tea line is a price of 100.00 times a quantity of 2. It is both the only goods line
        // and the line being matched.
        MaterialEntryEntity tea = new MaterialEntryEntity(0, "401", "", null, null, new BigDecimal("100.00"),
                new BigDecimal("2"), "", Collections.emptyList(), 0L, null, false);
        // The store "301", the member "7" and the org "100" are the same ids as the cart call and
        // the request context. Member labels are empty and the member level is null.
        CxResultEntity match = SaleorderPromotionHelper.matchPromotion(new CxRequestEntity("100", "301", "7",
                Collections.emptyList(), null, "2024-06-15 10:00:00", Collections.singletonList(tea), tea));
        match.getResMultiPromotion().forEach(promotion -> System.out.println("promotion matched: "
                + promotion.getResPromotion().getId() + ", rule " + promotion.getResPromotion().getPromoteRuleId()));

        // The base unit and the sales unit are both 11, so baseUnitQty and unitQty are both 2.
        JSONObject teaToNanshan = new JSONObject();
        teaToNanshan.put("saleOrgId", 100L);
        teaToNanshan.put("saleChannelID", 301L);
        teaToNanshan.put("itemId", 401L);
        teaToNanshan.put("materialId", 451L);
        teaToNanshan.put("baseUnitID", 11L);
        teaToNanshan.put("unitId", 11L);
        teaToNanshan.put("baseUnitQty", new BigDecimal("2"));
        teaToNanshan.put("unitQty", new BigDecimal("2"));
        teaToNanshan.put("adminDivisionId", 13L);
        List<JSONObject> stock = QueryInventoryHelper.matchDistributionWarehouse(Collections.singletonList(teaToNanshan));
        // The first request's first warehouse detail is used. This needs a non-empty result with
        // at least one detail.
        JSONObject warehouse = stock.get(0).getJSONArray("invdetailinfolist").getJSONObject(0);
        // The warehouse id in the detail is turned into a name through the bd_warehouse record.
        System.out.println("delivery warehouse: " + BusinessDataServiceHelper.loadSingle(warehouse.getLong("warehouseid"),
                "bd_warehouse").getString("name") + ", " + warehouse.getBigDecimal("availableqty") + " available");

        invoiceCloud.stop();
    }

    /**
     * Reads a classpath resource in full as UTF-8 text. A path starting with / is taken from the
     * classpath root. A missing resource leaves in null, so readAllBytes throws
     * NullPointerException. try-with-resources skips closing a null stream.
     */
    private static String read(String resource) throws IOException {
        try (InputStream in = PosExample.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
