/*
 * Stores and reads online-store cart rows in the ocpos_olscart entity, scoped by user id, customer
 * id and an online-purchase flag. The paged list first loads only the ids for one page, then
 * queries the display fields for just those ids. addCart calls searchCart to look for a row with
 * the same member, customer, item, auxiliary property and flag. If one exists, the new quantity is
 * added to it; otherwise a new row is created. Every write also sets createtime to the current
 * time.
 */
package kd.occ.ocpos.business.olstore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OlstoreCartProcessor {
	// 分页查询购物车列表
	public DynamicObjectCollection getOlstoreCartList(long userid, long customerId, int isOnlinePurchase, int page,
			int pageSize) {
		// 1.过滤出属于该用户的购物车商品
		QFilter qFilter = new QFilter("userid", "=", userid);
		qFilter.and("customerid", "=", customerId);
		qFilter.and("isonlinepurchase", "=", String.valueOf(isOnlinePurchase));
		// Page 1 or lower, including 0 or negative values, starts at row 0; page 3 with pageSize
		// 10 skips 20 rows.
		int start = page <= 1 ? 0 : (page - 1) * pageSize;
		// Only ids are loaded here, newest first, so that the detail query below fetches exactly
		// this page's rows.
		DynamicObject[] cartRows = BusinessDataServiceHelper.load("ocpos_olscart", "id",
				qFilter.toArray(), " id desc ", start, pageSize);
		// An empty page yields an empty collection, never null, so callers can iterate without a
		// check.
		if (cartRows == null || cartRows.length == 0) {
			return new DynamicObjectCollection();
		} else {
			// 2.将符合条件的实体主键添加至cartIds
			List<Long> cartIds = new ArrayList<>(0);
			cartIds.addAll(Arrays.stream(cartRows).map(x -> x.getLong("id"))
					.collect(Collectors.toList()));
			// 3.根据每个id获取明细值
			qFilter = new QFilter("id", "in", cartIds);
			String cartSelectField = "id,userid,customerid,itemid,itemid.name,itemid.number,itemid.thumbnail,isonlinepurchase,qty,auxptyid,unitid,barcodeid";
			// The result is sorted by id descending again so the detail rows keep the same order
			// as the paged id load.
			DynamicObjectCollection olstoreCartList = QueryServiceHelper.query("ocpos_olscart", cartSelectField,
					qFilter.toArray(), " id desc ");
			return olstoreCartList;
		}
	}

	/**
	 * Replaces the quantity rather than adding to it, and refreshes createtime; nothing happens
	 * when no row has this id.
	 */
	public void updateCartQtyById(long cartId, BigDecimal qty) {
		QFilter qFilter = new QFilter("id", "=", cartId);
		DynamicObject cart = BusinessDataServiceHelper.loadSingle("ocpos_olscart", "id,qty,createtime",
				qFilter.toArray());
		if (cart != null) {
			cart.set("qty", qty);
			cart.set("createtime", new Date());
			SaveServiceHelper.save(new DynamicObject[] { cart });
		}
	}

	// 移出购物车
	public void deleteCartById(List<Object> cartId) {
		// A null or empty list deletes nothing. Each element is turned into a long through its
		// string form, so "12" and 12L both match id 12.
		if (cartId != null && cartId.size() > 0) {
			// 按主键删除购物车
			QFilter qFilter = new QFilter("id", "in",
					cartId.stream().map(s -> Long.parseLong(s.toString())).collect(Collectors.toList()));
			DeleteServiceHelper.delete("ocpos_olscart", qFilter.toArray());
		}
	}

	// 按主键查询购物车明细
	public DynamicObjectCollection getOlstoreCartList(List<Object> cartId) {
		// Elements are converted the same way as in deleteCartById; a non-numeric element raises
		// NumberFormatException.
		List<Long> cartid = cartId.stream().map(s -> Long.parseLong(s.toString())).collect(Collectors.toList());

		QFilter qFilter = new QFilter("id", "in", cartid);
		String cartSelectField = "id,userid,customerid,itemid,itemid.name,itemid.number,barcodeid.id,itemid.thumbnail,unitid.id,auxptyid.id,qty,isonlinepurchase";
		DynamicObjectCollection olstoreCartList = QueryServiceHelper.query("ocpos_olscart", cartSelectField,
				qFilter.toArray());
		return olstoreCartList;
	}

	/**
	 * 添加至购物车
	 */
	public void addCart(long customerId, long memberId, long itemId, long unitid, long auxptyId, long barcodeId,
			BigDecimal qty, int isOnlinePurchase) {

		// Unit and barcode are not part of the match, so an existing row keeps its stored unit and
		// barcode and only its quantity grows, e.g. 2 plus 3 becomes 5.
		DynamicObject caDynamicObject = searchCart(customerId, memberId, itemId, auxptyId, isOnlinePurchase);
		if (caDynamicObject != null) {
			caDynamicObject.set("qty", caDynamicObject.getBigDecimal("qty").add(qty));
			caDynamicObject.set("createtime", new Date());
			SaveServiceHelper.save(new DynamicObject[] { caDynamicObject });
		} else {
			caDynamicObject = BusinessDataServiceHelper.newDynamicObject("ocpos_olscart");
			caDynamicObject.set("userid", memberId);
			caDynamicObject.set("customerid", customerId);
			caDynamicObject.set("itemid", itemId);
			caDynamicObject.set("unitid", unitid);
			caDynamicObject.set("auxptyid", auxptyId);
			caDynamicObject.set("barcodeid", barcodeId);
			caDynamicObject.set("qty", qty);
			caDynamicObject.set("isonlinepurchase", isOnlinePurchase);
			caDynamicObject.set("createtime", new Date());
			SaveServiceHelper.save(new DynamicObject[] { caDynamicObject });
		}
	}

	/**
	 * Returns the first matching row with only id, qty and createtime loaded, or null when none
	 * match. The flag is compared in string form, as in the paged list query.
	 */
	public DynamicObject searchCart(long customerId, long memberId, long itemId, long auxptyId, int isOnlinePurchase) {

		QFilter qFilter = new QFilter("userid", "=", memberId);
		qFilter.and(new QFilter("customerid", "=", customerId));
		qFilter.and(new QFilter("itemid", "=", itemId));
		qFilter.and(new QFilter("auxptyid", "=", auxptyId));
		qFilter.and(new QFilter("isonlinepurchase", "=", String.valueOf(isOnlinePurchase)));
		DynamicObject[] cartRows = BusinessDataServiceHelper.load("ocpos_olscart", "id,qty,createtime",
				qFilter.toArray());
		if (cartRows != null && cartRows.length > 0) {
			return cartRows[0];
		} else {
			return null;
		}
	}

}
