/*
 * Collects the organizations the current user may use for a form and shapes them into flat tree
 * lists of string maps keyed id, number, name, longnumber, parentId and isleaf. The permission
 * methods ask PermissionServiceHelper for the user's permitted orgs, turn the answer into filters
 * on bos_org_structure, and pass them to rebuildPermissionOrgTree, which builds the node maps and,
 * when there are several roots, appends a synthetic root whose id is VIRTIUAL_ROOT_ID. Other
 * methods intersect that list with im_invstart rows whose startstatus is "B", then reduce it to
 * ids, combo items or one default org, reading the current org from RequestContext.
 */
package kd.occ.ocpos.business.commonhelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

public class OrgHelper {

	/**
	 * Entity queried by rebuildPermissionOrgTree for the org tree rows.
	 */
	public static final String EntityID_Org_structure = "bos_org_structure";
	
    /**
     * Id given to the synthetic root node; getHasPermissionOrg and getHasPermission skip it when
     * collecting ids, and as a 13-digit number it still parses with Long.valueOf.
     */
    private static final String VIRTIUAL_ROOT_ID = "9999999999999";
	
	/**
	 * 根据权限过滤组织
	 * 
	 * @param entityName 表单ID
	 * @return
	 */
	@SdkDeprecated
	public static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
		List<Map<String, String>> hasPermissionOrgs = getAllPermissionOrgs(entityName, orgViewType);
		if (CommonUtils.isNull(hasPermissionOrgs))
			return null;
		Map<Object, DynamicObject> tempInvStart = null;
		ArrayList<Long> orgIDs = new ArrayList<>();
		// For view type "05" the result is narrowed to orgs that own an im_invstart row with
		// startstatus "B"; if no such row is loaded the method returns null rather than an empty
		// list.
		if ("05".equals(orgViewType)) {// 存货核算组织
			QFilter qFilter = new QFilter("startstatus", "=", "B");
			tempInvStart = BusinessDataServiceHelper.loadFromCache("im_invstart", "id,org,startdate",
					new QFilter[] { qFilter });
			if (CommonUtils.isNull(tempInvStart))
				return null;

			for (DynamicObject invStart : tempInvStart.values()) {
				DynamicObject org = invStart.getDynamicObject("org");
				if (org != null) {
					orgIDs.add((Long) org.getPkValue());
				}
			}
		}

