/*
 * Appends an invoice entry to a retail bill and saves it, and loads a retail bill by its number.
 */
package kd.occ.ocpos.business.retailorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocpos.common.vo.Invoice;

public class RetailOrderHelper {

	//为零售单新增一条发票信息并保存
	public static void createRetailOrderInvoiceInfo(DynamicObject retailOrder, String invoiceType, Invoice invoiceInfo){
		// A null invoice leaves the order untouched and unsaved. Otherwise a new row is appended
		// to the existing invoice entries and the whole order is saved immediately.
		if(invoiceInfo!=null){
			DynamicObjectCollection invoiceEntry = retailOrder.getDynamicObjectCollection("finvoiceentity");
			DynamicObject invoice = invoiceEntry.addNew();
			String type = "A";
			// Invoice type "2", compared ignoring case, maps to type B, and any other value, null
			// included, gives A.
			if("2".equalsIgnoreCase(invoiceType)){
				type = "B";
			}
			invoice.set("type", type);
			invoice.set("datetime", invoiceInfo.getDataTime());
			invoice.set("title", invoiceInfo.getBuyerName());
			invoice.set("invoiceamount", invoiceInfo.getAmount());
			invoice.set("number", invoiceInfo.getInvoiceNo());//发票号码
			invoice.set("code",invoiceInfo.getInvoiceCode());//发票代码
			invoice.set("companytaxno", invoiceInfo.getBuyerTaxNo());
			invoice.set("bankcardno", invoiceInfo.getBuyerAccount());
			invoice.set("customeraddress", invoiceInfo.getAddress());
			invoice.set("pdfurl", invoiceInfo.getPdfUrl());
			retailOrder.set("finvoiceentity", invoiceEntry);
			SaveServiceHelper.save(new DynamicObject[]{retailOrder});
		}

	}

	public static DynamicObject getRetailOrderByBillNo(String billNo) {
		// Matches on billno equality and returns the single retail bill loadSingle finds.
		QFilter filter = new QFilter("billno", "=", billNo);
		QFilter[] allFilters = { filter };
		return BusinessDataServiceHelper.loadSingle("ocococ_retailbill", "", allFilters);

	}



}
