/*
 * Finds owner organizations for an inventory organization by asking the org relation service for
 * links from the inventory view to the accounting view. getOwners lists the linked accounting orgs
 * with duplicates removed. getOwnerDefValue takes the first of that list; if the list is empty it
 * uses the org's company, and if that also yields nothing it returns 0. getDefaultOwner skips the
 * list and asks the service for its default relation.
 */
package kd.occ.ocpos.business.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

public class OwnerHelper {
    
    /**
     * 获取货主默认值
     */
    public static Long getDefaultOwner(Long orgId) {
    	Long ownerId = null;
        OrgRelationParam orgParam = new OrgRelationParam();
        orgParam.setToViewType(OrgViewTypeEnum.IS_INVENTORY.getViewType());
        orgParam.setFromViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());

        orgParam.setDirectViewType("fromorg");
        orgParam.setOrgId(orgId);
        ownerId = OrgUnitServiceHelper.getDefaultOrgRelation(orgParam);
        return ownerId;
    }

    /**
     * 根据OrgId取货主值域范围，单据类型不参与计算
     */
    public static ArrayList<Object> getOwners(Long orgId, Long billTypeId) {
    	return getOwners(orgId);
    }

    /**
     * 根据OrgId取货主值域范围
     */
    public static ArrayList<Object> getOwners(Long orgId) {
        ArrayList<Object> array = new ArrayList<>();
        // A null org gives an empty list without calling the org service.
        if (null == orgId) {
            return array;
        }

        List<Long> ownerOrgs = OrgUnitServiceHelper.getFromOrgs( OrgViewTypeEnum.IS_INVENTORY.getViewType(),  orgId,   OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        if (ownerOrgs != null && ownerOrgs.size() > 0) {
            for (int i = 0; i < ownerOrgs.size(); i++) {
                Long ownerOrgId = ownerOrgs.get(i);
                // Keeps only the first occurrence and preserves the service's order, e.g. [5, 7,
                // 5] becomes [5, 7].
                if (!array.contains(ownerOrgId)) {
                    array.add(ownerOrgs.get(i));
                }

            }
        }
        return array;
    }

    /**
     * Description: 获取货主默认值
     */
    public static Object getOwnerDefValue(Long toOrgId) {

        // Null or 0 gives 0 rather than null, so callers always receive a value.
        if (toOrgId == null || toOrgId.equals(Long.valueOf(0)))
        {  
        	return Long.valueOf(0);
        }

        // 获取货主范围
        ArrayList<Object> orgIds = getOwners(toOrgId);
        Object defOwnerId = null;
        // 货主范围为空，为库存组织本身
        if (orgIds.isEmpty())
        {
        	// Only the map's "id" entry is used; an empty or null map falls through to 0.
        	Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(toOrgId, false, true); 
        	if (map != null && !map.isEmpty())
        	{
        		defOwnerId =  map.get("id");
        	}
        	else
        	{
        		defOwnerId = Long.valueOf(0);
        	}
        }
        else
        {
        	// The first owner in service order is the default.
        	defOwnerId = orgIds.get(0);
        }
        return defOwnerId;
    }
}
