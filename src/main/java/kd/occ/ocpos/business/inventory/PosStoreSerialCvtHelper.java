/*
 * Copies serial-number relations from source bill entries onto the target bill entries generated
 * from them. storeSnCvtBill uses the source/target entity pair to choose the bill type, entry
 * entity and the relation entities to read and write. It then loads the target entries with their
 * source entry ids and reads the matching serial rows from the source relation entity.
 * saveBillSNRelation builds one relation record per target entry, adds one sub-entry per serial
 * and increments qty, then saves them all with one "save" operation. Unlisted pairs and empty id
 * sets write nothing.
 */
package kd.occ.ocpos.business.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 零售单据转单序列号 关联
 */
public class PosStoreSerialCvtHelper {
	
	private static Log log = LogFactory.getLog(PosStoreSerialCvtHelper.class);
	/**
	 * snnumber comes from the relation's sub-entry, so each result row carries one serial number
	 * together with its header's entryid.
	 */
	private static final String KEY_SELECT_FEILD = "billtype,entrykey,billid,entryid,entryentity.snnumber as snnumber" ;
	
	/**
	 * targetBillIds must be ids of targetEntityNumber bills whose entries hold the source entry id
	 * in srcbillentryid.
	 */
	public static void storeSnCvtBill(String sourceEntityNumber,String targetEntityNumber,Set<Object> targetBillIds) {
		String keyEntryEntity ="billentry";
		String keySrcBillEntryId="srcbillentryid"; 
		String keySBillSnRelation = "ocpos_billsnrelation";   //零售单据序列号关联表
		String keyTBillSnRelation = "sbs_billsnrelation";   //序列号关联表
		log.info("审核保存序列号2:"+sourceEntityNumber + ","+targetEntityNumber);
		String keyBill = "";
 		// In every branch keyBill equals the target entity number; a pair not listed returns
 		// before any query.
 		if ("ocpos_store_receive".equals(sourceEntityNumber) && "ocpos_store_purrefapply".equals(targetEntityNumber)) {
			keyBill = "ocpos_store_purrefapply";     //零售收货单转退货申请单		
		}
		else if ("ocpos_store_purrefapply".equals(sourceEntityNumber) && "im_purinbill".equals(targetEntityNumber)) {
			keyBill = "im_purinbill";     //零售退货申请单转采购入库单			
		}
		else if("ocpos_store_delivery".equals(sourceEntityNumber) && "im_otheroutbill".equals(targetEntityNumber)) {
			keyBill = "im_otheroutbill";     //零售发货单转其他出库单		
		}
		else if("ocpos_store_delivery".equals(sourceEntityNumber)&& "im_transoutbill".equals(targetEntityNumber)) {
			keyBill = "im_transoutbill";     //零售发货单转调拨出库单			
		}
 		else if("im_transoutbill".equals(sourceEntityNumber) && "ocpos_store_receive".equals(targetEntityNumber)) {
			// This branch alone reads from sbs_billsnrelation and writes to ocpos_billsnrelation,
			// the reverse of the defaults. It also uses entryentity as the target entry entity.
			keyBill = "ocpos_store_receive";     //调拨出库单转零售收货单
			keyEntryEntity = "entryentity";
			keySBillSnRelation = "sbs_billsnrelation";   //序列号关联表
			keyTBillSnRelation = "ocpos_billsnrelation";   //零售单据序列号关联表
		}
 		else if("pm_purorderbill".equals(sourceEntityNumber) && "ocpos_store_receive".equals(targetEntityNumber)) {
			keyBill = "ocpos_store_receive";     //采购订单转零售收货单
			
		}
 		else if("ocpos_store_receive".equals(sourceEntityNumber) && "im_transinbill".equals(targetEntityNumber)) {
 			keyBill = "im_transinbill"; //零售收货单转调拨入库单	
 		}
 		else if("ocpos_store_receive".equals(sourceEntityNumber) && "im_otherinbill".equals(targetEntityNumber)) {
 			keyBill = "im_otherinbill"; //零售收货单转其他入库单			
 		}	
 		else if("ocpos_store_receive".equals(sourceEntityNumber) && "im_purinbill".equals(targetEntityNumber)) {
 			keyBill = "im_purinbill"; //零售收货单转采购入库单 
 		}	
 		else {
 			return ;
 		}
   
		// This check runs only after the pair matched; an empty id set ends the method without
		// queries.
		if(targetBillIds == null || targetBillIds.size() ==0 ) {
			return;
		}
		
		QFilter filter = new QFilter("id", "in", targetBillIds.toArray());
		// One row per target entry: id is the bill id, entryid the entry id, plus the source entry
		// id, material and unit.
		DynamicObjectCollection billDataEntry = QueryServiceHelper.query(targetEntityNumber, "id,"+keyEntryEntity+".id as entryid,"+keyEntryEntity+"."+keySrcBillEntryId + 
				","+keyEntryEntity+".material.id as materialid,"+keyEntryEntity+".unit.id as unitid",filter.toArray());
		
		List<Long> lstSrcEntryId = new ArrayList<Long>(0);   //源单分录ID	
		log.info("审核保存序列号3入库单物料行:"+ billDataEntry.size());
		for (DynamicObject dataEntity : billDataEntry) {
			long srcEntryId = DynamicObjectUtils.getLong(dataEntity,keyEntryEntity+"."+keySrcBillEntryId);		
			// Several target entries built from one source entry add its id only once.
			if(!lstSrcEntryId.contains(srcEntryId)) {
				lstSrcEntryId.add(srcEntryId);
			}				
		}	
		 
		log.info("审核保存序列号4零售收货单序列号行:"+ StringUtils.join(lstSrcEntryId.toArray(),","));
		
		//查询序列号信息
		filter = new QFilter("entryid", "in", lstSrcEntryId.toArray());		
		DynamicObjectCollection docBillSnRelation = QueryServiceHelper.query(keySBillSnRelation, KEY_SELECT_FEILD, filter.toArray());
		log.info("审核保存序列号5零售收货单序列号行:"+ docBillSnRelation.size());
		if (CollectionUtils.isEmpty(docBillSnRelation)) {
			return;
		}
		
		saveBillSNRelation(docBillSnRelation,keySrcBillEntryId,billDataEntry,keyTBillSnRelation,keyBill,keyEntryEntity);
	}
	
