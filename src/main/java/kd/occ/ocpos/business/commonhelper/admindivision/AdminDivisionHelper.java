/*
 * Static entry points that look up an administrative division together with its chain of parent
 * divisions. Both calls delegate to one shared processor, which keeps no per-call state.
 */
package kd.occ.ocpos.business.commonhelper.admindivision;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/*** 行政区域帮助类
 */
public class AdminDivisionHelper {
	private static final AdminDivisionProcessor processer = new AdminDivisionProcessor();
	
	/***
	 * 获取指定行政区域及其所有上级
	 * @param adminDivisionId：行政区域ID
	 * @return
	 */
	public static List<DynamicObject> getParentDivision(Object adminDivisionId){
		return processer.getParentDivisionList(adminDivisionId);
	}
	
	/***
	 * 获取指定行政区域及其所有上级(以JSON数组形式返回)
	 * @param adminDivisionId 行政区域ID
	 * @return
	 */
	public static Object getParentDivisions(Object adminDivisionId){
		return processer.getParentDivisions(adminDivisionId);
	}
	
}
