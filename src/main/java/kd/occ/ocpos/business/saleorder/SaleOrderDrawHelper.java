/*
 * Builds the ListSelectedRowCollection that drives a push from a sale order to a downstream bill,
 * and writes the resulting draw quantities back onto the order. A whole-bill push yields one
 * bill-level row. A partial push turns each data map (entryid, subentryid, basebilltypeid,
 * changeqty) into an entry or delivery-subentry row through getNoWholeBillSelectedRow, which also
 * updates drawqty and deliverydrawqty and saves the bill. getRelateSendEntitySelectedRow finds the
 * ispresent lines on the current bill, its initial bill and its linked downstream conversion bills
 * that are tied to the pushed lines, and builds negative return rows for their deliveries, keyed
 * by bill. Lines are matched by a sequence that falls back from inisrcseq to srcseq to seq.
 */
package kd.occ.ocpos.business.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.DynamicObjectUtil;

/**
 * 点餐单提货时抬头ListSelectedRowCollection的处理
 *
 */
public class SaleOrderDrawHelper {

	/**
	 * 取单据行选择数据
	 * @param dataEntity
	 * @param wholeBillPush 是否整单下推
	 * @param lstData 传入单据行数据
	 * @param sourceEntryKey 被下推的单据单据行标识 如goodsentryentity
	 * @param srcSubEntryKey 被下推的单据分录行标识 如salesorderdelivery
	 */
	public static ListSelectedRowCollection getAllListSelectedRow(DynamicObject dataEntity,boolean wholeBillPush,List<Map<String, Object>> lstData,
			String sourceEntryKey,String srcSubEntryKey) {
		// Returned as is, so callers get an empty collection rather than null when there is
		// nothing to push.
		ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
		// A whole-bill push ignores lstData and the entry keys and adds a single row that carries
		// no entry key.
		if(wholeBillPush){
			getWholeBillSelectedRow(listSelectedRows,dataEntity);
		}else{
			if(lstData == null || lstData.isEmpty()){
				return listSelectedRows;
			}

			// This branch changes drawqty and saves dataEntity as a side effect, not just building
			// rows.
			getNoWholeBillSelectedRow(listSelectedRows,dataEntity,lstData,sourceEntryKey,srcSubEntryKey);
		}

		return listSelectedRows;
	}

	/**
	 * 获取关联下推单据的ListSelectedRowCollection
	 * @param dataEntity
	 * @param lstData
	 * @param sourceEntryKey
	 * @param srcSubEntryKey
	 */
	public static Map<DynamicObject,ListSelectedRowCollection> getRelateSendEntitySelectedRow(DynamicObject dataEntity,List<Map<String, Object>> lstData,
			String sourceEntryKey,String srcSubEntryKey) {
		// Keyed by the bill object, so the current bill, the initial bill and each conversion bill
		// get their own collection.
		Map<DynamicObject,ListSelectedRowCollection> billListSelectedRowsMap = new HashMap<>(0);
		// Holds the derived sequence (inisrcseq, else srcseq, else seq) of every pushed line, so
		// lines can be matched across bills whose primary keys differ.
		List<Integer> pushIniSeqLst = new ArrayList<>(0);
		List<Long> pushGoodsEntryIdLst = new ArrayList<>(0);
		List<DynamicObject> pushGoodsEntryLst = new ArrayList<>(0);

		DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"goodsentryentity");
		// Any map whose changeitemtype is "1" or "3" ends the method at once with an empty map,
		// even if earlier maps were already read.
		for(Map<String, Object> map:lstData){
			String changeItemType = map.get("changeitemtype").toString();
			if(changeItemType.equals("1") || changeItemType.equals("3")){
				return billListSelectedRowsMap;
			}

			// A whole-bill flag adds every goods line id, and the map's own entryid is still added
			// afterwards, so duplicate ids can appear; contains() below is unaffected by
			// duplicates.
			boolean isWholeBillPush = CommonUtil.formatObjectToBoolean(map.get("wholebillpush"));
			if(isWholeBillPush){
				for (DynamicObject goodsEntry : goodsEntryEntity) {
					pushGoodsEntryIdLst.add(DynamicObjectUtil.getPkValue(goodsEntry));
				}
			}

			long entryPkValue = CommonUtil.formatObejctToLong(map.get("entryid"));
			pushGoodsEntryIdLst.add(entryPkValue);
		}

