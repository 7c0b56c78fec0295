/*
 * Rounds quantities to the precision configured on a measurement unit, taking the unit's precision
 * as the scale and its precisionaccount value, mapped through PrecisionAccountEnum, as the
 * rounding rule. The three overloads differ only in where the unit comes from: a form model field,
 * a bd_measureunits id, or an already loaded unit object; each returns the quantity unchanged when
 * no unit is found.
 */
package kd.occ.ocpos.business.commonhelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocpos.common.enums.PrecisionAccountEnum;

/**
 * 
 * @Description 数量保留精度与四舍五入规则
 */
public class PrecisionAccountHelper {
	/**
	 * @Description 计算并处理单位精度
	 * @param model
	 * @param fieldName
	 * @param rowIndex
	 * @param srcQty
	 * @return
	 */
	public static BigDecimal dealWithprecision(IDataModel model,String fieldName,int rowIndex,BigDecimal srcQty) {
		DynamicObject unit=null;
		// A rowIndex of -1 reads the unit from a header field, any other value reads it from that
		// entry row.
		if(rowIndex==-1) {
			 unit=(DynamicObject) model.getValue(fieldName);
		}else {
			 unit=(DynamicObject) model.getValue(fieldName,rowIndex);
		}
		if(unit==null) return srcQty;
		return srcQty.setScale(unit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
	}
	
	
	public static BigDecimal dealWithprecision(long unitId,BigDecimal srcQty) {
		// A non-positive id skips the query and returns the quantity as given.
		if(unitId<=0)return srcQty;
		
		QFilter qFilter=new QFilter("id", "=", unitId);
		String selectFields = "id,precisionaccount,precision";
		DynamicObjectCollection unitColl=BaseDataServiceHelper.queryBaseData("bd_measureunits", 0L, qFilter, selectFields);
		if(unitColl==null||unitColl.size()==0) {
			return srcQty;
		}
		return dealWithprecision(unitColl.get(0),srcQty);
	}
	
	public static BigDecimal dealWithprecision(DynamicObject unitDynObj,BigDecimal srcQty) {
		if(unitDynObj==null) return srcQty;
		return srcQty.setScale(unitDynObj.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unitDynObj.getInt("precisionaccount")));
	}
}