		List<Long> orgs = new ArrayList<Long>(0);
		// Ids come out in the tree order built by rebuildPermissionOrgTree, so orgs at higher
		// levels come first.
		for (Map<String, String> tempOrg : hasPermissionOrgs) {
			if (VIRTIUAL_ROOT_ID.equals(tempOrg.get("id")))
				continue;
			Long tempOrgId = Long.valueOf(tempOrg.get("id"));
			// The narrowing applies only when at least one im_invstart row had an org; if every
			// row lacked one, orgIDs stays empty and every permitted org passes.
			if (tempInvStart != null && orgIDs.size() != 0) {
				if (!orgIDs.contains(tempOrgId))
					continue;
			}
			orgs.add(tempOrgId);
		}
		return orgs;
	}

	/**
	 * 获取有权限的组织
	 * 
	 * @param formId
	 *            表单ID
	 * @return
	 */
	public static List<Map<String, String>> getAllPermissionOrgs(String formId, String orgViewType) {
		RequestContext requestContext = RequestContext.get();
		long userID = requestContext.getCurrUserId();
		// The app id is passed as null here, whereas getPermissionOrgs(formId, appId, orgViewType)
		// passes a real app id.
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, null, formId,
				"47150e89000000ac");
		QFilter filterTreetype = new QFilter("view.treetype", "=", orgViewType);// 组织权限树类型
		// When the user has permission on all orgs, no org id filter is added and only the view
		// type, default-view and freeze filters apply.
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			QFilter filterIsdefault = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
			filterTreetype = filterTreetype.and(filterIsdefault);
		}

		QFilter filterIsdefault = new QFilter("view.isdefault", "=", "1");
		QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
		// A null isfreeze counts as not frozen, so orgs with the field unset are kept.
		QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
		freezeFilter = freezeFilter.or(freezeFilter1);

		QFilter[] filterOrgs = new QFilter[] { filterTreetype, filterIsdefault, freezeFilter };
		return rebuildPermissionOrgTree(filterOrgs);
	}

	/**
	 * 重建权限组织树
	 * 
	 * @param filters
	 * @return
	 */
	public static List<Map<String, String>> rebuildPermissionOrgTree(QFilter[] filters) {
		if (filters == null)
			return new ArrayList<Map<String, String>>(0);

		// 根据过滤条件按层级查询组织列表
		DynamicObjectCollection orgCol = QueryServiceHelper.query(EntityID_Org_structure,
				"id, org.id org, org.number number,org.name name,longnumber,parent", filters, "level");
		if (CollectionUtils.isEmpty(orgCol))
			return new ArrayList<Map<String, String>>(0);

		List<Map<String, String>> treeList = new ArrayList<Map<String, String>>();
		Map<String, Map<String, String>> orgLongToOrg = new HashMap<>();
		List<String> rootList = new ArrayList<String>();
		Set<String> hasChildList = new HashSet<>();
		for (DynamicObject orgView : orgCol) {
			String longnumber = orgView.getString("longnumber");
			Map<String, String> org = new HashMap<String, String>();

			org.put("id", orgView.getString("org"));
			org.put("number", orgView.getString("number"));
			org.put("name", orgView.getString("name"));
			org.put("longnumber", longnumber);
			org.put("parentId", orgView.getString("parent"));
			org.put("isleaf", "1");

			// Org 100000 is always made a root, whatever its longnumber says.
			if (100000L == orgView.getLong("org")) {
				rootList.add(longnumber);
			} else {
				// The parent is found by dropping the last "!"-separated segment, e.g. "A!B!C"
				// looks up "A!B"; if that parent is absent from the filtered rows, for example
				// because the user lacks permission on it, the node becomes a root itself.
				String parentLongnumber = StringUtils.substringBeforeLast(longnumber, "!");
				Map<String, String> parent = orgLongToOrg.get(parentLongnumber);
				if (parent == null) {
					rootList.add(longnumber);
				} else {
					// A node starts as a leaf and is flipped to "0" only when a later row names it
					// as parent.
					parent.put("isleaf", "0");
					hasChildList.add(parentLongnumber);
				}
			}

			treeList.add(org);
			orgLongToOrg.put(longnumber, org);
		}

		// 处理根节点
		if (rootList.size() > 1) {
			Map<String, String> orgRoot = new HashMap<String, String>();
			orgRoot.put("id", VIRTIUAL_ROOT_ID);
			orgRoot.put("number", "0");
			orgRoot.put("name", "全部");
			orgRoot.put("longnumber", "0");
			orgRoot.put("parentId", "0");
			orgRoot.put("isleaf", "0");
			treeList.add(orgRoot);

			for (String longNumber : rootList) {
				Map<String, String> org = orgLongToOrg.get(longNumber);
				if (org == null)
					continue;

				org.put("parentId", VIRTIUAL_ROOT_ID);
				if (hasChildList.contains(longNumber)) {
					org.put("isleaf", "0");
				} else {
					org.put("isleaf", "1");
				}
			}
		}

		return treeList;
	}

	/**
	 * 获取默认组织
	 * 
	 * @param entityName
	 *            表单ID
	 * @return
	 */
	public static Long getDefaultOrg(String entityName) {
		// The view type comes from getOrgViewType, which returns the constant "03".
		String orgViewType = getOrgViewType();
		return getDefaultOrg(entityName, orgViewType);
	}

	/**
	 * Prefers the context org if permitted, else the first org in tree order; null when the
	 * permission list is null or empty.
	 */
	public static Long getDefaultOrg(String entityName, String orgViewType) {
		long orgId = RequestContext.get().getOrgId();
		List<Long> orgs = getHasPermissionOrg(entityName, orgViewType);
		if (orgs == null || orgs.isEmpty())
			return null;

		if (orgs.contains(orgId))
			return orgId;
		return orgs.get(0);

	}

	/**
	 * 获取组织视图类型
	 * 
	 * @return
	 */
	@SdkDeprecated
	public static String getOrgViewType() {
		return "03";
	}

	/**
	 * 获取有权限和启用的核算体组织
	 * 
	 * @param entityName
	 * @param orgViewType
	 * @return
	 */
	public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(String entityName, String orgViewType) {
		// Uses the app-aware getPermissionOrgs and returns null when either the permitted list or
		// the im_invstart list is empty, as well as when nothing matches.
		List<Map<String, String>> hasPermissionOrgs = getPermissionOrgs(entityName, orgViewType);// 获取有权限的组织
		if (null != hasPermissionOrgs && !hasPermissionOrgs.isEmpty()) {
			List<DynamicObject> startedInvOrg = getStartedInvOrgs();// 获取启用存货核算的组织
			if (null != startedInvOrg && !startedInvOrg.isEmpty()) {
				return getPermissionAndStartedInvOrg(hasPermissionOrgs, startedInvOrg);
			}
		}
		return null;
	}

	private static List<Map<String, String>> getPermissionAndStartedInvOrg(List<Map<String, String>> hasPermissionOrgs,
			List<DynamicObject> startedInvOrg) {
		// Orgs are matched by number, not id: an org is kept when any im_invstart row's org has
		// the same number, and the result keeps tree order and is null instead of empty.
		List<Map<String, String>> hasPermissionAndStartedInvOrg = new ArrayList<>(16);
		for (Map<String, String> org : hasPermissionOrgs) {
			String orgNumber = org.get("number");
			boolean isStarted = false;
			for (DynamicObject startedInv : startedInvOrg) {
				DynamicObject startedOrg = startedInv.getDynamicObject("org");
				if (null != orgNumber && !CommonUtils.isNull(startedOrg)) {
					if (orgNumber.equals(startedOrg.getString("number"))) {
						isStarted = true;
						break;
					}
				}
			}
			if (isStarted) {
				hasPermissionAndStartedInvOrg.add(org);
			}
		}
		if (hasPermissionAndStartedInvOrg.isEmpty()) {
			return null;
		}
		return hasPermissionAndStartedInvOrg;
	}

	/**
	 * 获取有权限的组织
	 * 
	 * @param entityName
	 * @param orgViewType
	 * @return
	 */
	public static List<Map<String, String>> getPermissionOrgs(String entityName, String orgViewType) {
		// The form's entity type id, not the form id itself, is handed on as the form id for the
		// permission check.
		String entityTypeId = FormMetadataCache.getFormConfig(entityName).getEntityTypeId();
		String appId = FormMetadataCache.getFormConfig(entityName).getAppId();
		return getPermissionOrgs(entityTypeId, appId, orgViewType);
	}

	/**
	 * 获取有权限和启用的核算体组织
	 * 
	 * @param hasPermissionOrgs
	 * @return
	 */
	public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(
			List<Map<String, String>> hasPermissionOrgs) {
		// Same flow as the entity-based overload, but with a permission list the caller already
		// holds.
		if (hasPermissionOrgs == null || hasPermissionOrgs.isEmpty()) {
			return null;
		} else {
			List<DynamicObject> startedInvOrg = getStartedInvOrgs();// 获取启用存货核算的组织
			if (startedInvOrg == null || startedInvOrg.isEmpty()) {
				return null;
			} else {
				return getPermissionAndStartedInvOrg(hasPermissionOrgs, startedInvOrg);
			}
		}
	}

	/**
	 * 获取有权限的组织
	 * 
	 * @param formId
	 * @param appId
	 * @param orgViewType
	 * @return
	 */
	public static List<Map<String, String>> getPermissionOrgs(String formId, String appId, String orgViewType) {
		RequestContext requestContext = RequestContext.get();
		long userID = requestContext.getCurrUserId();
		// Unlike getAllPermissionOrgs, the app id from the form config is passed to the permission
		// service.
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, appId, formId,
				"47150e89000000ac");

		QFilter filterTreeType = new QFilter("view.treetype", "=", orgViewType);// 组织权限树类型
		if (!hasPermOrgResult.hasAllOrgPerm()) {
			QFilter filterIsDefault = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
			filterTreeType = filterTreeType.and(filterIsDefault);
		}
		QFilter filterIsDefault = new QFilter("view.isdefault", "=", "1");
		QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
		QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
		freezeFilter = freezeFilter.or(freezeFilter1);
		QFilter[] filterOrgs = new QFilter[] { filterTreeType, filterIsDefault, freezeFilter };
		return rebuildPermissionOrgTree(filterOrgs);
	}

	/**
	 * 获取有权限和启用的核算体组织
	 * 
	 * @param hasPermissionOrgs
	 * @return
	 */
	public static List<ComboItem> getHasPermissionAndStartedInvOrgFilterColumns(
			List<Map<String, String>> hasPermissionOrgs) {
		List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(hasPermissionOrgs);
		if (orgs != null && !orgs.isEmpty()) {
			return HandleFilterColumns(orgs);
		} else {
			return null;
		}

	}

	/**
	 * Builds one combo item per org, name as caption and id as value, then swaps the current org
	 * with the first item, e.g. [A, B, C] with current org C becomes [C, B, A]; if the current org
	 * is missing or already first, order is unchanged.
	 */
	private static List<ComboItem> HandleFilterColumns(List<Map<String, String>> orgs) {
		long orgId = RequestContext.get().getOrgId();
		int len = orgs.size();
		List<ComboItem> orgItem = new ArrayList<>(orgs.size());
		int myOrgIndex = 0;// 存储当前登录组织位置
		boolean myOrgindex_flag = true;
		Map<String, String> tempOrg = null;
		// 把当前登录组织放在首位
		for (int i = 0; i < len; i++) {
			tempOrg = orgs.get(i);
			orgItem.add(new ComboItem(new LocaleString(tempOrg.get("name")), tempOrg.get("id")));
			if (myOrgindex_flag) {
				// Only the first matching position is recorded, and each id must parse as a long.
				if (Long.valueOf(tempOrg.get("id")).equals(orgId)) {
					myOrgIndex = i;
					myOrgindex_flag = false;
				}
			}
		}
		if (myOrgIndex > 0) {
			ComboItem myOrg = orgItem.set(myOrgIndex, orgItem.get(0));
			orgItem.set(0, myOrg);
		}
		return orgItem;
	}

	/**
	 * 获取有权限和启用的核算体组织
	 * 
	 * @param entityName
	 * @param orgViewType
	 * @return
	 */
	public static List<ComboItem> getHasPermissionAndStartedInvOrgFilterColumns(String entityName, String orgViewType) {
		List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(entityName, orgViewType);
		if (orgs != null && !orgs.isEmpty()) {
			return HandleFilterColumns(orgs);
		} else {
			return null;
		}
	}

	/**
	 * 获取有权限并且启用存货核算的组织ID
	 * 
	 * @param entityName
	 * @param orgViewType
	 * @return
	 */
	public static Object[] getHasPermissionAndStartedInvOrgIds(String entityName, String orgViewType) {
		// Ids are returned as Long objects inside an Object array, in tree order; null when no
		// permitted org has inventory started.
		List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(entityName, orgViewType);
		if (orgs != null && !orgs.isEmpty()) {
			List<Long> orgIds = new ArrayList<>(16);
			for (Map<String, String> tempOrg : orgs) {
				orgIds.add(Long.valueOf(tempOrg.get("id")));
			}
			return orgIds.toArray();
		}
		return null;
	}

	/**
	 * 获取启用存货核算的组织
	 * 
	 * @return
	 */

	public static List<DynamicObject> getStartedInvOrgs() {
		// Returns the im_invstart rows themselves rather than their orgs, so callers read each
		// row's "org" field; null when no row is loaded.
		QFilter qFilter = new QFilter("startstatus", "=", "B");
		Map<Object, DynamicObject> invStartRows = BusinessDataServiceHelper.loadFromCache("im_invstart",
				"id,org,startdate", new QFilter[] { qFilter });
		if (null != invStartRows && !invStartRows.isEmpty()) {
			List<DynamicObject> orgDOs = new ArrayList<DynamicObject>(invStartRows.size());
			for (DynamicObject orgObj : invStartRows.values()) {
				orgDOs.add(orgObj);
			}
			return orgDOs;
		}
		return null;
	}

	/**
	 * 获取启用存货核算的组织ID
	 * 
	 * @return
	 */
	public static Long[] getStartedInvOrgsIds() {
		// Rows without an org are skipped, so the array can be empty even though rows were loaded.
		QFilter qFilter = new QFilter("startstatus", "=", "B");
		Map<Object, DynamicObject> invStartRows = BusinessDataServiceHelper.loadFromCache("im_invstart",
				"id,org,startdate", new QFilter[] { qFilter });
		if (invStartRows != null && !invStartRows.isEmpty()) {
			List<Long> orgIDs = new ArrayList<Long>(16);
			for (DynamicObject invAcc : invStartRows.values()) {
				DynamicObject org = invAcc.getDynamicObject("org");
				if (org != null) {
					orgIDs.add(Long.valueOf(org.getPkValue().toString()));
				}
			}
			return orgIDs.toArray(new Long[0]);
		}
		return null;
	}

	/**
	 * 获取默认的有权限和启用存货核算的组织
	 * 
	 * @param entityName
	 * @param orgViewType
	 * @return
	 */

	public static DynamicObject getDefaultInvOrg(String entityName, String orgViewType) {
		List<Map<String, String>> orgs = getHasPermissionAndStartedInvOrg(entityName, orgViewType);
		if (orgs == null || orgs.size() == 0)
			return null;
		long orgId = RequestContext.get().getOrgId();
		// The context org is loaded from cache and returned as the default when it appears in the
		// permitted list.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
		boolean hasCurrentOrgPerm = false;
		for (Map<String, String> tempOrg : orgs) {
			Long tempOrgId = Long.valueOf(tempOrg.get("id"));
			// The comparison uses Long.equals, so it matches only when the primary key value is a
			// Long with the same value.
			if (tempOrgId.equals(org.getPkValue())) {
				hasCurrentOrgPerm = true;
				break;
			}
		}

		// Otherwise the first org in tree order is loaded by id; if that first map is empty, the
		// context org is still returned.
		if (!hasCurrentOrgPerm) {
			if (orgs.get(0) == null || orgs.get(0).isEmpty())
				return org;
			return BusinessDataServiceHelper.loadSingleFromCache("bos_org",
					new QFilter[] { new QFilter("id", "=", Long.parseLong(orgs.get(0).get("id"))) });
		}
		return org;
	}

	/**
	 * 获取有权限的组织ID
	 * 
	 * @param entityName
	 * @param orgViewType
	 * @return
	 */
	public static Object[] getHasPermission(String entityName, String orgViewType) {

		// rebuildPermissionOrgTree returns a list on every path, so this loop needs no null check;
		// the synthetic root's id is left out of the result.
		List<Map<String, String>> hasPermissionOrgs = getPermissionOrgs(entityName, orgViewType);// 获取有权限的组织

		ArrayList<Long> orgIds = new ArrayList<>(16);

		for (Map<String, String> tempOrg : hasPermissionOrgs) {

			if (!tempOrg.get("id").equals(VIRTIUAL_ROOT_ID)) {
				orgIds.add(Long.valueOf(tempOrg.get("id")));
			}
		}
		return orgIds.toArray();

	}

}