		// Walks the current bill's own lines and keeps those whose primary key was collected,
		// recording both the line and its derived sequence.
		for (DynamicObject goodsEntry : goodsEntryEntity) {
			long entryId = DynamicObjectUtil.getPkValue(goodsEntry);
			if(pushGoodsEntryIdLst.contains(entryId)){
				// Example: a line with inisrcseq 0, srcseq 0 and seq 4 is recorded as 4; one with
				// inisrcseq 2 is recorded as 2 whatever its other values.
				int iniSrcSeq = DynamicObjectUtil.getInt(goodsEntry,"inisrcseq");
				if(iniSrcSeq == 0) {
					iniSrcSeq = DynamicObjectUtil.getInt(goodsEntry,"srcseq");
					if(iniSrcSeq == 0){
						iniSrcSeq = DynamicObjectUtil.getInt(goodsEntry,"seq");
					}
				}

				pushIniSeqLst.add(iniSrcSeq);
				pushGoodsEntryLst.add(goodsEntry);
			}
		}

		DynamicObject initialBill = null;
		long initialBillId = DynamicObjectUtils.getLong(dataEntity,"initialbillid");
		// Only a bill with an initial bill loads it. getPushGoodsEntryLst then replaces
		// pushGoodsEntryLst with the initial bill's lines that have the same derived sequences, so
		// promotion data is read from the initial bill's lines.
		if(initialBillId > 0){
			String selectFields = "basebilltype,billno,billstatus,initialbillid,biztype,"
					+ "goodsendentity,goodsendentity.seq,goodsendentity.giftrettype,goodsendentity.inisendgoodsseq,goodsendentity.sendgoodsseq,"
					+ "goodsentryentity,goodsentryentity.seq,goodsentryentity.srcseq,goodsentryentity.inisrcseq,goodsentryentity.ispresent,goodsentryentity.mustretqty,"
					+ "goodsentryentity.gifttype,goodsentryentity.promoteseq,goodsentryentity.drawqty,"
					+ "goodsentryentity.salesorderpromote,salesorderpromote.srcpromotegoodsseq,salesorderpromote.promotegoodsseq,"
					+ "salesorderpromote.promoterettype,salesorderpromote.iniexegoodsseq,salesorderpromote.exegoodsseq,"
					+ "goodsentryentity.salesorderdelivery,salesorderdelivery.deliveryavareturnqty,salesorderdelivery.deliverydrawqty";
			// The field list must include every field that getDataEntitySelectedRow and its
			// helpers read from the loaded bill, or those reads find nothing.
			initialBill =BusinessDataServiceHelper.loadSingle(initialBillId,"ocpos_saleorder",selectFields);
			getPushGoodsEntryLst(initialBill,pushIniSeqLst,pushGoodsEntryLst);
		}

		// The current bill is processed first, then the initial bill, then the conversion bills;
		// all calls share the same sequence and line lists.
		getDataEntitySelectedRow(dataEntity,pushIniSeqLst,pushGoodsEntryLst,sourceEntryKey,srcSubEntryKey,billListSelectedRowsMap);
		if(initialBill != null){
			getDataEntitySelectedRow(initialBill,pushIniSeqLst,pushGoodsEntryLst,sourceEntryKey,srcSubEntryKey,billListSelectedRowsMap);
		}

		//取相关单据
		long billId = DynamicObjectUtil.getPkValue(dataEntity);
		// A bill with no initial bill acts as its own initial bill when downstream conversion
		// bills are looked up.
		if(initialBillId == 0L){
			initialBillId = billId;
		}

		DynamicObject[] cvtBills = SaleOrderWriteBackHelper.getLinkDownCvtBills(initialBillId,billId,true);
		if(cvtBills != null && cvtBills.length > 0){
			for(DynamicObject cvtBill : cvtBills){
				getDataEntitySelectedRow(cvtBill,pushIniSeqLst,pushGoodsEntryLst,sourceEntryKey,srcSubEntryKey,billListSelectedRowsMap);
			}
		}

