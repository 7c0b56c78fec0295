/*
 * Gives callers static access to online-store configuration lookups and checks. Each method passes
 * its arguments unchanged to a single OlstoreConfigProcessor instance and returns that processor's
 * result as is. The instance is created when the class loads and is shared by every caller, so no
 * setup call is needed first.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public class OlstoreConfigHelper {

	/**
	 * This one instance serves all static methods of the class.
	 */
	private static final OlstoreConfigProcessor processer = new OlstoreConfigProcessor();

	/**
	 * Still forwards to the processor even though it is marked SdkDeprecated.
	 */
	@SdkDeprecated
	public static DynamicObject getOlstoreConfig() {
		return processer.getOlstoreConfig();
	}
	
	public static void saveAuditInfo(String entityId, List<Object> ids) {
		processer.saveAuditInfo(entityId, ids);
	}

	/**
	 * The return value and its meaning come entirely from the processor; this method adds no logic
	 * of its own.
	 */
	public static String checkWindowSingle(Object id, List<String> customerIds, Date startTime,
			Date endTime) {
		return processer.checkWindowSingle(id, customerIds, startTime, endTime);
	}

	public static List<String> getItemClassByItemId(long itemid) {
		return processer.getItemClassByItemId(itemid);
	}

	public static List<String> checkScrollImageCustomerDuplicate(List<String> customerids) {
		return processer.checkScrollImageCustomerDuplicate(customerids);
	}

	public static JSONObject getItemRecomList(long customerId,String operatingSelect) {
		return processer.getItemRecomList(customerId,operatingSelect);
	}

	public static DynamicObject getDefaultOlsCustomer() {
		return processer.getDefaultOlsCustomer();
	}

	public static List<Object> getOlsDefalutSearchId(String filterValue, String entityId) {
		return processer.getOlsDefalutSearchId(filterValue, entityId);
	}

	public static List<Long> getOlsCustomerBizGroup(List<Long> customerIds) {
		return processer.getOlsCustomerBizGroup(customerIds);
	}

	public static DynamicObject[] getOlsScrollImage(long customerId) {
		return processer.getOlsScrollImage(customerId);
	}

	/**
	 * startPage and pageSize are passed through unchanged; how pages are counted is decided by the
	 * processor.
	 */
	public static Map<String, List<JSONObject>> getOlsWindowList(long customerId, int startPage, int pageSize) {
		return processer.getOlsWindowList(customerId, startPage, pageSize);
	}

	public static Date getOlsWindowEndTime(String windowId) {
		return processer.getOlsWindowEndTime(windowId);
	}

}
