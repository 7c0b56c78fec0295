/*
 * Writes delivery status, sign status, order status, quantities, discount amounts and settlement
 * rows from POS sale orders back onto linked bills: order bills, retail bills, delivery orders,
 * sale change bills and converted sale orders. updateSaleOrderAndOtherDeliveryStatus settles a
 * status for each delivery row and derives the header status with getSaleOrderOrderStatus, then
 * saves. It then passes a map from delivery row to status to the order bill, the retail bill and
 * the delivery orders, in that order, because the retail pass fills the ids and map that the
 * delivery-order pass reads. updateDeliveryOrderAndOtherDeliveryStatus walks the chain the other
 * way. The other methods adjust quantities through the ORM or SQL batches, share returned gift
 * amounts and append settlement rows.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.payhelper.PaymentFlowHelper;
import kd.occ.ocbase.common.enums.PaymentModeEnum;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.SaleStatusEnum;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Offers only static methods, and the logger is its only static state. Callers pass in the loaded
 * bills and maps, and each method loads and saves any further bills it touches itself.
 */
@SdkDeprecated
public class SaleOrderWriteBackHelper {

	/**
	 * Used only to log a fixed message when serial numbers are set to status "A".
	 */
	private static final Log LOG = LogFactory.getLog(SaleOrderWriteBackHelper.class);

	/**
	 * Passes no row filter and no target status. Every delivery row of each item whose saleoption
	 * is not "0" is then processed and gets a status derived from the bill's data, unless a change
	 * item type of "3" keeps the row's current status.
	 */
	public static void updateSaleOrderAndOtherDeliveryStatus(DynamicObject dataEntity) {
		updateSaleOrderAndOtherDeliveryStatus(dataEntity, null, null);
	}

	/**
	 * With a non-null deliveryIdWbStatusMap, only delivery rows whose id is a key are touched, and
	 * each takes the mapped status. With a null map, every row takes allDeliveryStatus. A null
	 * status in either case sends the row through the derivation rules below. After the rows are
	 * set, the header order status is recomputed, an order-convert-sale bill updates its source
	 * order, this bill is saved, and the new statuses are pushed to the order bill, the retail
	 * bill and the delivery orders.
	 */
	public static void updateSaleOrderAndOtherDeliveryStatus(DynamicObject dataEntity,
			Map<Long, DynamicObject> deliveryIdWbStatusMap, DynamicObject allDeliveryStatus) {
		DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,
				"goodsentryentity");
		if (CollectionUtils.isEmpty(entryEntities)) {
			return;
		}