		return billListSelectedRowsMap;
	}
	
	/**
	 * 获取单据的ListSelectedRowCollection
	 * @param dataEntity
	 * @param pushIniSeqLst
	 * @param pushGoodsEntryLst
	 * @param sourceEntryKey
	 * @param srcSubEntryKey
	 * @param billListSelectedRowsMap
	 */
	private static void getDataEntitySelectedRow(DynamicObject dataEntity, List<Integer> pushIniSeqLst,
			List<DynamicObject> pushGoodsEntryLst,String sourceEntryKey,String srcSubEntryKey,Map<DynamicObject,ListSelectedRowCollection> billListSelectedRowsMap) {
		// One collection per bill, shared by all its qualifying lines, so rows from every line of
		// this bill build up under a single map entry.
		ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
		DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"goodsentryentity");
		for (DynamicObject goodsEntry : goodsEntryEntity) {
			boolean isPresent = goodsEntry.getBoolean("ispresent");
			BigDecimal mustRetQty = goodsEntry.getBigDecimal("mustretqty");
			// Only lines with ispresent set and a positive mustretqty can produce return rows.
			if(!isPresent || mustRetQty.compareTo(BigDecimal.ZERO) <= 0) continue;

			int iniSrcSeq = DynamicObjectUtil.getInt(goodsEntry,"inisrcseq");
			if(iniSrcSeq == 0) {
				iniSrcSeq = DynamicObjectUtil.getInt(goodsEntry,"srcseq");
				if(iniSrcSeq == 0){
					iniSrcSeq = DynamicObjectUtil.getInt(goodsEntry,"seq");
				}
			}

			// A non-empty return type from the promotion or send entry means the line is skipped.
			String promoteRetType = getIniSendGiftRetType(dataEntity,goodsEntry,iniSrcSeq,pushIniSeqLst,pushGoodsEntryLst);
			if(!StringUtils.isEmpty(promoteRetType)) continue;

			// Gives the sequences of the lines that this line's promotion was applied against, as
			// strings split from a comma list.
			List<String> lstStrSendGoodsSeq = getSendGoodsEntryFieldValue(dataEntity,goodsEntry,iniSrcSeq,pushGoodsEntryLst);
			if(lstStrSendGoodsSeq == null || lstStrSendGoodsSeq.size() == 0) continue;

			List<Integer> lstSendGoodsSeq = lstStrSendGoodsSeq.stream().map(Integer::parseInt).collect(Collectors.toList());
			// Keeps only sequences that were pushed. Example: "2,5" parsed to [2,5] with pushed
			// [5] leaves [5], so the line goes on; with pushed [3] it is skipped.
			lstSendGoodsSeq.retainAll(pushIniSeqLst);
			if(lstSendGoodsSeq.size() <= 0) continue;

			DynamicObjectCollection salesOrderDelivery = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
			if(!CollectionUtils.isEmpty(salesOrderDelivery)){
				List<Map<String, Object>> lstData = new ArrayList<>(0);
				for (DynamicObject delivery : salesOrderDelivery) {
					BigDecimal deliveryAvaReturnQty = delivery.getBigDecimal("deliveryavareturnqty");
					// Only deliveries with available return quantity above zero are returned, each
					// for its whole available quantity.
					if(deliveryAvaReturnQty.compareTo(BigDecimal.ZERO) > 0){
						Map<String, Object> sendMap = new HashMap<>(4);
						sendMap.put("entryid", DynamicObjectUtil.getPkValue(goodsEntry));
						sendMap.put("subentryid",DynamicObjectUtil.getPkValue(delivery));
						sendMap.put("basebilltypeid",DynamicObjectUtil.getPkValue(dataEntity,"basebilltype"));
						// Negated so the row records a return. Example: 3 available becomes
						// changeqty -3, which getNoWholeBillSelectedRow writes into
						// deliverydrawqty and adds into drawqty.
						sendMap.put("changeqty",deliveryAvaReturnQty.negate());

						lstData.add(sendMap);
					}
				}

				if(!CollectionUtils.isEmpty(lstData)){
					// Called once per qualifying line, so the bill is saved once for each such
					// line and the shared collection keeps growing; put() then stores the same
					// collection again.
					getNoWholeBillSelectedRow(listSelectedRows,dataEntity,lstData,sourceEntryKey,srcSubEntryKey);
					billListSelectedRowsMap.put(dataEntity,listSelectedRows);
				}
			}
		}
		
	}

	/**
	 * 获取下推到下级单据的行信息
	 * @param dataEntity
	 * @param pushIniSeqLst
	 * @param pushGoodsEntryLst
	 */
	public static void getPushGoodsEntryLst(DynamicObject dataEntity, List<Integer> pushIniSeqLst,List<DynamicObject> pushGoodsEntryLst) {
		// Clears the caller's list before refilling it, so the earlier contents are lost.
		pushGoodsEntryLst.clear();
		DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"goodsentryentity");
		for (DynamicObject goodsEntry : goodsEntryEntity) {
			int iniSrcSeq = DynamicObjectUtil.getInt(goodsEntry,"inisrcseq");
			if(iniSrcSeq == 0) {
				iniSrcSeq = DynamicObjectUtil.getInt(goodsEntry,"srcseq");
				if(iniSrcSeq == 0){
					iniSrcSeq = DynamicObjectUtil.getInt(goodsEntry,"seq");
				}
			}

			// An empty pushIniSeqLst leaves the list empty.
			if(pushIniSeqLst.contains(iniSrcSeq)){
				pushGoodsEntryLst.add(goodsEntry);
			}
		}
	}
	
	/**
	 * 获取赠送单行对应的消耗单的执行明细
	 * @param sendGoodsEntry
	 * @param pushGoodsEntryLst
	 */
	public static List<String> getSendGoodsEntryFieldValue(DynamicObject dataEntity,DynamicObject sendGoodsEntry,int iniSrcSeq,List<DynamicObject> pushGoodsEntryLst) {
		List<String> lstSendGoodsSeq = new ArrayList<>(0);
		String exeGoodsSeq = "";
		String giftType = sendGoodsEntry.getString("gifttype");
		if(StringUtils.equals(giftType,"3")){//明细促销
			// Scans the pushed lines in order and stops at the first promotion entry found, so an
			// earlier line takes precedence over later ones.
			for (DynamicObject pushGoodsEntry : pushGoodsEntryLst) {
				DynamicObjectCollection salesOrderPromote = DynamicObjectUtils.getDynamicObjectCollection(pushGoodsEntry,"salesorderpromote");
				if(!CollectionUtils.isEmpty(salesOrderPromote)){
					// Matches first on srcpromotegoodsseq and only when nothing matches tries
					// promotegoodsseq.
					DynamicObject promoteEntry = salesOrderPromote.stream().filter(x ->x.getInt("srcpromotegoodsseq") == iniSrcSeq).findFirst().orElse(null);
					if(promoteEntry == null){
						promoteEntry = salesOrderPromote.stream().filter(x ->x.getInt("promotegoodsseq") == iniSrcSeq).findFirst().orElse(null);
					}

					if(promoteEntry != null){
						// The initial value (iniexegoodsseq) wins; exegoodsseq is read only when
						// it is empty.
						exeGoodsSeq = promoteEntry.getString("iniexegoodsseq");
						if(StringUtils.isEmpty(exeGoodsSeq)){
							exeGoodsSeq = promoteEntry.getString("exegoodsseq");
						}

						break;
					}
				}
			}
		}else{
			// For other gift types, the send entry is the goodsendentity row whose seq equals this
			// line's promoteseq.
			DynamicObjectCollection sendEntity = DynamicObjectUtils.getDynamicObjectCollection(dataEntity,"goodsendentity");
			int promoteseq = sendGoodsEntry.getInt("promoteseq");
			DynamicObject sendEntry = sendEntity.stream().filter(x ->x.getInt("seq") == promoteseq).findFirst().orElse(null);
			if(sendEntry != null){
				exeGoodsSeq = sendEntry.getString("inisendgoodsseq");
				if(StringUtils.isEmpty(exeGoodsSeq)){
					exeGoodsSeq = sendEntry.getString("sendgoodsseq");
				}
			}
		}

		// No matching entry or empty sequence fields give an empty list.
		if(!StringUtils.isEmpty(exeGoodsSeq)){
			// Copied into an ArrayList because Arrays.asList is fixed-size and the caller's
			// retainAll would throw when removing elements.
			lstSendGoodsSeq = new ArrayList<>(Arrays.asList(exeGoodsSeq.split(",")));
		}
		
		return lstSendGoodsSeq;
	}
	
	/**
	 * 获取初始值
	 * @param sendGoodsEntry
	 */
	public static String getIniSendGiftRetType(DynamicObject dataEntity,DynamicObject sendGoodsEntry,int iniSrcSeq,List<Integer> pushIniSeqLst,List<DynamicObject> pushGoodsEntryLst) {
		String giftRetType = "";
		DynamicObject initialBill = null;
		DynamicObject initialSendGoodsEntry = null;
		List<DynamicObject> initialPushGoodsEntryLst = new ArrayList<>(pushGoodsEntryLst.size());

		long initialBillId = DynamicObjectUtils.getLong(dataEntity,"initialbillid");
		String srcBizType = DynamicObjectUtils.getString(dataEntity,"srcbiztype");
		// The initial bill is loaded only when it exists, differs from this bill, and srcbiztype
		// is not "H" (ignoring case); otherwise this bill's own data is used.
		if(initialBillId > 0 && initialBillId != DynamicObjectUtils.getPkValue(dataEntity) && !StringUtils.equalsIgnoreCase(srcBizType,"H")){
			String selectFields = "goodsentryentity.seq,goodsentryentity.gifttype,goodsentryentity.promoteseq,"
					+ "goodsendentity.seq,goodsendentity.giftrettype,goodsentryentity.salesorderpromote.srcpromotegoodsseq,"
					+ "goodsentryentity.salesorderpromote.promotegoodsseq,goodsentryentity.salesorderpromote.promoterettype";
			// Loaded again on every call, which means once per qualifying line.
			initialBill = BusinessDataServiceHelper.loadSingle(initialBillId,"ocpos_saleorder",selectFields);
			DynamicObjectCollection goodsEntryEntity = DynamicObjectUtils.getDynamicObjectCollection(initialBill,"goodsentryentity");
			// Collects the initial bill's lines whose own seq (not the fallback sequence) is among
			// the pushed sequences.
			for (DynamicObject goodsEntry : goodsEntryEntity) {
				int seq = goodsEntry.getInt("seq");
				if(seq == iniSrcSeq){
					initialSendGoodsEntry = goodsEntry;
				}

				if(pushIniSeqLst.contains(seq)){
					initialPushGoodsEntryLst.add(goodsEntry);
				}
			}

			// Repeats the lookup with findFirst, so the first line with a matching seq is the one
			// used.
			if(!CollectionUtils.isEmpty(goodsEntryEntity)){
				initialSendGoodsEntry = goodsEntryEntity.stream().filter(x ->x.getInt("seq") == iniSrcSeq).findFirst().orElse(null);
			}

			// If the initial bill has no line with this sequence, an empty type is returned and
			// the caller goes on to the delivery check.
			if(initialSendGoodsEntry == null){
				return giftRetType;
			}

		}else {
			// Without a separate initial bill, the bill, the line and the pushed lines passed in
			// are used directly.
			initialBill = dataEntity;
			initialSendGoodsEntry = sendGoodsEntry;
			initialPushGoodsEntryLst = pushGoodsEntryLst;
		}

		String giftType = initialSendGoodsEntry.getString("gifttype");
		if(StringUtils.equals(giftType,"3")){//明细促销
			for (DynamicObject pushGoodsEntry : initialPushGoodsEntryLst) {
				DynamicObjectCollection salesOrderPromote = DynamicObjectUtils.getDynamicObjectCollection(pushGoodsEntry,"salesorderpromote");
				if(!CollectionUtils.isEmpty(salesOrderPromote)){

					// Same lookup order as getSendGoodsEntryFieldValue, but over the initial
					// bill's lines, returning promoterettype.
					DynamicObject promoteEntry = salesOrderPromote.stream().filter(x ->x.getInt("srcpromotegoodsseq") == iniSrcSeq).findFirst().orElse(null);
					if(promoteEntry == null){
						promoteEntry = salesOrderPromote.stream().filter(x ->x.getInt("promotegoodsseq") == iniSrcSeq).findFirst().orElse(null);
					}

					if(promoteEntry != null){
						giftRetType = promoteEntry.getString("promoterettype");
						break;
					}
				}
			}
		}else{
			// Looks up the send entry by promoteseq, as in getSendGoodsEntryFieldValue, but in the
			// initial bill and returning giftrettype.
			DynamicObjectCollection sendEntity = DynamicObjectUtils.getDynamicObjectCollection(initialBill,"goodsendentity");
			int promoteseq = initialSendGoodsEntry.getInt("promoteseq");
			DynamicObject sendEntry = sendEntity.stream().filter(x ->x.getInt("seq") == promoteseq).findFirst().orElse(null);
			if(sendEntry != null){
				giftRetType = sendEntry.getString("giftrettype");
			}
		}
		
		return giftRetType;
	}

	/**
	 * 整单下推时的单据数据
	 * @param listSelectedRows
	 * @param saleOrder
	 */
	public static void getWholeBillSelectedRow(ListSelectedRowCollection listSelectedRows,DynamicObject saleOrder) {
		// basebilltype must be set on the order; its primary key becomes the row's bill type id.
		DynamicObject billType = DynamicObjectUtils.getDynamicObject(saleOrder,"basebilltype");
		long billTypeId = CommonUtil.formatObejctToLong(billType.getPkValue());
		String srcBillNo = DynamicObjectUtils.getString(saleOrder,"billno");
		String srcBillStatus = DynamicObjectUtils.getString(saleOrder,"billstatus");

		ListSelectedRow listSelectedRow = new ListSelectedRow();
		listSelectedRow.setPrimaryKeyValue(saleOrder.getPkValue());
		listSelectedRow.setBillNo(srcBillNo);
		listSelectedRow.setBillStatus(srcBillStatus);
		listSelectedRow.setBillTypeID(billTypeId);
		// The main org id is fixed at 1 here and in getBillSelectedRow.
		listSelectedRow.setMainOrgId(1L);

		listSelectedRows.add(listSelectedRow);
	}

	/**
	 * 非整单下推时的单据数据
	 * @param listSelectedRows
	 * @param dataEntity
	 * @param lstData
	 * @param sourceEntryKey 被下推的单据单据行标识 如goodsentryentity
	 * @param srcSubEntryKey 被下推的单据分录行标识 如salesorderdelivery
	 */
	public static void getNoWholeBillSelectedRow(ListSelectedRowCollection listSelectedRows,DynamicObject dataEntity,List<Map<String, Object>> lstData,
			String sourceEntryKey,String srcSubEntryKey) {
		// Row keys are assigned 0, 1, 2… in lstData order, one per map.
		int rowIndex = 0;
		BigDecimal drawQty = BigDecimal.ZERO;
		BigDecimal deliveryDrawQty = BigDecimal.ZERO;
		// Running total of delivery quantities per goods line id, so a line's drawqty is the sum
		// of its delivery rows in this call.
		Map<Long,BigDecimal> entityQtyMap = new HashMap<>(lstData.size());
		for(Map<String,Object> map : lstData){
			long entryPkValue = CommonUtil.formatObejctToLong(map.get("entryid"));
			long subEntityPkValue = CommonUtil.formatObejctToLong(map.get("subentryid"));

			ListSelectedRow listSelectedRow = new ListSelectedRow();
			// If the source entry collection is empty, the row is left unset but is still added
			// below.
			getBillSelectedRow(map,listSelectedRow,dataEntity,sourceEntryKey,rowIndex++);

			BigDecimal changeQty = CommonUtil.formatObjectToDecimal(map.get("changeqty"));
			if(subEntityPkValue > 0){
				deliveryDrawQty = changeQty;
				BigDecimal qty = entityQtyMap.get(entryPkValue);
				if(qty == null){
					qty = BigDecimal.ZERO;
				}
				drawQty = deliveryDrawQty.add(qty);

				entityQtyMap.put(entryPkValue,drawQty);

				listSelectedRow.setSubEntryPrimaryKeyValue(subEntityPkValue);
				listSelectedRow.setSubEntryEntityKey(srcSubEntryKey);
			}else{
				// Line-level rows skip the running total and set drawqty to their own changeqty.
				// deliveryDrawQty keeps its last value but is used only when a sub entry id is
				// present.
				drawQty = changeQty;
			}

			// Values are written on the in-memory bill for every row; the single save after the
			// loop persists them all.
			updateUpBillDrawQty(dataEntity,entryPkValue,subEntityPkValue,drawQty,deliveryDrawQty);

			listSelectedRows.add(listSelectedRow);
		}

		//更新上级单据提货数量
		SaveServiceHelper.update(dataEntity);
	}

	/**
	 * 部分下推下级单据时的单据数据
	 * @param map
	 * @param listSelectedRow
	 * @param saleOrder
	 * @param entryKey
	 * @param rowIndex
	 */
	private static void getBillSelectedRow(Map<String, Object> map,ListSelectedRow listSelectedRow,DynamicObject saleOrder,
			String entryKey,int rowIndex) {
		// Reads the entry collection named by entryKey, while the draw quantity update always uses
		// goodsentryentity.
		DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection(entryKey);
		if(CollectionUtils.isEmpty(goodsEntryEntity)) {
			return;
		}

		// The bill type id comes from the map's basebilltypeid, not from the bill itself as in the
		// whole-bill case.
		long entryPkValue = CommonUtil.formatObejctToLong(map.get("entryid"));
		long billTypeId = CommonUtil.formatObejctToLong(map.get("basebilltypeid"));
		String srcBillNo = DynamicObjectUtils.getString(saleOrder,"billno");
		String srcBillStatus = DynamicObjectUtils.getString(saleOrder,"billstatus");

		listSelectedRow.setPrimaryKeyValue(saleOrder.getPkValue());
		listSelectedRow.setEntryPrimaryKeyValue(entryPkValue);
		listSelectedRow.setEntryEntityKey(entryKey);
		listSelectedRow.setBillNo(srcBillNo);
		listSelectedRow.setBillStatus(srcBillStatus);
		listSelectedRow.setBillTypeID(billTypeId);
		listSelectedRow.setMainOrgId(1L);
		listSelectedRow.setRowKey(rowIndex++);
	}

	/**
	 * 更新上级单据提货数量
	 * @param dataEntity
	 * @param entryPkValue
	 * @param subEntryPkValue
	 * @param drawQty
	 */
	private static void updateUpBillDrawQty(DynamicObject dataEntity,long entryPkValue,long subEntryPkValue,BigDecimal drawQty,BigDecimal deliveryDrawQty) {
		DynamicObjectCollection goodsEntryEntity = dataEntity.getDynamicObjectCollection("goodsentryentity");
		// A missing line id or a total of zero returns early, so the existing drawqty and
		// deliverydrawqty stay as they are; for example changeqty 3 then -3 on one line leaves
		// drawqty at 3.
		if(CollectionUtils.isEmpty(goodsEntryEntity) || entryPkValue <= 0 || drawQty.compareTo(BigDecimal.ZERO) == 0){
			return;
		}

		// Lines and deliveries are found by comparing their id field with the primary key taken
		// from the data map.
		DynamicObject goodsEntry = goodsEntryEntity.stream().filter(a-> a.getLong("id")== entryPkValue).findFirst().orElse(null);
		if(goodsEntry != null){
			// Overwrites rather than adds, so the caller has to pass the running total.
			goodsEntry.set("drawqty", drawQty);
			if(subEntryPkValue > 0){
				DynamicObjectCollection deliveryEntryEntity = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
				if(!CollectionUtils.isEmpty(deliveryEntryEntity)){
					// A sub entry id with no matching delivery still updates the line's drawqty.
					deliveryEntryEntity.stream().filter(a-> a.getLong("id")== subEntryPkValue).findFirst().ifPresent(deliveryEntry -> {
						deliveryEntry.set("deliverydrawqty", deliveryDrawQty);
					});
				}
			}
		}
	}

	/**
	 * 设置已提货数量为0
	 * @param saleOrder
	 */
	public static void setDrawQtyZero(DynamicObject saleOrder) {
		// An order with no goods lines returns without saving.
		DynamicObjectCollection goodsEntryEntity = saleOrder.getDynamicObjectCollection("goodsentryentity");
		if(CollectionUtils.isEmpty(goodsEntryEntity)){
			return;
		}

		// Every line and every delivery under it is reset, whatever its current value.
		for (DynamicObject goodsEntry : goodsEntryEntity) {
			//单据行已提货数量
			goodsEntry.set("drawqty", BigDecimal.ZERO);

			DynamicObjectCollection deliveryEntryEntity = goodsEntry.getDynamicObjectCollection("salesorderdelivery");
			if(!CollectionUtils.isEmpty(deliveryEntryEntity)){
				for (DynamicObject deliveryEntry : deliveryEntryEntity) {
					deliveryEntry.set("deliverydrawqty", BigDecimal.ZERO);
				}
			}
		}

		// One save at the end persists all the resets together.
		SaveServiceHelper.update(saleOrder);
	}
}
