/*
 * Narrows the item and barcode picker (F7) lists on a sale order before they open.
 * beforeItemF7Filter branches on the event's source method. For a typed lookup it first checks the
 * search text against a minimum-length system parameter. It then loads the branch's sale contents
 * for that text and limits the list to those item ids within the org's data scope. A click adds a
 * sale-content filter and passes channel, check, department and user values to the list. A failed
 * check cancels the event.
 */
package kd.occ.ocpos.business.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.PosItemUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocbase.common.util.pos.PosUnit;
import kd.occ.ocpos.common.util.F7Util;
import kd.occ.ocpos.common.util.SystemParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Has only static methods and no fields, so calls share no state.
 */
public class SaleOrderItemF7Filter {

    /**
     * Compares the source method case-insensitively; any other method leaves the event untouched.
     * In the lookup branch fieldKey must not be null, since a switch on a null String throws
     * NullPointerException, and unknown keys do nothing. goodsId is used only for barcodes;
     * ckPropDataPrivi, saleDeptId and saleManId are used only on click.
     */
    @SdkDeprecated
    public static void beforeItemF7Filter(BeforeF7SelectEvent e, IFormView view,
        long currentOrgId, long currentBranchId,
        long currencyId, String fieldKey,
        boolean ckPropDataPrivi, long saleDeptId, long saleManId,
        long goodsId) {
        String method = e.getSourceMethod();
        if (StringUtils.equalsIgnoreCase(method, "getLookUpList")) {
            switch (fieldKey) {
                // Text that fails the length check cancels the event before any sale-content query
                // runs.
                case "goodsid":{
                    //商品  查询F7数据的方法
                    JSONObject result = checkGetSearchValue(e, currentOrgId, currentBranchId);
                    boolean success = result.getBoolean("success");
                    if(success){
                        String searchValue = result.getString("searchvalue");
                        beforeItemF7GetLookUpList(e, view, currentOrgId, currentBranchId, currencyId, searchValue);
                    }else{
                        e.setCancel(true);
                        return;
                    }
                    break;
                }
                // Same check as goodsid, but the list is switched to the POS item forms with fixed
                // custom params.
                case "itemids":{
                    //商品  查询F7数据的方法
                    JSONObject result = checkGetSearchValue(e, currentOrgId, currentBranchId);
                    boolean success = result.getBoolean("success");
                    if(success){
                        String searchValue = result.getString("searchvalue");
                        beforeInvQueryItemF7GetLookUpList(e, view, currentOrgId, currentBranchId, currencyId, searchValue);
                    }else{
                        e.setCancel(true);
                        return;
                    }
                    break;
                }
                // Barcode lookups skip the search-text check and are never cancelled here.
                case "barcode":
                    beforeBarCodeF7GetLookUpList(e, currentBranchId, currencyId, goodsId);
                    break;
            }
        } else if (StringUtils.equalsIgnoreCase(method, "click")) {
            //点击打开商品列表时，走此分支
            QFilter filterItem = F7Util.getF7SaleContentFilter(currentBranchId, currencyId,
                (String.format("ocdbd_itemsalecontent.%1$s", "itemid")));
            // ANDs the org data-scope filter into the sale-content filter, so a row must pass
            // both.
            filterItem.and(getItemDataScopeFilter(currentOrgId));
            // The cast assumes the picker shows a list; the filter is appended to those already
            // present.
            ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(filterItem);
            //将当前渠道ID值传递到商品列表中去，用于判断价格和销售内容等
            formShowParameter.setCustomParam("channel", currentBranchId);
            //将商品检查参数传递到列表中
            formShowParameter.setCustomParam("itemck", ckPropDataPrivi);
            //将部门参数传递到列表中
            formShowParameter.setCustomParam("organization", saleDeptId);
            //将人参数传递到列表中
            formShowParameter.setCustomParam("userid", saleManId);

            // Only "itemids" (matched case-insensitively here, case-sensitively in the switch
            // above) gets the POS item forms and multi-select; every other field is single-select.
            if (StringUtils.equalsIgnoreCase(fieldKey, "itemids")) {
                formShowParameter.setBillFormId("ocdbd_iteminfo_pos");
                formShowParameter.setFormId("ocpos_listf7_items");
                formShowParameter.setMultiSelect(true);
            } else {
                formShowParameter.setMultiSelect(false);
            }

        }
    }
    /**
     * Returns a JSON with "success" and "searchvalue". The text is the BasedataEdit search
     * filter's value after the first '#'. Success is false when the text is empty or
     * PosUnit.countLength of it is below the org/branch parameter. For example, if countLength
     * gives 2 and the parameter is 3, success is false.
     */
    private static JSONObject checkGetSearchValue(BeforeF7SelectEvent e, long currentOrgId,
        long currentBranchId) {

        JSONObject result = new JSONObject();
        boolean bSuccess = true;
        String searchkey= "";

        Object objSrc = e.getSource();
        if(!ObjectUtils.isEmpty(objSrc) && objSrc instanceof BasedataEdit){

            BasedataEdit baseEdit = (BasedataEdit)objSrc;

            QFilter qFilter = baseEdit.getSearchFilter();
            if(qFilter!=null){

                searchkey = String.valueOf(qFilter.getValue());
                // With no '#', indexOf returns -1 and substring(0) keeps the whole value;
                // "abc#1234" becomes "1234".
                searchkey = searchkey.substring(searchkey.indexOf("#")+1);

            }
        }

        if(StringUtils.isEmpty(searchkey)){
            bSuccess = false;
        }

        // Runs even when the text is already empty, so both conditions only lower success and
        // never raise it.
        int searchnumber = PosUnit.countLength(searchkey);
        int openQueryInputNumDigit = SystemParamUtil.getOpenQueryInputNumDigit(
            currentOrgId, currentBranchId);

        if(searchnumber<openQueryInputNumDigit){
            bSuccess = false;
        }

        result.put("success", bSuccess);
        result.put("searchvalue", searchkey);
        return result;
    }

