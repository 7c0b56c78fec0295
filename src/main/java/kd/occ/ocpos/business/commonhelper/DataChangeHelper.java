/*
 * Wraps IDataModel.setValue so a per-thread flag exists only for one assignment; the two overloads
 * differ only in targeting a field or an entry row.
 */
package kd.occ.ocpos.business.commonhelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 数据变更操作辅助类
 * 赋值期间通过线程变量标记本次赋值是否触发值变更事件，赋值完成后清除标记。
 * 
 */
public class DataChangeHelper {
	
	public static final ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();
	
	public static void setValue(IDataModel model, String key, Object value, boolean isTriggerChangeEvent) {
		//动态对象取主键值赋值
		triggerChangeEventLocal.set(isTriggerChangeEvent);
		try {
			model.setValue(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		} finally {
			// Removing in finally keeps the flag from outliving an assignment that throws; outside
			// setValue the flag reads null.
			triggerChangeEventLocal.remove();
		}
	}
	
	public static void setValue(IDataModel model, String key, Object value, int rowIndex, boolean isTriggerChangeEvent) {
		triggerChangeEventLocal.set(isTriggerChangeEvent);
		try {
			model.setValue(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, rowIndex);
		} finally {
			triggerChangeEventLocal.remove();
		}
	}
}
