/*
 * Forwards shared-inventory work to the remote "SharedInventoryService" of the "ococic" app
 * through DispatchServiceHelper: matching distribution warehouses, reserving stock for a bill and
 * releasing it. It also turns coordinates into a delivery address and an administrative division
 * id. If no coordinates are given, it uses the coordinates of the default store from the
 * online-store configuration. The only field is the logger, so calls can come in any order.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocdbd.business.miniprogram.MiniProgramHelper;

@SuppressWarnings("unchecked")
public class OlstoreInventoryProcessor {
	private static Log logger = LogFactory.getLog(OlstoreInventoryProcessor.class);

	/**
	 * 查询配送仓
	 * 
	 * @param jsonObjList
	 */
	public List<JSONObject> searchDistributionWarehouse(List<JSONObject> jsonObjList) {
		// 查询配送仓信息
		List<JSONObject> invAvaliableList = (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic",
				"SharedInventoryService", "matchDistributionWarehouse", new Object[] { jsonObjList });
		return invAvaliableList;
	}

	/**
	 * 根据经纬度获取收货地址与行政区划，未传经纬度时使用默认门店的经纬度
	 * 
	 * @param latitude
	 * @param longitude
	 */
	public JSONObject getDivisionIdByLatLng(String latitude, String longitude) {
		// The result starts with fallback address and district values, so every early or failed
		// path still returns a filled object.
		JSONObject result = new JSONObject();

		// 默认收货地址与行政区划
		result.put("address", "北京市东城区");
		result.put("districtId", 125);
		JSONObject json;
		if (StringUtils.isNotBlank(latitude) && StringUtils.isNotBlank(longitude)) {
			// The helper takes longitude first and latitude second, which is the reverse of this
			// method's parameter order; the call at the other branch keeps the same order.
			json = MiniProgramHelper.getDivisionIdByLatLng(longitude, latitude);
		} else {
			// This fallback needs an online-store configuration whose storeid points to an
			// ocdbd_channel record.
			DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
			long storeId = olstoreCogInfo.getLong("storeid.id");
			DynamicObject storeInfo = BusinessDataServiceHelper.loadSingle(storeId, "ocdbd_channel");
			BigDecimal lg = storeInfo.getBigDecimal("longitude");
			BigDecimal la = storeInfo.getBigDecimal("latitude");
			logger.info("获取线上门店配置信息里的默认门店经纬度：" + lg + "," + la);
			// If the default store has no coordinates, geocoding is skipped and the fallback
			// values are returned.
			if (lg == null || la == null) {
				return result;
			}
			json = MiniProgramHelper.getDivisionIdByLatLng(String.valueOf(lg), String.valueOf(la));
		}
		// A status of 0 means the reverse-geocode lookup succeeded; any other status keeps the
		// fallback values.
		if (json.getInteger("status") == 0) {
			JSONObject adinfo = json.getJSONObject("result").getJSONObject("ad_info");

			String nation = adinfo.getString("nation");
			String province = adinfo.getString("province");
			String city = adinfo.getString("city");
			String district = adinfo.getString("district");

			// 获取基础资料那里的省、市、区
			DynamicObject adminDivisionInfo = OlstoreStoreInfoHelper.getDivisionIdByAddress(nation, province, city,
					district);
			// The address and district are replaced only when the geocoded names match a division
			// record; otherwise the fallback stays even on success.
			if (adminDivisionInfo != null) {
				logger.info("根据经纬度查询区域districtId：" + adminDivisionInfo.getPkValue());
				StringBuilder sb = new StringBuilder();
				// The address joins province, city and district with no separator; the nation is
				// left out.
				sb.append(province).append(city).append(district);
				result.put("address", sb.toString());
				result.put("districtId", adminDivisionInfo.getPkValue());
			}
			return result;
		} else {
			return result;
		}

	}

	/**
	 * 释放共享库存
	 */
	public void reserveRemove(long billId) {
		DispatchServiceHelper.invokeBizService("occ", "ococic", "SharedInventoryService", "reserveRemove",
				new Object[] { billId });
	}

	/**
	 * 预占共享库存
	 */
	public List<JSONObject> reserve(DynamicObject dynamicObject) {
		return (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ococic", "SharedInventoryService",
				"reserve", new Object[] { dynamicObject });
	}
}