	/**
	 * Groups serial rows by target entry into new relation records of entity keyBillSnRelation.
	 * billDataEntry rows need id, entryid, unitid, materialid and the source-entry field.
	 */
	public static void saveBillSNRelation(DynamicObjectCollection docBillSnRelation,String keySrcBillEntryId,DynamicObjectCollection billDataEntry,
			                  String keyBillSnRelation,String keyBill,String keyEntryEntity) {
		List<DynamicObject> lstBillSNRelation = new ArrayList<DynamicObject>(0);
		for (DynamicObject doBillSnRelation : docBillSnRelation) {
			long entryId = DynamicObjectUtils.getLong(doBillSnRelation, "entryid");
			// Takes the first target entry pointing at this source entry. If source entry 10 was
			// split into target entries 21 and 22, every serial of 10 goes to 21.
			DynamicObject doEntry = billDataEntry.stream().filter(x -> DynamicObjectUtils.getLong(x, keyEntryEntity+"."+keySrcBillEntryId) == entryId).findFirst().orElse(null);
			if (doEntry == null) {
				continue;
			}
			
			long billPkValue = DynamicObjectUtils.getLong(doEntry,"id");
			long entryPkValue = DynamicObjectUtils.getLong(doEntry,"entryid");
			long unitId = DynamicObjectUtils.getLong(doEntry,"unitid");
			long materialId = DynamicObjectUtils.getLong(doEntry,"materialid");
			log.info("审核保存序列号7物料和计量单位:" + materialId + ","+unitId);
			// A target entry without unit or material gets no relation, and its serials are
			// dropped.
			if (unitId== 0 || materialId == 0) {
				continue;
			}
			
			String serialNo = DynamicObjectUtils.getString(doBillSnRelation,"snnumber");
			log.info("审核保存序列号8序列号:" + serialNo);
			if (kd.bos.orm.util.StringUtils.isEmpty(serialNo)) {
				continue;
			}
			
			//获取序列号主表
			DynamicObject billSNRelation = lstBillSNRelation.stream().filter(x -> DynamicObjectUtils.getLong(x,"entryid") == entryPkValue).findFirst().orElse(null);		
			if (billSNRelation ==null) {
				billSNRelation = BusinessDataServiceHelper.newDynamicObject(keyBillSnRelation);
				
				billSNRelation.set("billtype", keyBill);
				billSNRelation.set("entrykey", keyEntryEntity);
				billSNRelation.set("billid", billPkValue);
				billSNRelation.set("entryid", entryPkValue);
				billSNRelation.set("material", materialId);
				billSNRelation.set("unit", unitId);				
				lstBillSNRelation.add(billSNRelation);
			}
				
			// A record already added to the list stays there even if its serial is skipped here.
			DynamicObjectCollection docSNEntry = DynamicObjectUtils.getDynamicObjectCollection(billSNRelation,"entryentity");
			if (docSNEntry == null) {
				continue;
			}

			Integer qty = (Integer)billSNRelation.get("qty");
			// qty grows by one per serial added, e.g. three serials raise it by 3.
			billSNRelation.set("qty", qty + 1);
			
			DynamicObject doSNEntry = (DynamicObject)docSNEntry.getDynamicObjectType().createInstance();
			// seq is the 1-based position; with two entries already present the new one gets 3.
			doSNEntry.set("seq", docSNEntry.size() + 1);
			doSNEntry.set("snnumber", serialNo);
			docSNEntry.add(doSNEntry);
		}
		
		MainEntityType type = EntityMetadataCache.getDataEntityType("sbs_billsnrelation");
		// The serialized text is used only in the log line below and does not change what is
		// saved.
		String ser = DynamicObjectSerializeUtil.serialize(lstBillSNRelation.toArray(), type);
		log.info("审核保存序列号9:" + ser);
	   
		//更新序列号
		if (lstBillSNRelation.size() > 0) {
			OperationServiceHelper.executeOperate("save", keyBillSnRelation, lstBillSNRelation.toArray(new DynamicObject [0]), null); 
		}
	}
}