		// Each later item overwrites these values. The cascade therefore reaches only the
		// lastbillid of the last processed book item and of the last processed non-book item, and
		// zero means no cascade to that kind of bill.
		long retailBillId = 0;
		long orderBillId = 0;
		// Keyed by this bill's own delivery-row id; the order bill and retail bill passes look it
		// up with their rows' srcdeliveryentryid.
		Map<Long, DynamicObject> deliveryIdStatusMap = new HashMap<>();
		// Keyed by the delivery row's srcdeliveryentryid, so that an order-convert-sale bill can
		// write the statuses back onto the rows of its source order.
		Map<Long, DynamicObject> srcDeliveryIdStatusMap = new HashMap<>();
		String changeItemType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");
		String srcChangeItemType = DynamicObjectUtils.getString(dataEntity, "srcchangeitemtype");
		for (DynamicObject entryEntity : entryEntities) {
			String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
			// Rows with saleoption "0" are skipped here and in getSaleOrderOrderStatus. They
			// neither receive a status nor count toward the header status.
			if (StringUtils.equals(saleOption, "0")) {
				continue;
			}

			DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
			if (CollectionUtils.isEmpty(deliveryEntities)) {
				continue;
			}

			// isbook decides whether lastbillid names an order bill or a retail bill, and it also
			// changes how a null status is derived.
			boolean isBook = entryEntity.getBoolean("isbook");
			if (isBook) {
				orderBillId = entryEntity.getLong("lastbillid");
			} else {
				retailBillId = entryEntity.getLong("lastbillid");
			}
			// Read once per item and used only when a non-book row has no target status. It is
			// compared with zero there, so it must not be null in that case.
			BigDecimal noReFinalAmount = entryEntity.getBigDecimal("norecefinalamount");
			for (DynamicObject deliveryEntry : deliveryEntities) {
				long deliveryPkId = DynamicObjectUtils.getPkValue(deliveryEntry);
				long toDeliveryStatusId = 0;
				DynamicObject toDeliveryStatus = null;
				// A row that is absent from a supplied map is left untouched and is not added to
				// either map, so nothing about it is sent downstream.
				if (deliveryIdWbStatusMap != null) {
					if (!deliveryIdWbStatusMap.containsKey(deliveryPkId)) {
						continue;
					} else {
						toDeliveryStatus = deliveryIdWbStatusMap.get(deliveryPkId);
					}
				} else {
					toDeliveryStatus = allDeliveryStatus;
				}

				// Change item type "3" on this bill or on its source overrides whatever was
				// requested: the row keeps its current status. The row is still saved again and
				// sent on to the linked bills.
				if (StringUtils.equals(changeItemType, "3") || StringUtils.equals(srcChangeItemType, "3")) {
					toDeliveryStatus = DynamicObjectUtils.getDynamicObject(deliveryEntry, "deliverystatus");
				}

				// Derivation when no status is given: a book row always gets status
				// 1112809419290298368. A non-book row with a positive norecefinalamount gets that
				// status only when the balance policy parameter is on and the matched policy has
				// deliveryctrl "A". Any row still without an id falls to the source and pickup
				// rules. Example: a non-book row with norecefinalamount 0 skips the policy lookup
				// and goes straight to those rules.
				if (toDeliveryStatus == null) {
					if (!isBook && (noReFinalAmount.compareTo(BigDecimal.ZERO) > 0)) {
						long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
						long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
						// The parameter is read for the business org and branch of the bill, so
						// branches can differ.
						boolean checkIsEnable = CommonUtil.formatObjectToBoolean(
								SystemParamUtil.getSystemParamValue(bizOrgId, branchId, "isenablebalancepolicy"));
						if (checkIsEnable) {
							long goodsId = DynamicObjectUtils.getPkValue(entryEntity, "goodsid");
							long goodsBrandId = DynamicObjectUtils.getPkValue(entryEntity, "brand");
							// The goods' class list, together with the branch, goods and brand, is
							// what matchBalancePolicy matches against.
							List<Object> goodsClassIds = ItemClassUtil.queryClassList(goodsId);
							DynamicObject balancePolicy = SaleOrderBalancePolicyHelper.matchBalancePolicy(branchId,
									goodsId, goodsBrandId, goodsClassIds);
							if (balancePolicy != null) {
								String deliveryCtrl = balancePolicy.getString("entity.deliveryctrl");
								if (StringUtils.equals(deliveryCtrl, "A")) {
									toDeliveryStatusId = 1112809419290298368L;
								}
							}
						}
					} else if (isBook) {
						toDeliveryStatusId = 1112809419290298368L;
					}
					// The order-source test runs first. A self-pickup row from source "D" or "E"
					// therefore gets SALE_WAIT_DELIVERY even when its delivery mode is one of the
					// two listed ids. Only other self-pickup rows with those modes get
					// 1026079657449208832, and every remaining row gets SALE_WAIT_DELIVERY.
					if (toDeliveryStatusId == 0) {
						String orderSource = dataEntity.getString("ordersource");
						boolean isSelfPickup = deliveryEntry.getBoolean("isselfpickup");
						long deliverModeId = DynamicObjectUtils.getPkValue(deliveryEntry, "deliverymode");
						if ((StringUtils.equals(orderSource, "D") || StringUtils.equals(orderSource, "E"))
								&& isSelfPickup) {
							toDeliveryStatusId = DeliveryStatus.SALE_WAIT_DELIVERY;
						} else if ((deliverModeId == 926601071999218688L || deliverModeId == 926601157210585088L)
								&& isSelfPickup) {
							toDeliveryStatusId = 1026079657449208832L;
						} else {
							toDeliveryStatusId = DeliveryStatus.SALE_WAIT_DELIVERY;
						}
					}
				} else {
					// A given status object is used as it is, and its id drives the checks below.
					toDeliveryStatusId = DynamicObjectUtils.getPkValue(toDeliveryStatus);
				}

				DynamicObject newDeliveryStatus = toDeliveryStatus;
				// A status object is loaded only when the id was derived here. When the caller
				// supplied the object, its id already matches and no load happens.
				if (toDeliveryStatusId > 0
						&& (toDeliveryStatus == null || DynamicObjectUtils.getPkValue(toDeliveryStatus) != toDeliveryStatusId)) {
					newDeliveryStatus = BusinessDataServiceHelper.loadSingle(toDeliveryStatusId,
							"ococic_deliverstatus");
				}
				deliveryEntry.set("deliverystatus", newDeliveryStatus);

				// Reaching status 1026079657449208832 signs the row as "D" with the current time
				// as receive date, but only on an ocpos_saleorder. Other bill types that call this
				// method keep their sign fields.
				if (toDeliveryStatusId == 1026079657449208832L
						&& dataEntity.getDataEntityType().getName().equalsIgnoreCase("ocpos_saleorder")) {
					deliveryEntry.set("signstatus", "D");
					deliveryEntry.set("receivedate", TimeServiceHelper.now());
				}

				// Both maps get an entry even when the status did not change, so the linked bills
				// are compared against this bill and brought into line with it.
				deliveryIdStatusMap.put(deliveryPkId, newDeliveryStatus);
				// Rows with no source row give key 0, which matches no real delivery row of a
				// source order.
				long srcDeliveryId = deliveryEntry.getLong("srcdeliveryentryid");
				srcDeliveryIdStatusMap.put(srcDeliveryId, newDeliveryStatus);
			}
		}
		// The header status must be derived after all rows are set, since getSaleOrderOrderStatus
		// reads the rows' current statuses.
		String orderStatus = getSaleOrderOrderStatus(dataEntity);
		dataEntity.set("orderstatus", orderStatus);
		// Runs before the save because, for order-convert-sale bills, it moves amounts between
		// this bill's item fields, and those changes must go out with the same update.
		updateSaleCvtDeliveryStatus(dataEntity, srcDeliveryIdStatusMap);
		SaveServiceHelper.update(dataEntity);
		// The order bill, retail bill and delivery orders are updated only after this bill is
		// saved, and each is saved separately.
		updateOrderBillDeliveryStatus(orderBillId, deliveryIdStatusMap);
		// Filled by the retail-bill pass with two things. One is the distinct delivery order ids
		// of the matched retail rows. The other is a map from retail delivery row to status, which
		// the delivery-order pass matches on srcbillentryid.
		List<Long> deliveryBillIds = new ArrayList<>();
		Map<Long, DynamicObject> orderBillDeliveryStatusIdMap = new HashMap<Long, DynamicObject>();
		updateRetailBillDeliveryStatus(retailBillId, deliveryIdStatusMap, orderStatus, deliveryBillIds,
				orderBillDeliveryStatusIdMap);
		updateDeliveryOrderDeliveryStatus(deliveryBillIds, orderBillDeliveryStatusIdMap);
	}

	/**
	 * Returns the bill's current orderstatus unchanged when it has no items or when no listed
	 * status applies. The wait statuses are checked first: if SALE_WAIT_DELIVERY or
	 * 1112809419290298368 appears, the result is "A" when it is the only distinct id and "C"
	 * otherwise. Example: ids {SALE_WAIT_DELIVERY, 1026079657449208832} give "C", and the later
	 * checks are never reached.
	 */
	public static String getSaleOrderOrderStatus(DynamicObject dataEntity) {
		String orderStatus = DynamicObjectUtils.getString(dataEntity, "orderstatus");
		DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,
				"goodsentryentity");
		if (CollectionUtils.isEmpty(entryEntities)) {
			return orderStatus;
		}

		Set<Long> deliveryStatusIdSet = new HashSet<>();
		for (DynamicObject entryEntity : entryEntities) {
			String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
			if (StringUtils.equals(saleOption, "0")) {
				continue;
			}

			DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
			if (CollectionUtils.isEmpty(deliveryEntities)) {
				continue;
			}

			for (DynamicObject deliveryEntry : deliveryEntities) {
				// Rows from every non-"0" item contribute their status id. Duplicates collapse in
				// the set, so only the distinct ids matter below.
				DynamicObject deliveryStatus = deliveryEntry.getDynamicObject("deliverystatus");
				long deliveryStatusId = DynamicObjectUtils.getPkValue(deliveryStatus);
				deliveryStatusIdSet.add(deliveryStatusId);
			}
		}
		// derive the header order status from the set of delivery statuses of the sale rows
		if (deliveryStatusIdSet.contains(DeliveryStatus.SALE_WAIT_DELIVERY)
				|| deliveryStatusIdSet.contains(1112809419290298368L)) {
			if (deliveryStatusIdSet.size() > 1) {
				// Mixed with any other id, including the other wait status, the header is "C";
				// alone it is "A".
				orderStatus = "C";
			} else {
				orderStatus = "A";
			}
		} else if (deliveryStatusIdSet.contains(1026078976696892416L) || deliveryStatusIdSet.contains(1026079259451832320L)) {
			// With no wait status present, either of these ids yields "B", whatever else is
			// present.
			orderStatus = "B";
		} else if (deliveryStatusIdSet.contains(1026080474264747008L)
				|| deliveryStatusIdSet.contains(1052882173696474112L)) {
			// Checked only after the "B" ids, so a bill that holds both kinds gets "B".
			orderStatus = "E";
		} else if (deliveryStatusIdSet.contains(1026079657449208832L)
				|| deliveryStatusIdSet.contains(1026080809389766656L)) {
			// These ids give "D" only when they are the sole distinct id; with any other id
			// alongside, the header is "B".
			if (deliveryStatusIdSet.size() > 1) {
				orderStatus = "B";
			} else {
				orderStatus = "D";
			}
		} else {
			// Otherwise only 1078251594119816192 changes the header, to "D". Any other set,
			// including an empty one, leaves the current status.
			if (deliveryStatusIdSet.contains(1078251594119816192L)) {
				orderStatus = "D";
			}
		}
		return orderStatus;
	}

	/**
	 * Sets toDeliveryStatus on every delivery row whose id is in saleChangeDeliveryIds, for items
	 * of any saleoption. The header status is recomputed in memory every time, but the bill is
	 * saved only when at least one row was set. A null toDeliveryStatus therefore sets nothing and
	 * saves nothing. saleChangeDeliveryIds must be non-null whenever an item has delivery rows.
	 */
	public static void updateSaleChangeDeliveryStatus(DynamicObject dataEntity, List<Long> saleChangeDeliveryIds,
			DynamicObject toDeliveryStatus) {
		DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,
				"goodsentryentity");
		if (CollectionUtils.isEmpty(entryEntities)) {
			return;
		}

		boolean isUpdate = false;
		for (DynamicObject entryEntity : entryEntities) {
			DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
			if (CollectionUtils.isEmpty(deliveryEntities)) {
				continue;
			}

			for (DynamicObject deliveryEntry : deliveryEntities) {
				long deliveryPkId = DynamicObjectUtils.getPkValue(deliveryEntry);
				if (saleChangeDeliveryIds.contains(deliveryPkId) && toDeliveryStatus != null) {
					deliveryEntry.set("deliverystatus", toDeliveryStatus);
					isUpdate = true;
				}
			}
		}
		String orderStatus = getSaleOrderOrderStatus(dataEntity);
		dataEntity.set("orderstatus", orderStatus);
		if (isUpdate) {
			SaveServiceHelper.update(dataEntity);
		}
	}

	// marks a source delivery row as wholly or partly resold, depending on the converted quantity
	private static void reSell(Map<Long, DynamicObject> deliveryIdStatusMap, DynamicObject partResell,
			DynamicObject wholeResell, DynamicObject deliveryEntry) {
		// Rows with no converted quantity (deliverytosalesqty zero or less) keep whatever the map
		// already holds for them. Otherwise, a row whose whole sold quantity was converted gets
		// wholeResell and any other row gets partResell, replacing any earlier entry. Example:
		// deliversaleqty 5 with deliverytosalesqty 5 gives wholeResell; with deliverytosalesqty 3
		// it gives partResell.
		long deliveryPkId = DynamicObjectUtils.getPkValue(deliveryEntry);
		BigDecimal deliverSaleQty = deliveryEntry.getBigDecimal("deliversaleqty");
		BigDecimal deliveryToSaleQty = deliveryEntry.getBigDecimal("deliverytosalesqty");
		if (deliveryToSaleQty.compareTo(BigDecimal.ZERO) > 0) {
			if (deliverSaleQty.compareTo(deliveryToSaleQty) == 0) {
				deliveryIdStatusMap.put(deliveryPkId, wholeResell);
			} else {
				deliveryIdStatusMap.put(deliveryPkId, partResell);
			}
		}
	}

	/**
	 * Acts only on bills whose biz type is ORDERCONVERTSALE and that have a positive sourcebillid.
	 * It moves each item's noreceexpectfinalamount into receexpectfinalamount on this bill, which
	 * the caller saves. It marks resold rows of the source order through reSell, then runs
	 * updateSaleOrderAndOtherDeliveryStatus on the source order with the map as its row filter.
	 * That nested call reaches this method again for the source order, which returns at once
	 * unless that order is itself an order-convert-sale bill with a source.
	 */
	public static void updateSaleCvtDeliveryStatus(DynamicObject dataEntity,
			Map<Long, DynamicObject> srcDeliveryIdStatusMap) {
		String bizType = dataEntity.getString("biztype");
		long sourceBillid = dataEntity.getLong("sourcebillid");
		if (sourceBillid <= 0 || !StringUtils.equalsIgnoreCase(bizType, BizTypeEnum.ORDERCONVERTSALE.getValue())) {
			return;
		}
		DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillid, "ocpos_saleorder");
		DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,
				"goodsentryentity");
		// Both resell statuses are loaded once per call by fixed id and shared across all source
		// rows.
		DynamicObject partResell = BusinessDataServiceHelper.loadSingle(1255632844445726720L, "ococic_deliverstatus");
		DynamicObject wholeResell = BusinessDataServiceHelper.loadSingle(1255632633941997568L, "ococic_deliverstatus");
		for (DynamicObject entryEntity : entryEntities) {
			// Example: noreceexpectfinalamount 30 and receexpectfinalamount 70 become 0 and 100.
			BigDecimal noreceexpectfinalamount = entryEntity.getBigDecimal("noreceexpectfinalamount");
			BigDecimal receexpectfinalamount = entryEntity.getBigDecimal("receexpectfinalamount");
			entryEntity.set("noreceexpectfinalamount", BigDecimal.ZERO);
			entryEntity.set("receexpectfinalamount", receexpectfinalamount.add(noreceexpectfinalamount));
		}
		DynamicObjectCollection sourceEntry = DynamicObjectUtils.getDynamicObjectCollection(sourceBill,
				"goodsentryentity");
		// Every delivery row of the source order goes through reSell, including rows this bill was
		// not converted from. Any source row with a converted quantity can therefore gain a map
		// entry.
		for (DynamicObject entry : sourceEntry) {
			DynamicObjectCollection deliveryEntities = entry.getDynamicObjectCollection("salesorderdelivery");
			if (CollectionUtils.isEmpty(deliveryEntities)) {
				continue;
			}
			for (DynamicObject deliveryEntity : deliveryEntities) {
				reSell(srcDeliveryIdStatusMap, partResell, wholeResell, deliveryEntity);
			}
		}
		// An empty map means nothing on the source order is touched or saved.
		if (!CollectionUtils.isEmpty(srcDeliveryIdStatusMap)) {
			updateSaleOrderAndOtherDeliveryStatus(sourceBill, srcDeliveryIdStatusMap, null);
		}
	}

	/**
	 * Loads the order bill in full and sets a deposit delivery row's status when the map has its
	 * srcdeliveryentryid and the row's current status id differs. The bill is saved only when some
	 * row changed. A non-positive id returns at once, and the Long argument must not be null,
	 * since it is unboxed in the comparison.
	 */
	public static void updateOrderBillDeliveryStatus(Long orderBillId, Map<Long, DynamicObject> deliveryStatusIdMap) {
		if (orderBillId <= 0) {
			return;
		}
		boolean isUpdate = false;
		DynamicObject orderBill = BusinessDataServiceHelper.loadSingle(orderBillId, "ocococ_orderbill");
		DynamicObjectCollection orderItemEntrys = orderBill.getDynamicObjectCollection("entryentity");
		if (!CollectionUtils.isEmpty(orderItemEntrys)) {
			for (DynamicObject orderItemEntry : orderItemEntrys) {
				DynamicObjectCollection depositDeliverys = orderItemEntry.getDynamicObjectCollection("depositdelivery");
				if (CollectionUtils.isEmpty(depositDeliverys)) {
					continue;
				}

				for (DynamicObject depositDelivery : depositDeliverys) {
					long srcDeliveryEntryId = depositDelivery.getLong("srcdeliveryentryid");
					// The map is keyed by the sale order's delivery-row id, which is the value
					// srcdeliveryentryid holds on the deposit row.
					DynamicObject toDeliveryStatus = deliveryStatusIdMap.get(srcDeliveryEntryId);
					if (toDeliveryStatus != null) {
						DynamicObject deliveryStatus = depositDelivery.getDynamicObject("deliverystatus");
						if (deliveryStatus == null
								|| DynamicObjectUtils.getPkValue(deliveryStatus) != DynamicObjectUtils
										.getPkValue(toDeliveryStatus)) {
							depositDelivery.set("deliverystatus", toDeliveryStatus);
							isUpdate = true;
						}
					}
				}
			}
			if (isUpdate) {
				SaveServiceHelper.update(orderBill);
			}
		}
	}

	/**
	 * Matches retail delivery rows to the map by srcdeliveryentryid. For each matched row it
	 * records the row's lastbillid once in deliveryBillIds. It also puts the retail row's own id
	 * and the status into orderBillDeliveryStatusIdMap, even when the status is unchanged. Rows
	 * whose status id differs are set, and status 1026079657449208832 also signs them "D". The
	 * header takes orderStatus when it differs, and the bill is saved only if something changed.
	 */
	public static void updateRetailBillDeliveryStatus(Long retailBillId, Map<Long, DynamicObject> deliveryStatusIdMap,
			String orderStatus, List<Long> deliveryBillIds, Map<Long, DynamicObject> orderBillDeliveryStatusIdMap) {
		if (retailBillId <= 0) {
			return;
		}
		boolean isUpdate = false;
		DynamicObject retailBill = BusinessDataServiceHelper.loadSingle(retailBillId, "ocococ_retailbill");
		DynamicObjectCollection rtItemEntities = retailBill.getDynamicObjectCollection("entryentity");
		if (!CollectionUtils.isEmpty(rtItemEntities)) {
			for (DynamicObject rtItemEntry : rtItemEntities) {
				DynamicObjectCollection rtDeliveryEntities = rtItemEntry.getDynamicObjectCollection("ribilldelivery");
				if (CollectionUtils.isEmpty(rtDeliveryEntities)) {
					continue;
				}

				for (DynamicObject deliveryEntry : rtDeliveryEntities) {
					long srcDeliveryEntryId = deliveryEntry.getLong("srcdeliveryentryid");
					DynamicObject toDeliveryStatus = deliveryStatusIdMap.get(srcDeliveryEntryId);
					if (toDeliveryStatus != null) {
						long deliveryBillId = deliveryEntry.getLong("lastbillid");
						// A lastbillid of zero means there is no delivery order, so it is not
						// collected. The contains check keeps the list free of duplicates for the
						// later batch load.
						if (deliveryBillId > 0 && !deliveryBillIds.contains(deliveryBillId)) {
							deliveryBillIds.add(deliveryBillId);
						}
						orderBillDeliveryStatusIdMap.put(DynamicObjectUtils.getPkValue(deliveryEntry),
								toDeliveryStatus);
						DynamicObject deliveryStatus = deliveryEntry.getDynamicObject("deliverystatus");
						if (deliveryStatus == null
								|| DynamicObjectUtils.getPkValue(deliveryStatus) != DynamicObjectUtils
										.getPkValue(toDeliveryStatus)) {
							deliveryEntry.set("deliverystatus", toDeliveryStatus);
							if (DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026079657449208832L) {
								deliveryEntry.set("signstatus", "D");
							}
							isUpdate = true;
						}
					}
				}
			}
			// The order status is copied whenever the retail bill has item rows, even if no
			// delivery row matched.
			String retailOrderStatus = retailBill.getString("orderstatus");
			if (!StringUtils.equals(retailOrderStatus, orderStatus)) {
				retailBill.set("orderstatus", orderStatus);
				isUpdate = true;
			}
			if (isUpdate) {
				SaveServiceHelper.update(retailBill);
			}
		}
	}

	/**
	 * Loads all listed delivery orders in one batch and saves the changed ones in one batch. A row
	 * whose srcbillentryid is in the map takes the mapped status if its own status differs;
	 * unmatched rows keep theirs. The distinct ids of both kinds of row are collected to choose
	 * the header status of the orders that changed.
	 */
	public static void updateDeliveryOrderDeliveryStatus(List<Long> deliveryBillIds,
			Map<Long, DynamicObject> deliveryStatusIdMap) {
		if (CollectionUtils.isEmpty(deliveryBillIds)) {
			return;
		}
		DynamicObjectCollection updateDeliveryOrders = new DynamicObjectCollection();
		DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load(deliveryBillIds.toArray(),
				MetadataServiceHelper.getDataEntityType("ocococ_deliveryorder"));
		for (DynamicObject deliveryOrder : deliveryOrders) {
			boolean isUpdate = false;
			// Per order, holds the id of the last matched row's status. It becomes the header
			// status when all rows share a single id.
			long toDeliveryStatusId = 0L;
			DynamicObject toDeliveryAllStatus = null;
			Set<Long> deliveryStatusIdSet = new HashSet<>(16);
			DynamicObjectCollection deliveryOrderEntrys = deliveryOrder.getDynamicObjectCollection("entryentity");
			if (!CollectionUtils.isEmpty(deliveryOrderEntrys)) {
				for (DynamicObject deliveryOrderEntry : deliveryOrderEntrys) {
					DynamicObject deliveryStatus = deliveryOrderEntry.getDynamicObject("deliverystatus");
					long deliveryStatusId = DynamicObjectUtils.getPkValue(deliveryStatus);
					long srcbillentryid = deliveryOrderEntry.getLong("srcbillentryid");
					DynamicObject toDeliveryStatus = deliveryStatusIdMap.get(srcbillentryid);
					if (toDeliveryStatus != null) {
						toDeliveryAllStatus = toDeliveryStatus;
						toDeliveryStatusId = DynamicObjectUtils.getPkValue(toDeliveryStatus);
						deliveryStatusIdSet.add(toDeliveryStatusId);
					} else {
						// Unmatched rows still count toward the header choice with their current
						// status.
						deliveryStatusIdSet.add(deliveryStatusId);
						continue;
					}
					if (deliveryStatus == null || deliveryStatusId != toDeliveryStatusId) {
						deliveryOrderEntry.set("deliverystatus", toDeliveryStatus);
						if (toDeliveryStatusId == 1026079657449208832L) {
							deliveryOrderEntry.set("signstatus", "D");
							deliveryOrderEntry.set("receivedate", TimeServiceHelper.now());
						}
						isUpdate = true;
					}
				}
			}
			if (isUpdate) {
				DynamicObject deliveryAllstatus = deliveryOrder.getDynamicObject("deliveryallstatus");
				// With more than one distinct id, the header is chosen by priority.
				// SALE_WAIT_DELIVERY present gives 1050030195890734080; otherwise
				// 1078251594119816192 wins, then 1112809419290298368. If none of these is present,
				// the last matched row's id stays. Example: a matched row now at
				// 1026079657449208832 beside an unmatched SALE_WAIT_DELIVERY row gives header
				// 1050030195890734080.
				if (deliveryStatusIdSet.size() > 1) {
					if (deliveryStatusIdSet.contains(DeliveryStatus.SALE_WAIT_DELIVERY)) {
						toDeliveryStatusId = 1050030195890734080L;
					} else if (deliveryStatusIdSet.contains(1078251594119816192L)) {
						toDeliveryStatusId = 1078251594119816192L;
					} else if (deliveryStatusIdSet.contains(1112809419290298368L)) {
						toDeliveryStatusId = 1112809419290298368L;
					}
				}
				if (toDeliveryStatusId > 0 && (deliveryAllstatus == null
						|| DynamicObjectUtils.getPkValue(deliveryAllstatus) != toDeliveryStatusId)) {
					// The last matched status object is reused when its id is the chosen one;
					// otherwise the chosen status is loaded by id.
					if (DynamicObjectUtils.getPkValue(toDeliveryAllStatus) != toDeliveryStatusId) {
						toDeliveryAllStatus = BusinessDataServiceHelper.loadSingle(toDeliveryStatusId,
								"ococic_deliverstatus");
					}
					deliveryOrder.set("deliveryallstatus", toDeliveryAllStatus);
					// Only the header's sign-all status is set here; receive dates were set on the
					// rows above.
					if (toDeliveryStatusId == 1026079657449208832L) {
						deliveryOrder.set("signallstatus", "D");
					}
				}
				updateDeliveryOrders.add(deliveryOrder);
			}
		}
		if (!CollectionUtils.isEmpty(updateDeliveryOrders)) {
			SaveServiceHelper.update(updateDeliveryOrders.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Gathers the snmainfile id of every delivery row that has a positive one, in every item
	 * regardless of saleoption. For each such row it builds a parameter object from the bill, the
	 * item's supplier and the delivery row, then hands them to the overload below. Nothing is
	 * called when no row has a serial number file.
	 */
	public static void updateSnMainFile(DynamicObject dataEntity, String snStatus) {
		DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,
				"goodsentryentity");
		if (CollectionUtils.isEmpty(entryEntities)) {
			return;
		}

		List<JSONObject> params = new ArrayList<>();
		List<Long> snMainFileIds = new ArrayList<>();
		for (DynamicObject entryEntity : entryEntities) {
			DynamicObjectCollection deliveryEntities = entryEntity.getDynamicObjectCollection("salesorderdelivery");
			if (CollectionUtils.isEmpty(deliveryEntities)) {
				continue;
			}

			long supplierId = DynamicObjectUtils.getPkValue(entryEntity, "supplier");
			for (DynamicObject deliveryEntity : deliveryEntities) {
				long snMainFileId = DynamicObjectUtils.getPkValue(deliveryEntity, "snmainfile");
				if (snMainFileId > 0) {
					snMainFileIds.add(snMainFileId);
					JSONObject param = SnServiceHelper.buildParam(dataEntity, supplierId, deliveryEntity);
					params.add(param);
				}
			}
		}
		if (!CollectionUtils.isEmpty(snMainFileIds)) {
			updateSnMainFile(snMainFileIds, params, snStatus);
		}
	}

	/**
	 * Runs the serial number status update in a new transaction of its own, separate from any
	 * transaction of the caller. If the update throws, that transaction is marked for rollback and
	 * the exception is rethrown, so the caller sees the failure.
	 */
	public static void updateSnMainFile(List<Long> snMainFileIds, List<JSONObject> params, String snStatus) {
		if (StringUtils.equals(snStatus, "A")) {
			LOG.info("\u9000\u8d27\u66f4\u65b0\u5e8f\u5217\u53f7\u72b6\u6001");
		}
		try (TXHandle handle = TX.requiresNew()) {
			try {
				SnServiceHelper.updateSnStatus(snMainFileIds, snStatus);
			} catch (Exception e) {
				handle.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Adds each item's amount into recfinalamount of the matching row on its source bill, found by
	 * srclastbillid and srclastentryid. The amount field is linereceivableamount, or
	 * noreceexpectfinalamount for bill type CVTSALE. CVTSALE also sends non-book items to the
	 * order bill instead of the retail bill, and book items always go to the order bill. Example:
	 * recfinalamount 50 plus an amount of 20 gives 70. An empty item list throws a business
	 * exception with a fixed message.
	 */
	public static void updateSrcBillPushOrderFinal(DynamicObject saleOrder) {
		String srcLastEntityId = "ocococ_retailbill";
		String backWriteAmountField = "linereceivableamount";
		long billTypeId = DynamicObjectUtils.getPkValue(saleOrder, "basebilltype");
		if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
			srcLastEntityId = "ocococ_orderbill";
			backWriteAmountField = "noreceexpectfinalamount";
		}
		DynamicObjectCollection goodsentryentity = saleOrder.getDynamicObjectCollection("goodsentryentity");
		if (goodsentryentity == null || goodsentryentity.size() == 0) {
			throw new KDBizException("\u5546\u54c1\u660e\u7ec6\u4e0d\u80fd\u4e3a\u7a7a\uff01");
		}

		for (DynamicObject goodsentry : goodsentryentity) {
			BigDecimal linereceivableamount = goodsentry.getBigDecimal(backWriteAmountField);
			long ocococId = goodsentry.getLong("srclastbillid");
			long ocococEntryId = goodsentry.getLong("srclastentryid");
			// Items that were not pushed from a source row are skipped.
			if (ocococId == 0 || ocococEntryId == 0)
				continue;
			boolean isBook = goodsentry.getBoolean("isbook");
			String selectFields = "entryentity.recfinalamount";
			// Only recfinalamount of the source rows is loaded. The source bill is saved once per
			// item, even when no row matched.
			DynamicObject ocococBill = BusinessDataServiceHelper.loadSingle(ocococId, isBook ? "ocococ_orderbill" : srcLastEntityId, selectFields);

			if (ocococBill == null)
				continue;
			DynamicObjectCollection ocococGoodsEntity = ocococBill.getDynamicObjectCollection("entryentity");
			if (ocococGoodsEntity != null && ocococGoodsEntity.size() > 0) {
				// Source rows are found by comparing their primary key, read as a Long, with
				// srclastentryid.
				DynamicObject ocGoodsentry = ocococGoodsEntity.stream()
						.filter(a -> ((Long) a.getPkValue()).longValue() == ocococEntryId).findFirst()
						.orElse(null);
				if (ocGoodsentry != null) {
					BigDecimal finalAmount = ocGoodsentry.getBigDecimal("recfinalamount");
					ocGoodsentry.set("recfinalamount", finalAmount.add(linereceivableamount));
				}
			}
			SaveServiceHelper.update(ocococBill);
		}
	}

	/**
	 * For each item with a non-zero linereceivableamount, adds its absolute value to the source
	 * row's refund total. That total is refundfinalamount on the retail bill, or
	 * refundexpectfinalamount on the order bill for book items. Example: a line of -40 on a row
	 * with refundfinalamount 10 gives 50. Items without a source bill or source row are skipped,
	 * and an empty item list throws a business exception with a fixed message.
	 */
	public static void updateSrcBillPushOrderRefundFinal(DynamicObject saleReturn) {
		DynamicObjectCollection goodsentryentity = saleReturn.getDynamicObjectCollection("goodsentryentity");
		if (goodsentryentity == null || goodsentryentity.size() == 0) {
			throw new KDBizException("\u5546\u54c1\u660e\u7ec6\u4e0d\u80fd\u4e3a\u7a7a\uff01");
		}
		for (DynamicObject goodsentry : goodsentryentity) {
			// Declared inside the loop, so a book item's choice of bill and field does not carry
			// over to the next item.
			String srcLastEntityId = "ocococ_retailbill";
			String srcLastRefundField = "refundfinalamount";
			BigDecimal linereceivableamount = goodsentry.getBigDecimal("linereceivableamount");
			if (linereceivableamount.compareTo(BigDecimal.ZERO) == 0)
				continue;
			long ocococId = goodsentry.getLong("srclastbillid");
			long ocococEntryId = goodsentry.getLong("srclastentryid");
			if (ocococId == 0 || ocococEntryId == 0)
				continue;
			boolean isBook = goodsentry.getBoolean("isbook");
			if (isBook) {
				srcLastEntityId = "ocococ_orderbill";
				srcLastRefundField = "refundexpectfinalamount";
			}
			String selectFields = "entryentity." + srcLastRefundField;
			DynamicObject ocococBill = BusinessDataServiceHelper.loadSingle(ocococId, srcLastEntityId, selectFields);

			if (ocococBill == null)
				continue;
			DynamicObjectCollection ocococGoodsEntity = ocococBill.getDynamicObjectCollection("entryentity");
			if (ocococGoodsEntity != null && ocococGoodsEntity.size() > 0) {
				DynamicObject ocGoodsentry = ocococGoodsEntity.stream()
						.filter(a -> ((Long) a.getPkValue()).longValue() == ocococEntryId).findFirst()
						.orElse(null);
				if (ocGoodsentry != null) {
					BigDecimal refundfinalamount = ocGoodsentry.getBigDecimal(srcLastRefundField);
					ocGoodsentry.set(srcLastRefundField, refundfinalamount.add(linereceivableamount.abs()));
				}
			}
			SaveServiceHelper.update(ocococBill);
		}
	}

	public static void updateSaleOrderAndOtherOrderStatus(DynamicObject saleOrder, List<Long> deliveryIds,
			String orderStatus) {
		// Sets orderStatus on the sale order and, when one is found, on the retail bill named by
		// the last non-book item's lastbillid, saving each. A sale order with no items is neither
		// changed nor saved, and no retail bill is found for it either.
		long retailBillId = 0;
		DynamicObjectCollection itemEntrys = saleOrder.getDynamicObjectCollection("goodsentryentity");
		if (!CollectionUtils.isEmpty(itemEntrys)) {
			for (DynamicObject itemEntry : itemEntrys) {
				boolean isBook = itemEntry.getBoolean("isbook");
				if (!isBook) {
					retailBillId = itemEntry.getLong("lastbillid");
				}
			}
			saleOrder.set("orderstatus", orderStatus);
			SaveServiceHelper.update(saleOrder);
		}
		if (retailBillId > 0) {
			DynamicObject retailBill = BusinessDataServiceHelper.loadSingle(retailBillId, "ocococ_retailbill");
			retailBill.set("orderstatus", orderStatus);
			SaveServiceHelper.update(retailBill);
		}
	}

	/**
	 * An empty deliveryIds means every delivery row of the sale order. The retail bill's delivery
	 * rows of the signed rows and their delivery-order rows are signed too; a delivery order's
	 * header once all its rows are.
	 */
	public static void updateSaleOrderAndOtherSignStatus(DynamicObject saleOrder, List<Long> deliveryIds,
			String toSignStatus) {
		// Only items with delivery rows can supply retailBillId, and the last such non-book item
		// wins. Signed sale-order rows also get the current time as receive date, while retail and
		// delivery-order rows get only the sign status.
		boolean isUpdate = false;
		long retailBillId = 0;
		DynamicObjectCollection itemEntrys = saleOrder.getDynamicObjectCollection("goodsentryentity");
		if (!CollectionUtils.isEmpty(itemEntrys)) {
			for (DynamicObject itemEntry : itemEntrys) {
				DynamicObjectCollection saleOrderDeliverys = itemEntry.getDynamicObjectCollection("salesorderdelivery");
				if (CollectionUtils.isEmpty(saleOrderDeliverys)) {
					continue;
				}

				boolean isBook = itemEntry.getBoolean("isbook");
				if (!isBook) {
					retailBillId = itemEntry.getLong("lastbillid");
				}

				for (DynamicObject saleOrderDelivery : saleOrderDeliverys) {
					long deliveryPkId = DynamicObjectUtils.getPkValue(saleOrderDelivery);
					if (!CollectionUtils.isEmpty(deliveryIds) && !deliveryIds.contains(deliveryPkId)) {
						continue;
					}

					saleOrderDelivery.set("signstatus", toSignStatus);
					saleOrderDelivery.set("receivedate", TimeServiceHelper.now());
					isUpdate = true;
				}
			}
			if (isUpdate) {
				SaveServiceHelper.update(saleOrder);
			}
		}

		if (retailBillId <= 0) {
			return;
		}

		// rtDeliveryIds gathers the retail delivery rows just signed, and delivery-order rows are
		// matched to it by srcbillentryid.
		List<Long> deliveryBillIds = new ArrayList<>(0);
		List<Long> rtDeliveryIds = new ArrayList<>(0);
		isUpdate = false;
		DynamicObject retailBill = BusinessDataServiceHelper.loadSingle(retailBillId, "ocococ_retailbill");
		DynamicObjectCollection rtItemEntrys = retailBill.getDynamicObjectCollection("entryentity");
		if (!CollectionUtils.isEmpty(rtItemEntrys)) {
			for (DynamicObject rtItemEntry : rtItemEntrys) {
				DynamicObjectCollection rtDeliveryEntrys = rtItemEntry.getDynamicObjectCollection("ribilldelivery");
				if (CollectionUtils.isEmpty(rtDeliveryEntrys)) {
					continue;
				}

				// Each retail delivery row of a signed row is signed, and each lastbillid is
				// collected once for the delivery-order pass.
				for (DynamicObject deliveryEntry : rtDeliveryEntrys) {
					// Retail rows are chosen by the sale-order delivery row they came from, so the
					// same filter applies here as on the sale order.
					if (!CollectionUtils.isEmpty(deliveryIds) && !deliveryIds.contains(deliveryEntry.getLong("srcdeliveryentryid"))) {
						continue;
					}
					isUpdate = true;
					deliveryEntry.set("signstatus", toSignStatus);
					rtDeliveryIds.add(DynamicObjectUtils.getPkValue(deliveryEntry));
					long deliveryBillId = deliveryEntry.getLong("lastbillid");
					if (deliveryBillId > 0 && !deliveryBillIds.contains(deliveryBillId)) {
						deliveryBillIds.add(deliveryBillId);
					}
				}
			}
		}
		if (isUpdate) {
			SaveServiceHelper.update(retailBill);
		}

		if (CollectionUtils.isEmpty(deliveryBillIds)) {
			return;
		}

		DynamicObjectCollection updateDeliveryOrders = new DynamicObjectCollection();
		DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load(deliveryBillIds.toArray(),
				MetadataServiceHelper.getDataEntityType("ocococ_deliveryorder"));
		for (DynamicObject deliveryOrder : deliveryOrders) {
			DynamicObjectCollection deliveryOrderEntrys = deliveryOrder.getDynamicObjectCollection("entryentity");
			if (!CollectionUtils.isEmpty(deliveryOrderEntrys)) {
				for (DynamicObject deliveryOrderEntry : deliveryOrderEntrys) {
					// Delivery-order rows are picked by the retail row they came from, not by the
					// sale-order ids.
					if (rtDeliveryIds.contains(deliveryOrderEntry.getLong("srcbillentryid"))) {
						deliveryOrderEntry.set("signstatus", toSignStatus);
					}
				}
			}
			// The header is signed only when every row already carries toSignStatus. An order
			// whose row collection is empty also passes, since allMatch is true on an empty
			// stream. Every loaded order is saved, whether signed or not.
			if (deliveryOrderEntrys.stream().allMatch(x -> StringUtils.equals(x.getString("signstatus"), toSignStatus))) {
				deliveryOrder.set("signallstatus", toSignStatus);
			}
			updateDeliveryOrders.add(deliveryOrder);
		}
		if (!CollectionUtils.isEmpty(updateDeliveryOrders)) {
			SaveServiceHelper.update(updateDeliveryOrders.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Sets toDeliveryStatus on the chosen rows of a delivery order, or on all rows when
	 * deliveryIds is empty, then carries it up the chain. It reaches the retail rows those rows
	 * came from, then the sale order or sale return behind them. Next comes a sale change bill
	 * when that order's source biz type is "H", and last the bills downstream of the sale order.
	 * Status 1026079657449208832 also signs rows "D", with a receive date on delivery-order and
	 * sale-order rows.
	 */
	public static void updateDeliveryOrderAndOtherDeliveryStatus(DynamicObject deliveryOrder, List<Long> deliveryIds,
			DynamicObject toDeliveryStatus) {
		boolean isUpdate = false;
		// Cleared by any unselected row whose status is null or differs from the target. When it
		// stays true, the header status is set too.
		boolean isUpdateHeadStatus = true;
		List<Long> retailBillIds = new ArrayList<>(0);
		List<Long> retailDeliveryIds = new ArrayList<>(0);
		DynamicObjectCollection deliveryEntrys = deliveryOrder.getDynamicObjectCollection("entryentity");
		if (!CollectionUtils.isEmpty(deliveryEntrys)) {
			for (DynamicObject deliveryEntry : deliveryEntrys) {
				long deliveryPkId = CommonUtil.formatObejctToLong(deliveryEntry.getPkValue());
				if (CollectionUtils.isEmpty(deliveryIds) || deliveryIds.contains(deliveryPkId)) {
					isUpdate = true;
					deliveryEntry.set("deliverystatus", toDeliveryStatus);
					String srcbillentity = deliveryEntry.getString("srcbillentity");
					long srcbillentryid = deliveryEntry.getLong("srcbillentryid");
					// Only rows sourced from a retail bill with a positive source row feed the
					// next stage. Their source row ids and distinct source bill ids are collected.
					if (StringUtils.equals(srcbillentity, "ocococ_retailbill") && srcbillentryid > 0) {
						retailDeliveryIds.add(srcbillentryid);
						long srcbilleid = deliveryEntry.getLong("srcbilleid");
						if (!retailBillIds.contains(srcbilleid)) {
							retailBillIds.add(srcbilleid);
						}
					}
					if (DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026079657449208832L) {
						deliveryEntry.set("signstatus", "D");
						deliveryEntry.set("receivedate", TimeServiceHelper.now());
					}
				} else {
					DynamicObject deliveryStatus = deliveryEntry.getDynamicObject("deliverystatus");
					if (deliveryStatus != null
							&& DynamicObjectUtils.getPkValue(toDeliveryStatus) == DynamicObjectUtils
									.getPkValue(deliveryStatus)) {
						continue;
					} else {
						isUpdateHeadStatus = false;
					}
				}
			}
			// This also forces a save when no row was selected and every row already had the
			// target status.
			if (isUpdateHeadStatus) {
				isUpdate = true;
				deliveryOrder.set("deliveryallstatus", toDeliveryStatus);
				if (DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026079657449208832L) {
					deliveryOrder.set("signallstatus", "D");
				}
			}
		}
		if (isUpdate) {
			SaveServiceHelper.update(deliveryOrder);
		}

		if (CollectionUtils.isEmpty(retailBillIds)) {
			return;
		}

		// The entity and the field read on it are chosen from the retail bills' saleoption, where
		// "0" switches to the sale return entity and srcbillbiztype. Once switched, they stay
		// switched for the rest of the loop.
		isUpdate = false;
		long saleOrderId = 0;
		String saleOrderEntityName = "ocpos_saleorder";
		String saleChangeSrcBizTypeField = "srcbiztype";
		List<Long> saleOrderDeliveryIds = new ArrayList<>(0);
		DynamicObject[] retailBills = BusinessDataServiceHelper.load(retailBillIds.toArray(),
				MetadataServiceHelper.getDataEntityType("ocococ_retailbill"));
		for (DynamicObject retailBill : retailBills) {
			String saleOption = retailBill.getString("saleoption");
			if (StringUtils.equals(saleOption, "0")) {
				saleOrderEntityName = "ocpos_saleorder_return";
				saleChangeSrcBizTypeField = "srcbillbiztype";
			}

			DynamicObjectCollection rtItemEntrys = retailBill.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isEmpty(rtItemEntrys)) {
				continue;
			}

			for (DynamicObject rtItemEntry : rtItemEntrys) {
				DynamicObjectCollection rtDeliveryEntrys = rtItemEntry.getDynamicObjectCollection("ribilldelivery");
				if (CollectionUtils.isEmpty(rtDeliveryEntrys)) {
					continue;
				}

				for (DynamicObject deliveryEntry : rtDeliveryEntrys) {
					long deliveryEntryId = DynamicObjectUtils.getPkValue(deliveryEntry);
					// Retail rows are matched by their own id against the srcbillentryid values
					// gathered from the delivery-order rows above.
					if (retailDeliveryIds.contains(deliveryEntryId)) {
						isUpdate = true;
						deliveryEntry.set("deliverystatus", toDeliveryStatus);
						if (DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026079657449208832L) {
							deliveryEntry.set("signstatus", "D");
						}
						long srcdeliveryentryid = deliveryEntry.getLong("srcdeliveryentryid");
						saleOrderDeliveryIds.add(srcdeliveryentryid);
						// Each match overwrites this value, so the sale order loaded below is the
						// one named by the last matched retail item.
						saleOrderId = rtItemEntry.getLong("sourcebillid");
					}
				}
			}
		}
		if (isUpdate) {
			SaveServiceHelper.update(retailBills);
		}

		if (saleOrderId <= 0) {
			return;
		}

		long saleChangeId = 0;
		List<Long> saleChangeDeliveryIds = new ArrayList<>(0);
		DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId, saleOrderEntityName);
		DynamicObjectCollection itemEntrys = saleOrder.getDynamicObjectCollection("goodsentryentity");
		if (!CollectionUtils.isEmpty(itemEntrys)) {
			// Read once per bill. With source biz type "H", the matched rows also record their
			// source delivery row and the item's entrysrcbillid, which names the sale change bill
			// to update.
			String srcBizType = DynamicObjectUtils.getString(saleOrder, saleChangeSrcBizTypeField);
			for (DynamicObject itemEntry : itemEntrys) {
				DynamicObjectCollection saleOrderDeliverys = itemEntry.getDynamicObjectCollection("salesorderdelivery");
				if (CollectionUtils.isEmpty(saleOrderDeliverys)) {
					continue;
				}

				for (DynamicObject saleOrderDelivery : saleOrderDeliverys) {
					long deliveryPkId = CommonUtil.formatObejctToLong(saleOrderDelivery.getPkValue());
					if (saleOrderDeliveryIds.contains(deliveryPkId)) {
						saleOrderDelivery.set("deliverystatus", toDeliveryStatus);
						// Sign fields change only when the loaded bill is an ocpos_saleorder; a
						// sale return keeps them.
						if (DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026079657449208832L
								&& saleOrder.getDataEntityType().getName().equalsIgnoreCase("ocpos_saleorder")) {
							saleOrderDelivery.set("signstatus", "D");
							saleOrderDelivery.set("receivedate", TimeServiceHelper.now());
						}
						if (StringUtils.equalsIgnoreCase(srcBizType, "H")) {
							long srcdeliveryentryid = saleOrderDelivery.getLong("srcdeliveryentryid");
							saleChangeDeliveryIds.add(srcdeliveryentryid);
							saleChangeId = itemEntry.getLong("entrysrcbillid");
						}
					}
				}
			}
			// The header status is recomputed from all rows and the sale order is saved. When the
			// status is not empty, it is copied to every loaded retail bill, and those bills are
			// saved a second time.
			String orderStatus = getSaleOrderOrderStatus(saleOrder);
			saleOrder.set("orderstatus", orderStatus);
			SaveServiceHelper.update(saleOrder);
			if (!StringUtils.isEmpty(orderStatus)) {
				for (DynamicObject retailBill : retailBills) {
					retailBill.set("orderstatus", orderStatus);
				}
				SaveServiceHelper.update(retailBills);
			}
		}
		// Each matched "H" row overwrites saleChangeId, so only one sale change bill is updated:
		// the one named by the last matched item.
		if (saleChangeId > 0) {
			DynamicObject saleChange = BusinessDataServiceHelper.loadSingle(saleChangeId, "ocpos_salechange");
			updateSaleChangeDeliveryStatus(saleChange, saleChangeDeliveryIds, toDeliveryStatus);
		}
		// Runs after the sale order is saved, and returns at once for a sale return.
		if (saleOrderId > 0 && saleOrderDeliveryIds.size() > 0) {
			updateSaleOrderTargetBillDeliveryStatus(saleOrderEntityName, saleOrderId, saleOrderDeliveryIds,
					toDeliveryStatus);
		}
	}

	/**
	 * For an ocpos_saleorder only, finds its downstream sale change bills through the conversion
	 * tracker and handles those with change item type "3". In each, change rows matching the given
	 * sale-order delivery rows take the new status. Sale orders downstream of the same sale order
	 * whose rows came from those change rows take it too, with sign "D" for 1026079657449208832 or
	 * "B" otherwise, and so do their retail rows. Each bill is loaded with only the fields this
	 * needs.
	 */
	private static void updateSaleOrderTargetBillDeliveryStatus(String saleOrderEntityName, long saleOrderId,
			List<Long> saleOrderDeliveryIds, DynamicObject toDeliveryStatus) {
		if (!StringUtils.equals(saleOrderEntityName, "ocpos_saleorder")) {
			return;
		}
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ocpos_saleorder",
				new Long[] { saleOrderId });
		if (targetBills == null || targetBills.size() <= 0) {
			return;
		}
		HashSet<Long> targetBillIdSet = targetBills.get("ocpos_salechange");
		if (targetBillIdSet == null) {
			return;
		}
		for (long changeId : targetBillIdSet) {
			String selectProperties = "orderstatus,changeitemtype,goodsentryentity.saleoption,salesorderdelivery.srcdeliveryentryid,salesorderdelivery.deliverystatus";
			DynamicObject changeBill = BusinessDataServiceHelper.loadSingle(changeId, "ocpos_salechange",
					selectProperties);
			String changeItemType = DynamicObjectUtils.getString(changeBill, "changeitemtype");
			if (!StringUtils.equals(changeItemType, "3")) {
				continue;
			}
			boolean isUpdateChange = false;
			List<Long> changeDeliveryIds = new ArrayList<>(0);
			// Items with saleoption "0" and the other items are numbered separately, and the n-th
			// "0" item is paired with the n-th other item.
			int saleRow = 0, returnRow = 0;
			List<Integer> saleRows = new ArrayList<>(0);
			DynamicObjectCollection changeEntryEntity = changeBill.getDynamicObjectCollection("goodsentryentity");
				// Example: for items "0", "1", "0", "1" where only the second "0" item has a
				// delivery row in saleOrderDeliveryIds, ordinal 2 is recorded. Only the second "1"
				// item's matching rows are then updated. A "0" item must come before its partner,
				// since the ordinal is checked as soon as the partner is reached.
				for (DynamicObject changeEntry : changeEntryEntity) {
					String saleoption = DynamicObjectUtils.getString(changeEntry, "saleoption");
					if (StringUtils.equals(saleoption, "0")) {
						saleRow++;
						DynamicObjectCollection changeDeliveryEntity = changeEntry
								.getDynamicObjectCollection("salesorderdelivery");
						for (DynamicObject changeDelivery : changeDeliveryEntity) {
							long srcdeliveryentryid = DynamicObjectUtils.getLong(changeDelivery,
									"srcdeliveryentryid");
							if (saleOrderDeliveryIds.contains(srcdeliveryentryid)) {
								saleRows.add(saleRow);
							}
						}
						continue;
					}
					returnRow++;
					if (saleRows.contains(returnRow)) {
						DynamicObjectCollection changeDeliveryEntity = changeEntry
								.getDynamicObjectCollection("salesorderdelivery");
						for (DynamicObject changeDelivery : changeDeliveryEntity) {
							long srcdeliveryentryid = DynamicObjectUtils.getLong(changeDelivery,
									"srcdeliveryentryid");
							if (saleOrderDeliveryIds.contains(srcdeliveryentryid)) {
								// Only the partner item's delivery rows whose own source row is in
								// saleOrderDeliveryIds are set. Their ids are what the later sale
								// orders are matched against.
								isUpdateChange = true;
								changeDelivery.set("deliverystatus", toDeliveryStatus);
								long changeDeliveryId = CommonUtil
										.formatObejctToLong(changeDelivery.getPkValue());
								changeDeliveryIds.add(changeDeliveryId);
							}
						}
					}
				}
			if (isUpdateChange) {
				String orderStatus = getSaleOrderOrderStatus(changeBill);
				changeBill.set("orderstatus", orderStatus);
				SaveServiceHelper.update(changeBill);
			}
			// The downstream sale orders are those of the same sale order, looked up again for
			// each qualifying change bill.
			Map<String, HashSet<Long>> targetSaleBills = BFTrackerServiceHelper.findTargetBills("ocpos_saleorder",
					new Long[] { saleOrderId });
			if (targetSaleBills == null || targetSaleBills.size() <= 0) {
				continue;
			}
			HashSet<Long> targetSaleBillIdSet = targetSaleBills.get("ocpos_saleorder");
			if (targetSaleBillIdSet == null) {
				continue;
			}
			for (long saleId : targetSaleBillIdSet) {
				boolean isUpdateSale = false;
				long retailId = 0;
				List<Long> retailEntryIds = new ArrayList<>(0);
				String selectFields = "orderstatus,goodsentryentity.isbook,goodsentryentity.lastbillid,goodsentryentity.lastbillentryid,salesorderdelivery.srcdeliveryentryid,salesorderdelivery.deliverystatus,salesorderdelivery.signstatus,salesorderdelivery.receivedate";
				DynamicObject saleBill = BusinessDataServiceHelper.loadSingle(saleId, "ocpos_saleorder", selectFields);
				DynamicObjectCollection entryEntity = saleBill.getDynamicObjectCollection("goodsentryentity");
				// Book items are skipped, so only rows tied to a retail bill change. Statuses
				// other than 1026079657449208832 reset the sign to "B" and clear the receive date.
				for (DynamicObject entry : entryEntity) {
					boolean isBook = DynamicObjectUtils.getBoolean(entry, "isbook");
					if (isBook) {
						continue;
					}
					DynamicObjectCollection deliveryEntity = entry.getDynamicObjectCollection("salesorderdelivery");
					for (DynamicObject delivery : deliveryEntity) {
						long srcdeliveryentryid = DynamicObjectUtils.getLong(delivery, "srcdeliveryentryid");
						if (changeDeliveryIds.contains(srcdeliveryentryid)) {
							isUpdateSale = true;
							delivery.set("deliverystatus", toDeliveryStatus);
							if (DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026079657449208832L) {
								delivery.set("signstatus", "D");
								delivery.set("receivedate", TimeServiceHelper.now());
							} else {
								delivery.set("signstatus", "B");
								delivery.set("receivedate", null);
							}
							// The first matched item fixes the retail bill, and all matched items'
							// lastbillentryid values pick its rows.
							if (retailId == 0) {
								retailId = DynamicObjectUtils.getLong(entry, "lastbillid");
							}
							long retailEntryId = DynamicObjectUtils.getLong(entry, "lastbillentryid");
							if (retailEntryId > 0) {
								retailEntryIds.add(retailEntryId);
							}
						}
					}
				}
				// When the sale bill was not changed, its stored order status is still used for
				// the retail header below.
				String orderStatus = DynamicObjectUtils.getString(saleBill, "orderstatus");
				if (isUpdateSale) {
					orderStatus = getSaleOrderOrderStatus(saleBill);
					saleBill.set("orderstatus", orderStatus);
					SaveServiceHelper.update(saleBill);
				}
				if (retailId > 0) {
					boolean isUpdateRt = false;
					String retailFields = "orderstatus,entryentity,ribilldelivery.deliverystatus,ribilldelivery.signstatus";
					DynamicObject retailBill = BusinessDataServiceHelper.loadSingle(retailId, "ocococ_retailbill",
							retailFields);
					DynamicObjectCollection rtItemEntrys = retailBill.getDynamicObjectCollection("entryentity");
					// An empty retail bill skips straight to the next downstream sale order.
					if (CollectionUtils.isEmpty(rtItemEntrys)) {
						continue;
					}
					for (DynamicObject rtItemEntry : rtItemEntrys) {
						DynamicObjectCollection rtDeliveryEntrys = rtItemEntry
								.getDynamicObjectCollection("ribilldelivery");
						if (CollectionUtils.isEmpty(rtDeliveryEntrys)) {
							continue;
						}
						long rtEntryId = DynamicObjectUtils.getPkValue(rtItemEntry);
						if (retailEntryIds.contains(rtEntryId)) {
							// Every delivery row of a matched retail item is set, not only the
							// rows linked to the changed sale rows.
							for (DynamicObject deliveryEntry : rtDeliveryEntrys) {
								isUpdateRt = true;
								deliveryEntry.set("deliverystatus", toDeliveryStatus);
								if (DynamicObjectUtils.getPkValue(toDeliveryStatus) == 1026079657449208832L) {
									deliveryEntry.set("signstatus", "D");
								} else {
									deliveryEntry.set("signstatus", "B");
								}
							}
						}
					}
					if (isUpdateRt) {
						retailBill.set("orderstatus", orderStatus);
						SaveServiceHelper.update(retailBill);
					}
				}
			}
		}
	}

	/**
	 * For each delivery row whose id has a non-zero quantity in the map, adds that quantity to
	 * deliveryreturnqty. It then recomputes deliveryavareturnqty as deliversaleqty minus
	 * deliverytosalesqty plus the new return quantity. Example: sold 10, converted 2, returned 1
	 * plus 3 gives returned 4 and available 12. The bill is saved only if a row changed.
	 */
	public static void updateSaleOrderReturnQty(DynamicObject saleOrder, Map<Long, BigDecimal> deliveryQtyMap) {
		DynamicObjectCollection itemEntrys = saleOrder.getDynamicObjectCollection("goodsentryentity");
		if (!CollectionUtils.isEmpty(itemEntrys)) {
			boolean isUpdate = false;
			for (DynamicObject itemEntry : itemEntrys) {
				DynamicObjectCollection deliveryEntrys = itemEntry.getDynamicObjectCollection("salesorderdelivery");
				if (CollectionUtils.isEmpty(deliveryEntrys)) {
					continue;
				}

				for (DynamicObject deliveryEntry : deliveryEntrys) {
					long deliveryPkId = CommonUtil.formatObejctToLong(deliveryEntry.getPkValue());
					BigDecimal deliverRetureSaleQty = deliveryQtyMap.get(deliveryPkId);
					if (deliverRetureSaleQty == null || deliverRetureSaleQty.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}

					BigDecimal srcdeliversaleqty = deliveryEntry.getBigDecimal("deliversaleqty");
					BigDecimal srcdeliveryreturnqty = deliveryEntry.getBigDecimal("deliveryreturnqty");
					srcdeliveryreturnqty = srcdeliveryreturnqty.add(deliverRetureSaleQty);
					BigDecimal srcdeliverytosalesqty = deliveryEntry.getBigDecimal("deliverytosalesqty");
					BigDecimal srcdeliveryavareturnqty = srcdeliversaleqty.subtract(srcdeliverytosalesqty)
							.add(srcdeliveryreturnqty);
					deliveryEntry.set("deliveryreturnqty", srcdeliveryreturnqty);
					deliveryEntry.set("deliveryavareturnqty", srcdeliveryavareturnqty);
					isUpdate = true;
				}
			}
			if (isUpdate) {
				SaveServiceHelper.update(saleOrder);
			}
		}
	}

	/**
	 * Mirrors the return-quantity update: adds the map's quantity to deliverytosalesqty and
	 * recomputes deliveryavareturnqty with the same formula. Example: sold 10, returned 0,
	 * converted 2 plus 3 gives converted 5 and available 5. Zero or absent quantities are skipped,
	 * and the bill is saved only if a row changed.
	 */
	public static void updateSaleOrderToSaleQty(DynamicObject saleOrder, Map<Long, BigDecimal> deliveryQtyMap) {
		DynamicObjectCollection itemEntrys = saleOrder.getDynamicObjectCollection("goodsentryentity");
		if (!CollectionUtils.isEmpty(itemEntrys)) {
			boolean isUpdate = false;
			for (DynamicObject itemEntry : itemEntrys) {
				DynamicObjectCollection deliveryEntrys = itemEntry.getDynamicObjectCollection("salesorderdelivery");
				if (CollectionUtils.isEmpty(deliveryEntrys)) {
					continue;
				}

				for (DynamicObject deliveryEntry : deliveryEntrys) {
					long deliveryPkId = CommonUtil.formatObejctToLong(deliveryEntry.getPkValue());
					BigDecimal deliverToSaleQty = deliveryQtyMap.get(deliveryPkId);
					if (deliverToSaleQty == null || deliverToSaleQty.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}

					BigDecimal srcdeliversaleqty = deliveryEntry.getBigDecimal("deliversaleqty");
					BigDecimal srcdeliveryreturnqty = deliveryEntry.getBigDecimal("deliveryreturnqty");
					BigDecimal srcdeliverytosalesqty = deliveryEntry.getBigDecimal("deliverytosalesqty");
					srcdeliverytosalesqty = srcdeliverytosalesqty.add(deliverToSaleQty);
					BigDecimal srcdeliveryavareturnqty = srcdeliversaleqty.subtract(srcdeliverytosalesqty)
							.add(srcdeliveryreturnqty);
					deliveryEntry.set("deliverytosalesqty", srcdeliverytosalesqty);
					deliveryEntry.set("deliveryavareturnqty", srcdeliveryavareturnqty);
					isUpdate = true;
				}
			}
			if (isUpdate) {
				SaveServiceHelper.update(saleOrder);
			}
		}
	}

	/**
	 * Copies each settlement row of the sale order into ffinentity on two bills. One is the retail
	 * bill named by the first non-book item with a lastbillid; the other is the order bill named
	 * by the first such book item. The retail bill also takes the sale order's salestatus and
	 * orderstatus. Field names differ between the two sides, for example setllementid becomes
	 * settleid and exchangerate becomes rate, and locsettleamount repeats settleamount. Each
	 * loaded bill is saved even when there are no settlement rows.
	 */
	public static void addOrderBillFinEntry(DynamicObject saleOrder) {
		DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection("goodsentryentity");
		DynamicObjectCollection finEntity = saleOrder.getDynamicObjectCollection("finentity");
		if (CollectionUtils.isEmpty(goodsEntryEntity)) {
			return;
		}

		DynamicObject retailBill = null;
		DynamicObject orderBill = null;
		for (DynamicObject goodsEntry : goodsEntryEntity) {
			long lastBillId = goodsEntry.getLong("lastbillid");
			if (lastBillId == 0) {
				continue;
			}

			boolean isBook = goodsEntry.getBoolean("isbook");
			if (!isBook && retailBill == null) {
				retailBill = BusinessDataServiceHelper.loadSingle(lastBillId, "ocococ_retailbill");
				retailBill.set("salestatus", DynamicObjectUtils.getString(saleOrder, "salestatus"));
				retailBill.set("orderstatus", DynamicObjectUtils.getString(saleOrder, "orderstatus"));
				continue;
			}
			// Only the first book item loads the order bill; later book items are ignored.
			if (isBook && orderBill == null) {
				orderBill = BusinessDataServiceHelper.loadSingle(lastBillId, "ocococ_orderbill");
			}
		}

		if (retailBill != null) {
			DynamicObjectCollection retailFinEntry = retailBill.getDynamicObjectCollection("ffinentity");
			if (!CollectionUtils.isEmpty(finEntity)) {
				for (DynamicObject finEntry : finEntity) {
					DynamicObject retailFin = retailFinEntry.addNew();
					BigDecimal settleAmount = finEntry.getBigDecimal("settleamount");
					retailFin.set("settleid", finEntry.getDynamicObject("setllementid"));
					retailFin.set("paywaytype", finEntry.getDynamicObject("paywaytypeid"));
					retailFin.set("settlecurrid", finEntry.getDynamicObject("settlecurrid"));
					retailFin.set("rate", finEntry.getBigDecimal("exchangerate"));
					retailFin.set("settleamount", settleAmount);
					retailFin.set("integralconsum", finEntry.getBigDecimal("integralconsum"));
					retailFin.set("cardno", finEntry.getString("cardno"));
					retailFin.set("ticketinfoid", finEntry.getDynamicObject("ticketinfoid"));
					retailFin.set("tickettypeid", finEntry.getDynamicObject("tickettypeid"));
					retailFin.set("referenceno", finEntry.getString("tradereference"));
					retailFin.set("bankaccountno", finEntry.getString("bankaccountid"));
					retailFin.set("orderno", finEntry.getString("orderno"));
					retailFin.set("locsettleamount", settleAmount);
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { retailBill });
		}

		if (orderBill != null) {
			DynamicObjectCollection orderFinEntry = orderBill.getDynamicObjectCollection("ffinentity");
			if (!CollectionUtils.isEmpty(finEntity)) {
				for (DynamicObject finEntry : finEntity) {
					DynamicObject orderFin = orderFinEntry.addNew();
					BigDecimal settleAmount = finEntry.getBigDecimal("settleamount");
					orderFin.set("settleid", finEntry.getDynamicObject("setllementid"));
					orderFin.set("paywaytype", finEntry.getDynamicObject("paywaytypeid"));
					orderFin.set("settlecurrid", finEntry.getDynamicObject("settlecurrid"));
					orderFin.set("rate", finEntry.getBigDecimal("exchangerate"));
					orderFin.set("settleamount", settleAmount);
					orderFin.set("integralconsum", finEntry.getBigDecimal("integralconsum"));
					orderFin.set("cardno", finEntry.getString("cardno"));
					orderFin.set("ticketinfoid", finEntry.getDynamicObject("ticketinfoid"));
					orderFin.set("tickettypeid", finEntry.getDynamicObject("tickettypeid"));
					orderFin.set("referenceno", finEntry.getString("tradereference"));
					orderFin.set("bankaccountno", finEntry.getString("bankaccountid"));
					orderFin.set("orderno", finEntry.getString("orderno"));
					orderFin.set("locsettleamount", settleAmount);
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { orderBill });
		}
	}

	/**
	 * Finds the first settlement row of the sale order paid by credit pay and adds returnAmount to
	 * its retsettleamount. It then sets notsettleamount to settleamount minus alrsettleamount plus
	 * the new retsettleamount. Example: settled 100, already settled 60, returned 0 plus 20 gives
	 * returned 20 and not settled 60. Only that one row changes, and with no credit pay row
	 * nothing is saved.
	 */
	public static void updateSaleOrderFinCreditPay(long sourcebillId, long creditAccountId, BigDecimal returnAmount) {
		DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(sourcebillId, "ocpos_saleorder");
		DynamicObjectCollection finEntity = saleOrder.getDynamicObjectCollection("finentity");
		if (CollectionUtils.isEmpty(finEntity)) {
			return;
		}

		boolean isUpdate = false;
		for (DynamicObject finEntry : finEntity) {
			DynamicObject payWay = finEntry.getDynamicObject("setllementid");
			if (PaymentModeEnum.creditpay.getKey() != DynamicObjectUtils.getPkValue(payWay)) {
				continue;
			}

			BigDecimal settleamount = finEntry.getBigDecimal("settleamount");
			BigDecimal alrsettleamount = finEntry.getBigDecimal("alrsettleamount");
			BigDecimal retsettleamount = finEntry.getBigDecimal("retsettleamount");
			retsettleamount = retsettleamount.add(returnAmount);
			BigDecimal notsettleamount = settleamount.subtract(alrsettleamount).add(retsettleamount);
			finEntry.set("retsettleamount", retsettleamount);
			finEntry.set("notsettleamount", notsettleamount);
			isUpdate = true;
			break;
		}
		if (isUpdate) {
			SaveServiceHelper.update(saleOrder);
		}
	}

	/**
	 * Collects gift rows that came from a source row and updates the source rows' quantities by
	 * direct SQL, on submit or on unsubmit. For the CHANGE bill type, items with saleoption "1"
	 * are left out. Each parameter row holds the absolute quantity, the signed quantity and the
	 * source row id, in the order of the SQL placeholders below.
	 */
	public static void updateSrcGiftQty(DynamicObject dataEntity, long billTypeId, Boolean isSubmit) {
		DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,
				"goodsentryentity");
		if (CollectionUtils.isEmpty(entryEntities)) {
			return;
		}

		List<Object[]> params = new ArrayList<>();
		for (DynamicObject entryEntity : entryEntities) {
			if (billTypeId == BillTypeEnum.CHANGE.getId()) {
				String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
				if (StringUtils.equals(saleOption, "1")) {
					continue;
				}
			}
			boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity, "ispresent");
			if (!isPresent) {
				continue;
			}

			long srcEntryId = DynamicObjectUtils.getLong(entryEntity, "srcbillentryid");
			if (srcEntryId <= 0) {
				continue;
			}

			BigDecimal qty = DynamicObjectUtils.getBigDecimal(entryEntity, "saleqty");
			// Example: saleqty -2 gives parameters 2, -2 and the source id. On submit, fmustretqty
			// then falls by 2, and fretqty or ftosalesqty has -2 added.
			Object[] param = new Object[] { qty.abs(), qty, srcEntryId };
			params.add(param);
		}

		if (!CollectionUtils.isEmpty(params)) {
			// isSubmit is unboxed here, so it must not be null when there are rows.
			if (isSubmit) {
				updateSrcGiftEntryQtyBySubmit(billTypeId, params);
			} else {
				updateSrcGiftEntryQtyByUnSubmit(billTypeId, params);
			}
		}
	}

	/**
	 * Sets the pushed-down flag of each gift item's source row to isSubmit. The update runs as
	 * direct SQL on the "drp" route rather than through the ORM.
	 */
	public static void updateGuideSrcGiftQty(DynamicObject dataEntity, Boolean isSubmit) {
		DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,
				"goodsentryentity");
		if (CollectionUtils.isEmpty(entryEntities)) {
			return;
		}

		List<Object[]> params = new ArrayList<>();
		for (DynamicObject entryEntity : entryEntities) {
			boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity, "ispresent");
			if (!isPresent) {
				continue;
			}

			long srcEntryId = DynamicObjectUtils.getLong(entryEntity, "srcbillentryid");
			if (srcEntryId <= 0) {
				continue;
			}

			Object[] param = new Object[] { isSubmit, srcEntryId };
			params.add(param);
		}

		if (!CollectionUtils.isEmpty(params)) {
			String sql = "update t_ocpos_saleorderitem_r set fispushdown = ? where fentryid = ?";
			DB.executeBatch(DBRoute.of("drp"), sql, params);
		}
	}

	/**
	 * Builds one parameterised update and runs it as a batch on the "drp" route. fmustretqty falls
	 * by the first parameter; for CVTSALE ftosalesqty rises by the second, otherwise fretqty does;
	 * the third parameter picks the row.
	 */
	public static void updateSrcGiftEntryQtyBySubmit(long billTypeId, List<Object[]> params) {
		StringBuilder sql = new StringBuilder();
		sql.append("update t_ocpos_saleorderitem_s set fmustretqty = fmustretqty - ?, ");
		if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
			sql.append("ftosalesqty = ftosalesqty + ? ");
		} else {
			sql.append("fretqty = fretqty + ? ");
		}
		sql.append("where fentryid = ?");

		DB.executeBatch(DBRoute.of("drp"), sql.toString(), params);
	}

	/**
	 * Reverses updateSrcGiftEntryQtyBySubmit with the same parameters: fmustretqty rises by the
	 * first, and ftosalesqty or fretqty falls by the second.
	 */
	public static void updateSrcGiftEntryQtyByUnSubmit(long billTypeId, List<Object[]> params) {
		StringBuilder sql = new StringBuilder();
		sql.append("update t_ocpos_saleorderitem_s set fmustretqty = fmustretqty + ?, ");
		if (billTypeId == BillTypeEnum.CVTSALE.getId()) {
			sql.append("ftosalesqty = ftosalesqty - ? ");
		} else {
			sql.append("fretqty = fretqty - ? ");
		}
		sql.append("where fentryid = ?");

		DB.executeBatch(DBRoute.of("drp"), sql.toString(), params);
	}

	/**
	 * Turns returned gift rows into returned discount amounts on the initial sale order. The map
	 * keys are the gift rows' seq on that initial bill, and each returned quantity is saleqty
	 * times coefficientValue. Gift type "3" rows take the promotion path and the others the manual
	 * send path, and both share the amount across the paid rows and record it per seq. The initial
	 * bill is saved if either path ran, and the recorded amounts are then added to its converted
	 * sale orders.
	 */
	public static void updateSaleOrderRetSendEntry(DynamicObject dataEntity,
			Map<Integer, DynamicObject> iniSrcSeqRetGoodsEntity, BigDecimal coefficientValue, String wbFieldKey) {
		if (iniSrcSeqRetGoodsEntity == null || iniSrcSeqRetGoodsEntity.size() == 0) {
			return;
		}
		// Nothing happens without an initial bill id.
		long initialBillId = DynamicObjectUtils.getLong(dataEntity, "initialbillid");
		if (initialBillId == 0) {
			return;
		}
		int mapSize = iniSrcSeqRetGoodsEntity.size();
		Map<Integer, BigDecimal> promSrcSeqRetQtyMap = new HashMap<>(mapSize);
		Map<Integer, BigDecimal> manualSrcSeqRetQtyMap = new HashMap<>(mapSize);
		Iterator<Entry<Integer, DynamicObject>> iterator = iniSrcSeqRetGoodsEntity.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Integer, DynamicObject> seqRetGoodsEntity = iterator.next();
			int iniSrcSeq = seqRetGoodsEntity.getKey();
			DynamicObject retGoodsEntry = seqRetGoodsEntity.getValue();

			boolean ispresent = retGoodsEntry.getBoolean("ispresent");
			if (ispresent) {
				// Example: a returned gift row with saleqty 2 and coefficient 1 records 2 under
				// its initial seq.
				BigDecimal saleqty = retGoodsEntry.getBigDecimal("saleqty").multiply(coefficientValue);
				String gifttype = retGoodsEntry.getString("gifttype");
				if (StringUtils.equals(gifttype, "3")) {
					promSrcSeqRetQtyMap.put(iniSrcSeq, saleqty);
				} else {
					manualSrcSeqRetQtyMap.put(iniSrcSeq, saleqty);
				}
			}
		}

		DynamicObject initialBill = BusinessDataServiceHelper.loadSingle(initialBillId, "ocpos_saleorder");
		boolean isUpdate = false;
		Map<Integer, BigDecimal> iniSeqSyncAmount = new HashMap<>(0);
		if (promSrcSeqRetQtyMap.size() > 0) {
			updateSaleOrderRetPromSendEntry(initialBill, promSrcSeqRetQtyMap, iniSeqSyncAmount, wbFieldKey);
			isUpdate = true;
		}
		if (manualSrcSeqRetQtyMap.size() > 0) {
			updateSaleOrderRetManualSendEntry(initialBill, manualSrcSeqRetQtyMap, iniSeqSyncAmount, wbFieldKey);
			isUpdate = true;
		}

		// The save runs whenever a map was non-empty, even if nothing was shared, while the sync
		// to converted bills needs recorded amounts.
		if (isUpdate) {
			SaveServiceHelper.update(initialBill);
			if (iniSeqSyncAmount.size() > 0) {
				updateLinkDownCvtBillSendAmount(initialBillId, dataEntity, iniSeqSyncAmount, wbFieldKey);
			}
		}
	}

	/**
	 * Manual gifts point to a send row through promoteseq. Each listed gift item's returned
	 * quantity is recorded under that send-row seq, and non-gift items are indexed by seq. For
	 * each send row with a quantity, the amount is quantity times giftprice, rounded to 2 places
	 * half up, shared over the non-gift items listed in sendgoodsseq. Example: quantity 2 at
	 * giftprice 9.995 gives 19.99.
	 */
	public static void updateSaleOrderRetManualSendEntry(DynamicObject initialBill,
			Map<Integer, BigDecimal> manualSrcSeqRetQtyMap, Map<Integer, BigDecimal> iniSeqSyncAmount,
			String wbFieldKey) {
		int mapSize = manualSrcSeqRetQtyMap.size();
		Map<Integer, BigDecimal> sendSeqQtyMap = new HashMap<>(mapSize);
		Map<Integer, DynamicObject> seqGoodsEntryMap = new HashMap<>(mapSize);
		DynamicObjectCollection iniGoodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(initialBill,
				"goodsentryentity");
		for (DynamicObject goodsEntry : iniGoodsEntryEntity) {
			int seq = goodsEntry.getInt("seq");
			BigDecimal retSendQty = manualSrcSeqRetQtyMap.get(seq);
			if (retSendQty != null) {
				int promoteseq = goodsEntry.getInt("promoteseq");
				sendSeqQtyMap.put(promoteseq, retSendQty);
				continue;
			}

			boolean ispresent = goodsEntry.getBoolean("ispresent");
			if (!ispresent) {
				seqGoodsEntryMap.put(seq, goodsEntry);
			}
		}
		// Without a returned gift or a paid item there is nothing to share.
		if (sendSeqQtyMap.size() == 0 || seqGoodsEntryMap.size() == 0) {
			return;
		}
		DynamicObjectCollection iniGoodSendEntity = DynamicObjectUtils.getDynamicObjectCollection(initialBill,
				"goodsendentity");
		if (CollectionUtils.isEmpty(iniGoodSendEntity)) {
			return;
		}

		for (DynamicObject goodSendEntry : iniGoodSendEntity) {
			int sendSeq = goodSendEntry.getInt("seq");
			BigDecimal giftprice = goodSendEntry.getBigDecimal("giftprice");
			BigDecimal retSendQty = sendSeqQtyMap.get(sendSeq);
			if (retSendQty == null) {
				continue;
			}
			BigDecimal retSendAmount = retSendQty.multiply(giftprice).setScale(2, RoundingMode.HALF_UP);
			if (retSendAmount.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}

			BigDecimal balamountSum = BigDecimal.ZERO;
			List<DynamicObject> sendGoodsSeqEntryLst = new ArrayList<>(iniGoodSendEntity.size());
			String sendGoodSeq = goodSendEntry.getString("sendgoodsseq");
			// sendgoodsseq is a comma-separated list of item seqs. Seqs that name no non-gift item
			// are ignored and do not count toward the balance sum.
			String[] lstGoodsSeq = sendGoodSeq.split(",");
			for (String strGoodsSeq : lstGoodsSeq) {
				int goodsSeq = CommonUtil.formatStringToInt(strGoodsSeq);
				DynamicObject goodsEntry = seqGoodsEntryMap.get(goodsSeq);
				if (goodsEntry == null) {
					continue;
				}
				sendGoodsSeqEntryLst.add(goodsEntry);
				BigDecimal balamount = goodsEntry.getBigDecimal("balamount");
				balamountSum = balamountSum.add(balamount);
			}
			updateShareRetBalamount(sendGoodsSeqEntryLst, iniSeqSyncAmount, balamountSum, retSendAmount, wbFieldKey);
		}
	}

	/**
	 * Promotion gifts are recorded under their own seq. For each one, the non-gift items are
	 * searched for a salesorderpromote row whose promotegoodsseq equals that seq. The first match
	 * supplies promotegiftprice, and its exegoodsseq names the items that share the amount. The
	 * amount is quantity times that price, rounded to 2 places half up, and the search stops at
	 * the first item that had a match.
	 */
	public static void updateSaleOrderRetPromSendEntry(DynamicObject initialBill,
			Map<Integer, BigDecimal> promSrcSeqRetQtyMap, Map<Integer, BigDecimal> iniSeqSyncAmount, String wbFieldKey) {
		int mapSize = promSrcSeqRetQtyMap.size();
		Map<Integer, BigDecimal> sendSeqQtyMap = new HashMap<>(mapSize);
		Map<Integer, DynamicObject> seqGoodsEntryMap = new HashMap<>(mapSize);
		DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(initialBill,
				"goodsentryentity");
		for (DynamicObject goodsEntry : goodsEntryEntity) {
			int seq = goodsEntry.getInt("seq");
			BigDecimal retSendQty = promSrcSeqRetQtyMap.get(seq);
			if (retSendQty != null) {
				sendSeqQtyMap.put(seq, retSendQty);
				continue;
			}

			boolean ispresent = goodsEntry.getBoolean("ispresent");
			if (!ispresent) {
				seqGoodsEntryMap.put(seq, goodsEntry);
			}
		}
		if (sendSeqQtyMap.size() == 0 || seqGoodsEntryMap.size() == 0) {
			return;
		}

		for (Entry<Integer, BigDecimal> entry : sendSeqQtyMap.entrySet()) {
			int sendGoodsSeq = entry.getKey();
			BigDecimal retSendQty = entry.getValue();
			boolean isMatch = false;
			for (DynamicObject goodsEntry : seqGoodsEntryMap.values()) {
				DynamicObjectCollection salesOrderPromoteEntity = goodsEntry
						.getDynamicObjectCollection("salesorderpromote");
				if (!CollectionUtils.isEmpty(salesOrderPromoteEntity)) {
					BigDecimal promotegiftprice = BigDecimal.ZERO;
					BigDecimal balamountSum = BigDecimal.ZERO;
					List<DynamicObject> goodsEntryLst = new ArrayList<>(salesOrderPromoteEntity.size());
					for (DynamicObject promoteSubEntry : salesOrderPromoteEntity) {
						int promoteGoodsSeq = promoteSubEntry.getInt("promotegoodsseq");
						if (sendGoodsSeq != promoteGoodsSeq) {
							continue;
						}
						promotegiftprice = promoteSubEntry.getBigDecimal("promotegiftprice");
						String exeGoodsSeq = promoteSubEntry.getString("exegoodsseq");
						String[] lstExeGoodsSeq = exeGoodsSeq.split(",");
						for (String strExeGoodsSeq : lstExeGoodsSeq) {
							int goodsSeq = CommonUtil.formatStringToInt(strExeGoodsSeq);
							DynamicObject proGoodsEntry = seqGoodsEntryMap.get(goodsSeq);
							if (proGoodsEntry != null) {
								goodsEntryLst.add(proGoodsEntry);
								BigDecimal balamount = proGoodsEntry.getBigDecimal("balamount");
								balamountSum = balamountSum.add(balamount);
							}
						}
						isMatch = true;
						break;
					}
					// For an item whose promote rows all miss, the price stays zero, so the amount
					// is zero and the item is skipped.
					BigDecimal retSendAmount = retSendQty.multiply(promotegiftprice).setScale(2, RoundingMode.HALF_UP);
					if (retSendAmount.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}

					updateShareRetBalamount(goodsEntryLst, iniSeqSyncAmount, balamountSum, retSendAmount, wbFieldKey);
				}

				if (isMatch) {
					break;
				}
			}
		}
	}

	/**
	 * Splits retSendAmount over the rows in proportion to balamount, rounding each share to 2
	 * places half up. The last row gets whatever is left, so the shares add up exactly. Each share
	 * is added to the wbFieldKey field and to sumsharediscount, and summed per seq in
	 * iniSeqSyncAmount. A zero balance sum or an empty list shares nothing.
	 */
	public static void updateShareRetBalamount(List<DynamicObject> goodsEntryLst,
			Map<Integer, BigDecimal> iniSeqSyncAmount, BigDecimal balamountSum, BigDecimal retSendAmount,
			String wbFieldKey) {
		if (balamountSum.compareTo(BigDecimal.ZERO) == 0 || CollectionUtils.isEmpty(goodsEntryLst)) {
			return;
		}

		// share the returned amount by balance amount; the last row takes the remainder
		BigDecimal surplusAmount = retSendAmount;
		int rowSize = goodsEntryLst.size();
		for (DynamicObject goodsEntry : goodsEntryLst) {
			int seq = goodsEntry.getInt("seq");
			BigDecimal adretgiftdiscamount = goodsEntry.getBigDecimal(wbFieldKey);
			BigDecimal balamount = goodsEntry.getBigDecimal("balamount");
			BigDecimal shareRetBalamount;
			if (rowSize == 1) {
				shareRetBalamount = surplusAmount;
			} else {
				// Example: an amount of 10 over balances 1, 1 and 1 gives 3.33, 3.33 and, for the
				// last row, 3.34.
				shareRetBalamount = balamount.multiply(retSendAmount).divide(balamountSum, 2, RoundingMode.HALF_UP);
				surplusAmount = surplusAmount.subtract(shareRetBalamount);
			}
			// Several gifts can share onto the same row, so each share is added to what is already
			// recorded for its seq.
			BigDecimal seqSyncAmount = iniSeqSyncAmount.get(seq);
			if (seqSyncAmount == null) {
				seqSyncAmount = shareRetBalamount;
			} else {
				seqSyncAmount = seqSyncAmount.add(shareRetBalamount);
			}
			iniSeqSyncAmount.put(seq, seqSyncAmount);
			adretgiftdiscamount = adretgiftdiscamount.add(shareRetBalamount);
			goodsEntry.set(wbFieldKey, adretgiftdiscamount);
			BigDecimal sumsharediscount = goodsEntry.getBigDecimal("sumsharediscount");
			goodsEntry.set("sumsharediscount", sumsharediscount.add(shareRetBalamount));
			rowSize--;
		}
	}

	/**
	 * Adds the recorded per-seq amounts to the sale orders converted from the initial bill,
	 * matched by inisrcseq, or by srcseq when inisrcseq is 0. Non-gift rows get the amount scaled
	 * by saleqty over srcsaleqty. Gift rows get the full amount only for biz types B, R, Q and H,
	 * or for C when the converted bill is dataEntity itself. Only changed bills are saved, in one
	 * batch.
	 */
	public static void updateLinkDownCvtBillSendAmount(long initialBillId, DynamicObject dataEntity,
			Map<Integer, BigDecimal> iniSeqSyncAmount, String syncFieldKey) {
		if (initialBillId == 0 || iniSeqSyncAmount == null || iniSeqSyncAmount.size() == 0) {
			return;
		}
		long billId = DynamicObjectUtils.getPkValue(dataEntity);
		String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ocpos_saleorder",
				new Long[] { initialBillId });
		if (targetBills == null || targetBills.size() <= 0) {
			return;
		}
		HashSet<Long> targetBillIdSet = targetBills.get("ocpos_saleorder");
		if (targetBillIdSet == null || targetBillIdSet.size() <= 0) {
			return;
		}
		DynamicObject[] cvtBills = BusinessDataServiceHelper.load(targetBillIdSet.toArray(),
				MetadataServiceHelper.getDataEntityType("ocpos_saleorder"));
		if (cvtBills == null || cvtBills.length <= 0) {
			return;
		}
		List<DynamicObject> updateBills = new ArrayList<>(cvtBills.length);
		for (DynamicObject cvtBill : cvtBills) {
			boolean isUpdateBill = false;
			DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(cvtBill,
					"goodsentryentity");
			for (DynamicObject goodsEntry : goodsEntryEntity) {
				int iniSrcSeq = DynamicObjectUtils.getInt(goodsEntry, "inisrcseq");
				if (iniSrcSeq == 0)
					iniSrcSeq = goodsEntry.getInt("srcseq");
				BigDecimal syncAmount = iniSeqSyncAmount.get(iniSrcSeq);
				if (syncAmount == null)
					continue;
				boolean isPresent = goodsEntry.getBoolean("ispresent");
				if (!isPresent) {
					BigDecimal adretgiftdiscamount = goodsEntry.getBigDecimal(syncFieldKey);
					BigDecimal srcSaleQty = goodsEntry.getBigDecimal("srcsaleqty");
					BigDecimal saleQty = goodsEntry.getBigDecimal("saleqty");
					// Example: 6.00 recorded for the seq, with saleqty 1 and srcsaleqty 3, gives
					// 2.00. A srcsaleqty of zero makes the division throw ArithmeticException.
					BigDecimal linkCvtSyncAmount = syncAmount.multiply(saleQty).divide(srcSaleQty, 2,
							RoundingMode.HALF_UP);
					goodsEntry.set(syncFieldKey, adretgiftdiscamount.add(linkCvtSyncAmount));
					BigDecimal sumsharediscount = goodsEntry.getBigDecimal("sumsharediscount");
					goodsEntry.set("sumsharediscount", sumsharediscount.add(linkCvtSyncAmount));
					isUpdateBill = true;
					continue;
				}
				if ((StringUtils.equalsIgnoreCase(bizType, "C")
						&& billId == DynamicObjectUtils.getPkValue(cvtBill))
						|| StringUtils.equalsIgnoreCase(bizType, "B")
						|| StringUtils.equalsIgnoreCase(bizType, "R")
						|| StringUtils.equalsIgnoreCase(bizType, "Q")
						|| StringUtils.equalsIgnoreCase(bizType, "H")) {
					BigDecimal adretgiftdiscamount = goodsEntry.getBigDecimal(syncFieldKey);
					goodsEntry.set(syncFieldKey, adretgiftdiscamount.add(syncAmount));
					BigDecimal sumsharediscount = goodsEntry.getBigDecimal("sumsharediscount");
					goodsEntry.set("sumsharediscount", sumsharediscount.add(syncAmount));
					isUpdateBill = true;
				}
			}
			if (isUpdateBill) {
				updateBills.add(cvtBill);
			}
		}

		if (updateBills.size() > 0) {
			SaveServiceHelper.update(updateBills.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Writes values keyed by seq back to the initial source bill in memory; the caller saves. With
	 * isSubEntry false, rows of entryKey are matched by seq: cover mode sets the value, and add
	 * mode adds it and recomputes sumsharediscount. With isSubEntry true, the map values are rows
	 * carrying promotionactid, promotegoodsid, pointtype and coupontype. Those rows are matched
	 * into the entryKey sub-rows of every goods item.
	 */
	public static void updateIniSouceBillSendValue(DynamicObject iniSourceBill, Map<Integer, Object> iniSeqSyncValue,
			String entryKey, String syncFieldKey, boolean isCoverValue, DynamicObject doGoodsEntry,
			boolean isSubEntry) {
		if (iniSourceBill == null || iniSeqSyncValue == null || iniSeqSyncValue.size() == 0) {
			return;
		}

		if (!isSubEntry) {
			DynamicObjectCollection iniKeyEntity = DynamicObjectUtils.getDynamicObjectCollection(iniSourceBill,
					entryKey);
			for (DynamicObject entry : iniKeyEntity) {
				int seq = entry.getInt("seq");
				Object syncValue = iniSeqSyncValue.get(seq);
				if (syncValue == null) {
					continue;
				}
				if (isCoverValue) {
					// A ticket or point return type of "T" is not written onto a row whose
					// execution flag is already set.
					if (StringUtils.equals(syncFieldKey, "ticketrettype")) {
						boolean bIsExe = DynamicObjectUtils.getBoolean(entry, "tisexecute");
						if (bIsExe && StringUtils.equals(syncValue.toString(), "T")) {
							continue;
						}
					}
					if (StringUtils.equals(syncFieldKey, "pointrettype")) {
						boolean bIsExe = DynamicObjectUtils.getBoolean(entry, "insisexecute");
						if (bIsExe && StringUtils.equals(syncValue.toString(), "T")) {
							continue;
						}
					}
					entry.set(syncFieldKey, syncValue);
				} else {
					BigDecimal oldValue = DynamicObjectUtils.getBigDecimal(entry, syncFieldKey);
					entry.set(syncFieldKey, oldValue.add(CommonUtil.formatObjectToDecimal(syncValue)));

					// Add mode rebuilds sumsharediscount from the five discount fields minus the
					// absolute values of the three returned discount fields, whichever field was
					// synced. Example: manual 5, promotion 3 and gift 2, with a returned gift
					// discount of -1, give 9.
					BigDecimal manualDiscount = DynamicObjectUtils.getBigDecimal(entry, "manualdiscount");
					BigDecimal promotionDiscount = DynamicObjectUtils.getBigDecimal(entry, "promotiondiscount");
					BigDecimal couponDiscount = DynamicObjectUtils.getBigDecimal(entry, "coupondiscount");
					BigDecimal integralDistAmount = DynamicObjectUtils.getBigDecimal(entry, "integraldistamount");
					BigDecimal giftDiscountAmount = DynamicObjectUtils.getBigDecimal(entry, "giftdiscountamount");
					BigDecimal sumShareDiscount = manualDiscount.add(promotionDiscount).add(couponDiscount)
							.add(integralDistAmount).add(giftDiscountAmount);
					BigDecimal adRetGiftDiscAmount = DynamicObjectUtils.getBigDecimal(entry, "adretgiftdiscamount");
					BigDecimal adRetCouponDiscAmount = DynamicObjectUtils.getBigDecimal(entry,
							"adretcoupondiscamount");
					BigDecimal adRetIntegralDistAmount = DynamicObjectUtils.getBigDecimal(entry,
							"adretintegraldistamount");
					sumShareDiscount = sumShareDiscount.subtract(adRetGiftDiscAmount.abs())
							.subtract(adRetCouponDiscAmount.abs()).subtract(adRetIntegralDistAmount.abs());
					entry.set("sumsharediscount", sumShareDiscount);

				}
			}
		} else {
			// In sub-entry mode, doGoodsEntry is only checked for null, and the sub-rows of every
			// goods item are searched.
			if (doGoodsEntry == null)
				return;
			DynamicObjectCollection iniGoodsEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(iniSourceBill,
					"goodsentryentity");
			if (CollectionUtils.isEmpty(iniGoodsEntryCollection)) {
				return;
			}

			for (DynamicObject iniGoodsEntry : iniGoodsEntryCollection) {
				DynamicObjectCollection iniSubEntryCollection = DynamicObjectUtils
						.getDynamicObjectCollection(iniGoodsEntry, entryKey);
				if (CollectionUtils.isEmpty(iniSubEntryCollection)) {
					continue;
				}
				for (Entry<Integer, Object> subItem : iniSeqSyncValue.entrySet()) {
					DynamicObject doPromote = (DynamicObject) subItem.getValue();
					if (doPromote == null) {
						continue;
					}
					long promotionId = DynamicObjectUtils.getLong(doPromote, "promotionactid");
					long promoteGoodsId = DynamicObjectUtils.getPkValue(doPromote, "promotegoodsid");
					long pointTypeId = DynamicObjectUtils.getPkValue(doPromote, "pointtype");
					long couponTypeId = DynamicObjectUtils.getPkValue(doPromote, "coupontype");
					Object syncValue = DynamicObjectUtils.get(doPromote, syncFieldKey);

					// A sub-row matches when promotion activity, promoted goods, point type and
					// coupon type all agree. Only the first match in each item is changed.
					DynamicObject subEntry = iniSubEntryCollection.stream()
							.filter(x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId
									&& DynamicObjectUtils.getPkValue(x, "promotegoodsid") == promoteGoodsId
									&& DynamicObjectUtils.getPkValue(x, "pointtype") == pointTypeId
									&& DynamicObjectUtils.getPkValue(x, "coupontype") == couponTypeId)
							.findFirst().orElse(null);
					if (subEntry == null) {
						continue;
					}
					if (isCoverValue) {
						// For point or coupon rows, a value of "T" is not written onto a sub-row
						// already marked isgift.
						if (pointTypeId > 0 || couponTypeId > 0) {
							boolean bIsExe = DynamicObjectUtils.getBoolean(subEntry, "isgift");
							if (bIsExe && StringUtils.equals(syncValue.toString(), "T")) {
								continue;
							}
						}
						subEntry.set(syncFieldKey, syncValue);
					} else {
						BigDecimal oldValue = DynamicObjectUtils.getBigDecimal(subEntry, syncFieldKey);
						subEntry.set(syncFieldKey, oldValue.add(CommonUtil.formatObjectToDecimal(syncValue)));
					}
				}
			}
		}
	}

	/**
	 * Returns the sale orders that the tracker lists as converted from the initial bill,
	 * optionally leaving out billId. It returns null when the id is not positive, when the tracker
	 * finds nothing, or when no id is left after the removal, so callers must check for null.
	 */
	public static DynamicObject[] getLinkDownCvtBills(long iniSourceBillId, long billId, boolean isRemoveBillId) {
		if (iniSourceBillId <= 0)
			return null;
		DynamicObject[] cvtBills = null;
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ocpos_saleorder",
				new Long[] { iniSourceBillId });
		if (targetBills == null || targetBills.size() <= 0) {
			return null;
		}
		HashSet<Long> targetBillIdSet = targetBills.get("ocpos_saleorder");
		if (targetBillIdSet == null || targetBillIdSet.size() <= 0) {
			return null;
		}
		if (isRemoveBillId) {
			// The removal changes the set returned by the tracker, which is not used again.
			targetBillIdSet.remove(billId);
		}
		if (targetBillIdSet.size() <= 0) {return null;}

		cvtBills = BusinessDataServiceHelper.load(targetBillIdSet.toArray(),
				MetadataServiceHelper.getDataEntityType("ocpos_saleorder"));
		return cvtBills;
	}

	/**
	 * Applies the same kind of values to the converted bills in memory; nothing is saved here.
	 * Unlike the initial-bill method, cover mode writes without checking execution flags, and add
	 * mode does not rebuild sumsharediscount.
	 */
	public static void updateLinkDownCvtBillSendValue(DynamicObject[] cvtBills, Map<Integer, Object> iniSeqSyncValue,
			String entryKey, String syncFieldKey, boolean isCoverValue, DynamicObject doGoodsEntry,
			boolean isSubEntry) {
		if (cvtBills == null || cvtBills.length == 0 || iniSeqSyncValue == null || iniSeqSyncValue.size() == 0) {
			return;
		}
		for (DynamicObject cvtBill : cvtBills) {
			if (!isSubEntry) {
				DynamicObjectCollection cvtKeyEntity = DynamicObjectUtils.getDynamicObjectCollection(cvtBill,
						entryKey);
				for (DynamicObject cvtEntry : cvtKeyEntity) {
					int seq = cvtEntry.getInt("seq");
					Object syncValue = iniSeqSyncValue.get(seq);
					if (syncValue == null) {
						continue;
					}
					if (isCoverValue) {
						cvtEntry.set(syncFieldKey, syncValue);
					} else {
						BigDecimal oldValue = cvtEntry.getBigDecimal(syncFieldKey);
						cvtEntry.set(syncFieldKey, oldValue.add(CommonUtil.formatObjectToDecimal(syncValue)));
					}
				}
				continue;
			}
			// A null doGoodsEntry in sub-entry mode ends the whole method, leaving later bills
			// untouched.
			if (doGoodsEntry == null)
				return;
			// The converted item is the one whose seq equals the doGoodsEntry's srcseq. Its
			// sub-rows are matched on promotion activity, point type and coupon type, without
			// promoted goods.
			int srcSeq = DynamicObjectUtils.getInt(doGoodsEntry, "srcseq");
			DynamicObjectCollection iniGoodsEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(cvtBill,
					"goodsentryentity");
			if (CollectionUtils.isEmpty(iniGoodsEntryCollection)) {
				continue;
			}
			DynamicObject iniGoodsEntry = iniGoodsEntryCollection.stream()
					.filter(x -> DynamicObjectUtils.getInt(x, "seq") == srcSeq).findFirst().orElse(null);
			if (iniGoodsEntry == null)
				continue;
			DynamicObjectCollection iniSubEntryCollection = DynamicObjectUtils.getDynamicObjectCollection(iniGoodsEntry,
					entryKey);
			if (CollectionUtils.isEmpty(iniSubEntryCollection)) {
				continue;
			}
			for (Entry<Integer, Object> subItem : iniSeqSyncValue.entrySet()) {
				DynamicObject doPromote = (DynamicObject) subItem.getValue();
				if (doPromote == null)
					continue;
				long promotionId = DynamicObjectUtils.getLong(doPromote, "promotionactid");
				long pointTypeId = DynamicObjectUtils.getPkValue(doPromote, "pointtype");
				long couponTypeId = DynamicObjectUtils.getPkValue(doPromote, "coupontype");
				Object syncValue = DynamicObjectUtils.get(doPromote, syncFieldKey);

				DynamicObject subEntry = iniSubEntryCollection.stream()
						.filter(x -> DynamicObjectUtils.getLong(x, "promotionactid") == promotionId
								&& DynamicObjectUtils.getPkValue(x, "pointtype") == pointTypeId
								&& DynamicObjectUtils.getPkValue(x, "coupontype") == couponTypeId)
						.findFirst().orElse(null);
				if (subEntry == null) {
					continue;
				}
				if (isCoverValue) {
					subEntry.set(syncFieldKey, syncValue);
				} else {
					BigDecimal oldValue = DynamicObjectUtils.getBigDecimal(subEntry, syncFieldKey);
					subEntry.set(syncFieldKey, oldValue.add(CommonUtil.formatObjectToDecimal(syncValue)));
				}
			}
		}
	}

	/**
	 * Finds the send rows whose sendgoodsseq lists any positive seq in goodsEntrySrcSeqs. Gift
	 * items whose promoteseq is one of those send-row seqs then get rowCloseStatus. Example: send
	 * row 4 with sendgoodsseq "1,3" and seqs [3] closes the gift items with promoteseq 4. The bill
	 * is saved only if an item changed.
	 */
	public static void updateSourceBillGiftCloseStatus(DynamicObject dataEntity, List<Integer> goodsEntrySrcSeqs,
			String rowCloseStatus) {
		DynamicObjectCollection entryEntities = dataEntity.getDynamicObjectCollection("goodsentryentity");
		if (CollectionUtils.isEmpty(entryEntities)) {
			return;
		}
		DynamicObjectCollection goodsendentity = dataEntity.getDynamicObjectCollection("goodsendentity");
		if (CollectionUtils.isEmpty(goodsendentity)) {
			return;
		}
		List<Integer> closeGoodsEntrySendSeqs = new ArrayList<>();
		for (DynamicObject sendEntry : goodsendentity) {
			String sendgoodsseq = DynamicObjectUtils.getString(sendEntry, "sendgoodsseq");
			String[] lstGoodsSeq = sendgoodsseq.split(",");
			for (String strGoodsSeq : lstGoodsSeq) {
				int goodsSeq = CommonUtil.formatStringToInt(strGoodsSeq);
				if (goodsSeq > 0 && goodsEntrySrcSeqs.contains(goodsSeq)) {
					int sendSeq = DynamicObjectUtils.getInt(sendEntry, "seq");
					closeGoodsEntrySendSeqs.add(sendSeq);
					// One listed seq is enough, so the rest of the list is not checked.
					break;
				}
			}
		}
		boolean isUpdate = false;
		for (DynamicObject entryEntity : entryEntities) {
			int promoteseq = DynamicObjectUtils.getInt(entryEntity, "promoteseq");
			boolean ispresent = entryEntity.getBoolean("ispresent");
			if (ispresent && closeGoodsEntrySendSeqs.size() > 0 && promoteseq > 0
					&& closeGoodsEntrySendSeqs.contains(promoteseq)) {
				entryEntity.set("rowclosestatus", rowCloseStatus);
				isUpdate = true;
			}
		}
		if (isUpdate) {
			SaveServiceHelper.update(dataEntity);
		}
	}

	/**
	 * Records an exchange payment on the target bill. It sets the order status and sale status
	 * STATUS_S, removes blank settlement rows, inserts a payment flow record and appends a
	 * settlement row for the amount. For a sale return, the amount is negated and the pay option
	 * is "0". When the bill has a source sale change, that change's matching settlement rows are
	 * copied in and totalrealamount is set. The bill is then saved.
	 */
	public static void addSaleChangeFinEntityAndPaymentFlow(DynamicObject dataEntity, String tgtBillName,
			BigDecimal exchangePayAmount, String saleOrderStatus) {
		String saleOption = "1";
		dataEntity.set("orderstatus", saleOrderStatus);
		dataEntity.set("salestatus", SaleStatusEnum.STATUS_S.getValue());
		if (StringUtils.equalsIgnoreCase(tgtBillName, "ocpos_saleorder_return")) {
			exchangePayAmount = exchangePayAmount.negate();
			saleOption = "0";
		}
		DynamicObjectCollection finEntities = dataEntity.getDynamicObjectCollection("finentity");
		// A row with no settlement and a zero amount counts as blank and is dropped before the new
		// row is added.
		finEntities.removeIf(c -> c.getDynamicObject("setllementid") == null
				&& c.getBigDecimal("settleamount").compareTo(BigDecimal.ZERO) == 0);
		Date payTime = TimeServiceHelper.now();
		DynamicObject currency = dataEntity.getDynamicObject("currencyid");
		// The settlement and pay-way type are fixed records loaded by id. The same objects go into
		// the payment flow and the new row.
		DynamicObject settlement = BusinessDataServiceHelper.loadSingle(27L, "ocdbd_paymode");
		DynamicObject payWayType = DynamicObjectUtils.getDynamicObjectById(1073191011683124224L, "ocdbd_paywaytype");
		Map<String, Object> paymentMap = new HashMap<String, Object>();
		paymentMap.put("saleorg", DynamicObjectUtil.getDynamicObject(dataEntity, "bizorgid"));
		paymentMap.put("branch", DynamicObjectUtil.getDynamicObject(dataEntity, "salebranchid"));
		paymentMap.put("billid", dataEntity.getPkValue());
		paymentMap.put("billno", dataEntity.getString("billno"));
		paymentMap.put("sourcebillid", dataEntity.getLong("sourcebillid"));
		paymentMap.put("settlement", settlement);
		paymentMap.put("paywaytype", payWayType);
		paymentMap.put("settleamount", exchangePayAmount);
		paymentMap.put("currency", currency);
		paymentMap.put("paytime", payTime);
		paymentMap.put("payoption", saleOption);
		paymentMap.put("paystatus", "A");
		PaymentFlowHelper.insertPaymentFlow(paymentMap);
		DynamicObject finEntity = finEntities.addNew();
		finEntity.set("setllementid", settlement);
		finEntity.set("settlecurrid", currency);
		finEntity.set("paywaytypeid", payWayType);
		// The exchange and settlement rates are fixed at 1, and stmamount equals settleamount.
		finEntity.set("exchangerate", 1);
		finEntity.set("settleamount", exchangePayAmount);
		finEntity.set("paytime", payTime);
		finEntity.set("settlementrate", 1);
		finEntity.set("stmamount", exchangePayAmount);
		finEntity.set("isinsalesincome", DynamicObjectUtils.getBoolean(settlement, "isinsalesincome"));
		long sourceBillId = DynamicObjectUtil.getLong(dataEntity, "sourcebillid");
		if (sourceBillId > 0) {
			addSaleOrderAndReturnFinEntity(dataEntity, tgtBillName, finEntities, sourceBillId, exchangePayAmount);
		}
		SaveServiceHelper.save(new DynamicObject[] { dataEntity });
	}

	private static void addSaleOrderAndReturnFinEntity(DynamicObject dataEntity, String tgtBillName,
			DynamicObjectCollection finEntities, long sourceBillId, BigDecimal exchangePayAmount) {
		// Starts totalrealamount at the exchange amount, already negated for a return, and copies
		// settlement rows from the source sale change. Positive rows go to an ocpos_saleorder
		// target and negative rows to an ocpos_saleorder_return target, adding each copied amount
		// to the total. Example: a sale order target with amount 50 and change rows 100 and -30
		// copies only 100, for a total of 150. A return target gets -50, copies -30 and totals
		// -80.
		BigDecimal totalrealamount = exchangePayAmount;
		String selectFields = "finentity.settleamount,finentity.setllementid,finentity.paywaytypeid,finentity.settlecurrid,"
				+ "finentity.exchangerate,finentity.creditaccountid,finentity.creditflowid,finentity.notsettleamount,"
				+ "finentity.receivabledate,finentity.paytime,finentity.integralconsum,finentity.cardno,finentity.tickettypeid,"
				+ "finentity.ticketinfoid,finentity.cardtypeid,finentity.tradereference,finentity.bankaccountid,finentity.orderno,"
				+ "finentity.stmamount,finentity.settlementrate,finentity.isinsalesincome,finentity.setllementid";
		DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ocpos_salechange",
				selectFields);
		DynamicObjectCollection srcFinEntities = sourceBill.getDynamicObjectCollection("finentity");
		// With no source settlement rows, the total is just the exchange amount.
		if (CollectionUtils.isEmpty(srcFinEntities)) {
			dataEntity.set("totalrealamount", totalrealamount);
			return;
		}
		for (DynamicObject srcFinEntry : srcFinEntities) {
			BigDecimal settleAmount = srcFinEntry.getBigDecimal("settleamount");
			if (settleAmount.compareTo(BigDecimal.ZERO) > 0
					&& StringUtils.equalsIgnoreCase(tgtBillName, "ocpos_saleorder")) {
				DynamicObject finentity = finEntities.addNew();
				finentity.set("setllementid", srcFinEntry.get("setllementid"));
				finentity.set("paywaytypeid", srcFinEntry.get("paywaytypeid"));
				finentity.set("settlecurrid", srcFinEntry.get("settlecurrid"));
				finentity.set("exchangerate", srcFinEntry.get("exchangerate")); 
				finentity.set("settleamount", settleAmount);
				finentity.set("creditaccountid", srcFinEntry.get("creditaccountid"));
				finentity.set("creditflowid", srcFinEntry.get("creditflowid"));
				finentity.set("notsettleamount", srcFinEntry.get("notsettleamount"));
				finentity.set("receivabledate", srcFinEntry.get("receivabledate"));
				finentity.set("paytime", srcFinEntry.get("paytime"));
				finentity.set("integralconsum", srcFinEntry.get("integralconsum"));
				finentity.set("cardno", srcFinEntry.get("cardno"));
				finentity.set("tickettypeid", srcFinEntry.get("tickettypeid"));
				finentity.set("ticketinfoid", srcFinEntry.get("ticketinfoid"));
				finentity.set("cardtypeid", srcFinEntry.get("cardtypeid"));
				finentity.set("tradereference", srcFinEntry.get("tradereference"));
				finentity.set("bankaccountid", srcFinEntry.get("bankaccountid"));
				finentity.set("orderno", srcFinEntry.get("orderno"));
				finentity.set("stmamount", srcFinEntry.get("stmamount"));
				finentity.set("settlementrate", srcFinEntry.get("settlementrate"));
				finentity.set("isinsalesincome", srcFinEntry.get("isinsalesincome"));
				totalrealamount = totalrealamount.add(settleAmount);
			} else if (settleAmount.compareTo(BigDecimal.ZERO) < 0
					&& StringUtils.equalsIgnoreCase(tgtBillName, "ocpos_saleorder_return")) {
				// Return copies leave out the credit account, credit flow and receivable date
				// fields.
				DynamicObject finentity = finEntities.addNew();
				finentity.set("setllementid", srcFinEntry.get("setllementid"));
				finentity.set("paywaytypeid", srcFinEntry.get("paywaytypeid"));
				finentity.set("settlecurrid", srcFinEntry.get("settlecurrid"));
				finentity.set("exchangerate", srcFinEntry.get("exchangerate"));
				finentity.set("settleamount", settleAmount);
				finentity.set("notsettleamount", srcFinEntry.get("notsettleamount"));
				finentity.set("paytime", srcFinEntry.get("paytime"));
				finentity.set("integralconsum", srcFinEntry.get("integralconsum"));
				finentity.set("cardno", srcFinEntry.get("cardno"));
				finentity.set("tickettypeid", srcFinEntry.get("tickettypeid"));
				finentity.set("ticketinfoid", srcFinEntry.get("ticketinfoid"));
				finentity.set("cardtypeid", srcFinEntry.get("cardtypeid"));
				finentity.set("tradereference", srcFinEntry.get("tradereference"));
				finentity.set("bankaccountid", srcFinEntry.get("bankaccountid"));
				finentity.set("orderno", srcFinEntry.get("orderno"));
				finentity.set("stmamount", srcFinEntry.get("stmamount"));
				finentity.set("settlementrate", srcFinEntry.get("settlementrate")); 
				finentity.set("isinsalesincome", srcFinEntry.get("isinsalesincome"));
				totalrealamount = totalrealamount.add(settleAmount);
			}
		}
		// Only set on the bill here; the caller saves it.
		dataEntity.set("totalrealamount", totalrealamount);
	}

}
