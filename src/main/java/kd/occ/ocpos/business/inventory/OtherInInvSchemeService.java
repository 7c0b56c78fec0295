/*
 * Supplies default owners and keepers, enablement of keeper fields and F7 owner filters for a
 * bill's entry rows, all backed by a string key/value cache. The constructor that takes a form
 * view marks the service as a form page and uses that view's page cache. The other constructors
 * use a local LRU cache sized from the bill's entry count, so bill must be set before the first
 * cache access. Owner lists combine the organizations reached from the org's inventory view into
 * the accounting view with the org's company, cached as comma-joined ids. Enable setters need a
 * view.
 */
package kd.occ.ocpos.business.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.LRUCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 *  库存方案服务
 *  分为表单页面（使用页面缓存）和非表单页面（使用本地缓存）
 *
 */
public class OtherInInvSchemeService {

    /**
     * Stays null unless the form-view constructor or setView supplies it; the enable setters
     * dereference it.
     */
    protected IFormView view = null;

	public DynamicObject getBill() {
		return bill;
	}

	public void setBill(DynamicObject bill) {
		this.bill = bill;
	}

	/**
	 * Header fields are read straight from this object, and row fields from its entryentity
	 * collection.
	 */
	protected DynamicObject bill = null;
	/**
	 * True only after the form-view constructor; setView does not change it, so the cache stays
	 * local in that case.
	 */
	private boolean formPage = false;
	public OtherInInvSchemeService(){

	}

	public OtherInInvSchemeService(DynamicObject bill) {
		this.bill = bill;
	}

	public OtherInInvSchemeService(IFormView view) {
		this.view = view;
		this.bill = view.getModel().getDataEntity(true);
		this.formPage = true;
	}

	/**
	 * Returns null without a view, which turns page-cache reads into misses and writes into
	 * no-ops.
	 */
	private IPageCache getPageCache(){
		if(view == null){
			return null;
		}
		IPageCache pageCache = view.getService(IPageCache.class);
		return pageCache;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	private LRUCache<String,String> localCache = null;

	/**
	 * 非表单页面使用的本地缓存
	 * @return 本地缓存
	 */
	private LRUCache<String,String> getLocalCache(){
		// Built once on first use with capacity 2n + 1 for n entry rows, e.g. 5 rows give 11;
		// later changes in row count do not resize it.
		if(localCache != null){
			return localCache;
		}
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
		int size = entrys.size();
		//容量为分录行数的两倍加一
		localCache = new LRUCache<>((size * 2) + 1);
		return localCache;
	}

	/**
	 * A null result means the key was never cached.
	 */
	protected String getCache(String key){
		String value = null;
		if(formPage){
			IPageCache pageCache = getPageCache();
			if(pageCache != null){
				value = pageCache.get(key);
			}
		}else {
			value = getLocalCache(). get(key);
		}
		return value;
	}

	protected void putCache(String key,String value){
		if(formPage){
			IPageCache pageCache = getPageCache();
			if(pageCache != null){
				pageCache.put(key,value);
			}
		}else {
			getLocalCache().put(key,value);
		}
	}
	public IFormView getView() {
		return view;
	}

	public Object getValue(String key){
		return bill.get(key);
	}

	public Object getValue(String key,int i){
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
		return entrys.get(i).get(key);
	}

	/**
	 * The first lookup for an org queries the company and caches its id, or the sentinel when
	 * there is none. Later lookups parse the cached id or return null for the sentinel without
	 * querying again. A null org returns null.
	 */
	protected Long getCompanyByOrg(Long bizOrgId){
		Long settleOrgId = null;
		if(bizOrgId != null){
			String nullStr = "empty";
			String cacheKey = "settleOrgIdcache_"+bizOrgId;
			String settleOrgIdStr = getCache(cacheKey);
			if(settleOrgIdStr == null){
				settleOrgId = queryCompanyId(bizOrgId);
				if(settleOrgId != null && StringUtils.isNotEmpty(settleOrgId.toString())){
					putCache(cacheKey,settleOrgId.toString());
				}else {
					putCache(cacheKey,nullStr);
				}
			}else{
				if(!nullStr.equals(settleOrgIdStr)){
					settleOrgId = Long.valueOf(settleOrgIdStr);
				}
			}

		}
		return settleOrgId;
	}

	/**
	 * Reads the company id from the map that OrgUnitServiceHelper returns; a null map gives null.
	 */
	private Long queryCompanyId(Long bizOrgId){
		Long settleOrgId = null;
		Map<String,Object> map = OrgUnitServiceHelper.getCompanyByOrg(bizOrgId,false,true);
		if(map != null){
			settleOrgId = (Long)map.get("id");
		}
		return settleOrgId;
	}
	// 根据组织返回货主列表，结果缓存为逗号分隔的字符串
	protected List<Object> getOwnerList(DynamicObject org){
		// A fresh query result is cached comma-joined; an empty result is cached as an empty
		// string, which later reads turn into an empty list without querying again.
		List<Object> array = new ArrayList<>();
		if(org != null){
			Long orgId = (Long)org.getPkValue();
			String cacheKey = "ownercache_"+ orgId;
			String ownerArrayStr = getCache(cacheKey);
			if(ownerArrayStr == null){
				array = queryOwnerList(orgId);
				ownerArrayStr = StringUtils.join(array,",");
				putCache(cacheKey,ownerArrayStr);
			}else if(StringUtils.isNotEmpty(ownerArrayStr)){
				// Cached ids are parsed back as Long values.
				String[] ownerArray = ownerArrayStr.split(",");
				for(String owner : ownerArray) {
					array.add(Long.valueOf(owner));
				}
			}
		}
		return array;
	}
	//根据组织ID去查询
	//先放入委托核算的库存组织，然后再放入对应的法人组织
	private List<Object> queryOwnerList(Long orgId){
		// Order matters: the organizations from getOwners come first and the company last, and
		// getDefOwerValue takes element 0 as the default owner.
		List<Object> array = new ArrayList<>();

		//通过组织ID去查询库存主组织
		List<Object> ownerArray = OtherInInvSchemeService.getOwners(orgId);
		array.addAll(ownerArray);

		Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId,false,true);
		Object settleOrgId = null;
		if(companyByOrg != null){
			settleOrgId = companyByOrg.get("id");
			if(settleOrgId != null && StringUtils.isNotEmpty(settleOrgId.toString())){
				array.add(settleOrgId);
			}
		}
		return array;
	}