    /**
     * Queries sale contents by branch, currency and search text. An empty result shows a tip
     * asking the user to maintain the item business catalogue and cancels the event.
     */
    private static void beforeItemF7GetLookUpList(BeforeF7SelectEvent e, IFormView view, long orgId,
        long branchId, long currencyId, String searchKey){
        JSONObject saleContents = PosItemUtil.getSaleContents(branchId, currencyId, searchKey);

        //判断销售目录是否维护
        if(CollectionUtils.isEmpty(saleContents)){
            NotificationUtil.showDefaultTipNotify("请先维护商品经营目录。", view);
            e.setCancel(true);
            return;
        }else{
            itemF7GetLookUpList(e, orgId, saleContents);
        }

    }

    //itemids
    private static void beforeInvQueryItemF7GetLookUpList(BeforeF7SelectEvent e, IFormView view, long orgId,
        long branchId, long currencyId, String searchKey){
        // Like beforeItemF7GetLookUpList, but passes branchId on for the channel param.
        JSONObject saleContents = PosItemUtil.getSaleContents(branchId, currencyId, searchKey);
        //判断销售目录是否维护
        if(CollectionUtils.isEmpty(saleContents)){
            NotificationUtil.showDefaultTipNotify("请先维护商品经营目录。", view);
            e.setCancel(true);
            return;
        }else{
            invQueryItemGetLookUpList(e, orgId, branchId, saleContents);
        }

    }

    /**
     * Expects saleContents to hold "itemid" as a set of ids and "ocdbd_itemsalecontent" as a set
     * of rows. It keeps only ids in that set within the data scope, forces single select, and
     * hands the rows to the list as a custom param.
     */
    private static void itemF7GetLookUpList(BeforeF7SelectEvent e, long orgId,
        JSONObject saleContents) {

        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        Set<Long> itemIds = saleContents.getObject("itemid", Set.class);
        QFilter qFilter = new QFilter("id", "in", itemIds);
        qFilter.and(getItemDataScopeFilter(orgId));
        formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        formShowParameter.setMultiSelect(false);
        Set<JSONObject> ocdbdItemSaleContent =  saleContents.getObject("ocdbd_itemsalecontent", Set.class);
        formShowParameter.setCustomParam("ocdbd_itemsalecontent", ocdbdItemSaleContent);

    }

    /**
     * Applies the same id filter as itemF7GetLookUpList. It then points the list at the POS item
     * forms and sets the filter as the list's main filter as well.
     */
    private static void invQueryItemGetLookUpList(BeforeF7SelectEvent e, long orgId, long branchId,
        JSONObject saleContents) {

        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();

        Set<Long> itemIds = saleContents.getObject("itemid", Set.class);
        QFilter qFilter = new QFilter("id", "in", itemIds);
        qFilter.and(getItemDataScopeFilter(orgId));
        formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        formShowParameter.setMultiSelect(false);
        Set<JSONObject> ocdbdItemSaleContent =  saleContents.getObject("ocdbd_itemsalecontent", Set.class);
        formShowParameter.setCustomParam("ocdbd_itemsalecontent", ocdbdItemSaleContent);

        formShowParameter.setBillFormId("ocdbd_iteminfo_pos");
        formShowParameter.setFormId("ocpos_listf7_items");
        formShowParameter.getListFilterParameter().setFilter(qFilter);
        // This path gets no check flag, department or user, so it sends false and 0 for them, with
        // the branch as channel.
        formShowParameter.setCustomParam("itemck", false);
        formShowParameter.setCustomParam("channel", branchId);
        formShowParameter.setCustomParam("organization", 0L);
        formShowParameter.setCustomParam("userid", 0L);

    }

    /*
    关联搜索
     */
    private static void beforeBarCodeF7GetLookUpList(BeforeF7SelectEvent e, long currentBranchId,
        long currencyId, long goodsId) {
        // Capacity three covers status, sale content and the optional goods filter.
        List<QFilter> qFilterList = new ArrayList<>(3);

        // 商品状态有效
        QFilter dataStatus = F7Utils.getDataStatus();
        qFilterList.add(dataStatus);
        //条码所在商品在经营目录中
        QFilter qSaleContentItemIds = F7Util.getSaleContentFilter(currentBranchId, currencyId, "fbarcodeid");
        qFilterList.add(qSaleContentItemIds);
        //关联前面商品的查询
        if (goodsId > 0) {
            QFilter qFJoinItemFilter = new QFilter("item", "=", goodsId);
            qFilterList.add(qFJoinItemFilter);
        }
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        formShowParameter.getListFilterParameter().getQFilters().addAll(qFilterList);
        formShowParameter.setMultiSelect(false);
    }

    /**
     * 获取商品数据权限
     * @param orgId
     * @return
     */
    private static QFilter getItemDataScopeFilter(long orgId) {
        // Builds the data-scope filter for "ocdbd_iteminfo" under "ocdbd" for the org; both the
        // click and lookup paths AND it in.
        QFilter posItemQFilter = F7Utils.getDataScopeFilter("ocdbd",
            "ocdbd_iteminfo", orgId);
        return posItemQFilter;
    }

}
