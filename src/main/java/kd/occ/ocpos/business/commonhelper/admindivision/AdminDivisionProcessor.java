/*
 * Loads an administrative division and walks up its parent chain, returning the divisions as
 * entity objects or as a JSON array. getParentDivisionList starts at the given id and recursively
 * follows each record's parent reference, with one query per level. The list therefore runs from
 * the given division up to the topmost one. getParentDivisions reuses that list and maps each
 * entry to its id, name and level.
 */
package kd.occ.ocpos.business.commonhelper.admindivision;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/*** 获取行政区域处理类
 */
public class AdminDivisionProcessor {

	private static final String T_ADMINDIVISION = "bd_admindivision";
	
	/**
	 * 获取指定行政区域及其所有上级
	 * @param adminDivisionId 行政区域ID
	 * @return
	 */
	public List<DynamicObject> getParentDivisionList(Object adminDivisionId){
		List<DynamicObject> divisionList = new ArrayList<>(4);
		addParentDivision(divisionList,adminDivisionId);
		return divisionList;
	}

	/**
	 * 获取指定行政区域及其所有上级(以JSON数组形式返回)
	 * @param adminDivisionId 行政区域ID
	 * @return
	 */
	public Object getParentDivisions(Object adminDivisionId) {
		List<DynamicObject> divisionList = getParentDivisionList(adminDivisionId);
		if(CollectionUtils.isEmpty(divisionList)){
			// An id that matches no record gives null, not an empty array.
			return null;
		}
		List<JSONObject> jsonList = new ArrayList<>(4);
		JSONObject json;
		for(DynamicObject division:divisionList){
			json = new JSONObject();
			json.put("id", division.getPkValue());
			json.put("name", division.getString("name"));
			json.put("levelId", division.getInt("level"));
			jsonList.add(json);
		}
		return JSONObject.toJSON(jsonList);
	}
	

	private void addParentDivision(List<DynamicObject> divisionList,Object adminDivisionId) {
		DynamicObject adminDivision = getAdminDivision(adminDivisionId);
		// Recursion stops at an id with no record, or at a record with no parent.
		if(adminDivision!=null){
			divisionList.add(adminDivision);
			DynamicObject parentAdminDivision = adminDivision.getDynamicObject("parent");
			if(parentAdminDivision!=null){
				addParentDivision(divisionList,parentAdminDivision.getPkValue());
			}
		}
	}

	/***
	 * 根据adminDivisionId获取行政区域对象
	 * @param adminDivisionId 行政区域ID
	 * @return
	 */
	public DynamicObject getAdminDivision(Object adminDivisionId) {
		ORM orm = ORM.create();
		QFilter filter = new QFilter("id", "=", adminDivisionId);
		return orm.queryOne(T_ADMINDIVISION, filter.toArray());
	}
	
}