	//通过组织ID去查询库存主组织
	public static ArrayList<Object> getOwners(Long orgId){
		ArrayList<Object> array = new ArrayList<>();
		//如果为空，返回空数组
		if(orgId ==null){
			return array;
		}
		// Looks up accounting-view organizations for the inventory-view org, then copies them in
		// order while dropping duplicates.
		List<Long> ownerOrgs = OrgUnitServiceHelper.getFromOrgs(OrgViewTypeEnum.IS_INVENTORY.getViewType(),
				orgId, OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
		//去重后存入获得的组织
		if(ownerOrgs !=null && ownerOrgs.size()>0){
			for (int i = 0; i < ownerOrgs.size(); i++) {
				Long ownerOrgId = ownerOrgs.get(i);
				if(!array.contains(ownerOrgId)){
					array.add(ownerOrgs.get(i));
				}
			}
		}
		return array;
	}

	public boolean isFormPage() {
		return formPage;
	}

	protected void setKeeperOwnerEnable(int rowIndex,String keeperOwnerType, String keeperOwnerKey) {
		IFormView view = getView();
		setKeeperOwnerEnable(view,rowIndex,keeperOwnerType,keeperOwnerKey);
	}

	/**
	 * An empty type or bos_org disables the field on that row, bd_customer and bd_supplier enable
	 * it, and any other type leaves the field as it is.
	 */
	private void setKeeperOwnerEnable(IFormView view,int rowIndex,String keeperOwnerType, String keeperOwnerKey) {
		if (StringUtils.isEmpty(keeperOwnerType)){
			view.setEnable(false,rowIndex,new String[]{keeperOwnerKey});
			return;
		}

		switch (keeperOwnerType) {
			// 组织
			case ("bos_org"):
				view.setEnable(false, rowIndex, new String[]{keeperOwnerKey});
				break;
			// 客户供应商
			case ("bd_customer"):
			case ("bd_supplier"):
				view.setEnable(true, rowIndex, new String[]{keeperOwnerKey});
				break;
			default:
		}
	}


	/**
	 * 获取货主默认值
	 * @param type 货主类型
	 * @param i 行号
	 * @return 货主默认值
	 */
	public Object getDefalutOwner(String type ,int i){
		return getDefOwerValue(type);
	}

	/**
	 * 获取保管者默认值
	 * @param type 保管者类型
	 * @param i 行号
	 * @return 保管者默认值
	 */
	public Object getDefalutKeeper(String type ,int i){
		return getDefalutKeeper(type);
	}

	/**
	 * 获取转出货主默认值
	 * @param type 转出货主类型
	 * @param i 行号
	 * @return 转出货主默认值
	 */
	public Object getDefalutOutOwner(String type ,int i){
		return getDefOwerValue(type);
	}

	/**
	 * 获取转出保管者默认值
	 * @param type 转出保管者类型
	 * @param i 行号
	 * @return 转出保管者默认值
	 */
	public Object getDefalutOutKeeper(String type ,int i){
		return getDefalutKeeper(type);
	}

	/**
	 * 保管者设置是否enable
	 * @param rowIndex 行号
	 */
	public void setKeeperEnable(int rowIndex) {
		String keeperType = (String)getValue("keepertype",rowIndex);
		setKeeperOwnerEnable(rowIndex,keeperType, "keeper");
	}

	/**
	 * 保管者设置是否enable
	 * @param row 分录行
	 */
	public void setKeeperEnable(RowDataEntity row) {
		DynamicObject entry = row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String ownerType = entry.getString("keepertype");
		setKeeperOwnerEnable(rowIndex, ownerType,"keeper");
	}

	/**
	 * 转出保管者设置是否enable
	 * @param rowIndex 行号
	 */
	public void setOutKeeperEnable(int rowIndex) {
		String outKeeperType = (String)getValue("outkeepertype",rowIndex);
		setKeeperOwnerEnable(rowIndex, outKeeperType,"outkeeper");
	}

	/**
	 * 转出保管者设置是否enable
	 * @param row 分录行
	 */
	public void setOutKeeperEnable(RowDataEntity row) {
		DynamicObject entry = row.getDataEntity();
		int rowIndex = row.getRowIndex();
		String ownerType = entry.getString("outkeepertype");
		setKeeperOwnerEnable(rowIndex, ownerType,"outkeeper");
	}

	/**
	 * 货主单独设置f7过滤
	 * @param e F7选择事件
	 * @param i 行号
	 */
	public void setOwnerF7Select(BeforeF7SelectEvent e,int i) {
		handleOwnerAndOutOwnerF7Logic(e, "ownertype",i);
	}

	public void setOutOwnerF7Select(BeforeF7SelectEvent e,int i) {
		handleOwnerAndOutOwnerF7Logic(e, "outownertype" ,i);
	}

	/**
	 * For bos_org, the first owner from the header org's owner list; for bd_customer, the header
	 * customer. Any other type, bd_supplier included, gives null.
	 */
	private Object getDefOwerValue(String type){
		Object ownerId = null;
		if(StringUtils.isEmpty(type)){
			return null;
		}
		if("bos_org".equals(type)){
			DynamicObject orgDyc = (DynamicObject)getValue("org");
			List<Object> ownerCache = getOwnerList(orgDyc);
			if(ownerCache.size()>0){
				ownerId =ownerCache.get(0);
			}
		}else if("bd_customer".equals(type)){
			ownerId = getValue("customer");
		}
		return ownerId;
	}
	/**
	 * For bos_org, the header org's own id, or null when org is empty; for bd_customer, the header
	 * customer; otherwise null.
	 */
	private Object getDefalutKeeper(String type){
		Object keeperId = null;
		if(StringUtils.isEmpty(type)){
			return null;
		}
		DynamicObject orgDyc = (DynamicObject)getValue("org");
		if(orgDyc!= null&& "bos_org".equals(type)){
			keeperId = orgDyc.getPkValue();
		}else if("bd_customer".equals(type)){
			keeperId = getValue("customer");
		}
		return keeperId;
	}
	/**
	 * Customer and supplier owner types, and a missing org, leave the F7 list unfiltered.
	 * Otherwise the list is limited to the org's cached owner ids, and the orgFuncId custom
	 * parameter is set.
	 */
	private void  handleOwnerAndOutOwnerF7Logic(BeforeF7SelectEvent e,String type,int rowIndex){
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		Object ownerType = getValue(type,rowIndex);
		if("bd_customer".equals(ownerType)){
			return ;
		}
		if("bd_supplier".equals(ownerType)){
			return ;
		}
		DynamicObject orgDyc = (DynamicObject)getValue("org");
		// 组织
		if(orgDyc == null){
			return;
		}
		List<Object> ownerCache = getOwnerList(orgDyc);
		QFilter ownerFilter = new QFilter("id","in",ownerCache);
		showParameter.getListFilterParameter().setFilter(ownerFilter);
		showParameter.setCustomParam("orgFuncId","10");
	}
	
}
