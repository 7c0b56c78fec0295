/*
 * Builds a promotion-match request for one item of an online-store item list and turns the matched
 * promotions into display text. queryPromotion calls buildPromotionParam, which loads store and
 * member data for the request and then calls buildMaterialEntry to add every loadable item of the
 * list as a material entry, marking the entry at index as the one to match. The request goes to
 * OlstorePromotionHelper.matchPromotion. Only results whose item list contains the target item's
 * id add a line to the returned text.
 */
package kd.occ.ocpos.business.olstore;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.PromotionEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.occ.ocpos.business.promotion.OlstorePromotionHelper;
import kd.occ.ocpos.common.entity.request.CxPromotionRequestEntity;
import kd.occ.ocpos.common.entity.request.CxPromotionResultEntity;
import kd.occ.ocpos.common.entity.request.MaterialEntryEntity;
import kd.occ.ocpos.common.util.CommonUtil;

public class OlstorePromotionTransferHelper {

    private static Log logger = LogFactory.getLog(OlstorePromotionTransferHelper.class);

    /**
     * 查询商城商品的促销信息
     */
    public static String queryPromotion(DynamicObjectCollection itemList, int index, long customerId, long memberID, boolean isShowActName) {
        // Returns one line per matching promotion, or an empty string when nothing matches. index
        // must be a valid position in itemList, because itemList.get(index) is read for logging
        // and for the item id.
        StringBuilder sb = new StringBuilder();
        boolean isGift = false;//判断是否赠品
        CxPromotionRequestEntity requestEntity = buildPromotionParam(itemList, index, customerId, memberID);
        logger.info("OlstorePromotionTransferHelper queryPromotion 获取index:" + index + "商品名称：" + itemList.get(index).getString("itemname") + "的促销信息参数:" + JSON.toJSONString(requestEntity));
        // 促销匹配
        List<CxPromotionResultEntity> cxPromotionResultEntities = OlstorePromotionHelper.matchPromotion(requestEntity);
        logger.info("OlstorePromotionTransferHelper queryPromotion 获取index:" + index + "商品名称：" + itemList.get(index).getString("itemname") + "的促销信息结果:" + JSON.toJSONString(cxPromotionResultEntities));

        // Results are handled in the order matchPromotion returns them. A second gift-type result
        // ends the loop.
        for (int i = 0; i < cxPromotionResultEntities.size(); i++) {
            CxPromotionResultEntity entity = cxPromotionResultEntities.get(i);
            //判断是否已存在一个赠品
            if (!isGift && PromotionEnum.onlineGiftPromotion().contains(entity.getTypeName())) {
                isGift = true;
            } else if (isGift && PromotionEnum.onlineGiftPromotion().contains(entity.getTypeName())) {
                break;
            }
            List<String> itemIdList = entity.getItemList();
            // Results for other items add no text, but as the example above shows, they can still
            // end the loop.
            if (itemIdList.contains(itemList.get(index).getString("itemid"))) {
                if (isShowActName) {
                    sb.append(entity.getActName());
                    sb.append('：');
                    sb.append(entity.getName());
                    sb.append('\n');
                } else {
                    sb.append(entity.getName());
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    /**
     * 获取促销参数
     */
    public static CxPromotionRequestEntity buildPromotionParam(DynamicObjectCollection itemList, int index, long customerId, long memberID) {
        // The customer id serves as the store id here: the store's sale org becomes the request's
        // dbId and the id itself becomes storeId.
        DynamicObject storeInfo = OlstoreStoreInfoHelper.getStoreInfo(customerId);
        String dbId = storeInfo.getString("saleorg");
        String storeId = String.valueOf(customerId);
        String memberId = String.valueOf(memberID);
        String billDate = CommonUtil.format(TimeServiceHelper.now(), TimeServiceHelper.getDateTimeFormatString());
        //向user表查询出用户vip等级ID
        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, "ocdbd_user");
        // A member without a VIP level sends an empty level id instead of null.
        String memberlevelid = member.getDynamicObject("viplevelid") != null ? member.getDynamicObject("viplevelid").getString("id") : "";
        CxPromotionRequestEntity cxRequestEntity = new CxPromotionRequestEntity(dbId, storeId, memberId, memberlevelid, billDate, true);
        // Material entries are filled in after construction, so the returned request carries the
        // whole list plus the match material.
        buildMaterialEntry(itemList, index, cxRequestEntity);
        return cxRequestEntity;
    }

    /**
     * 分装商品参数，根据index判断是不是匹配商品
     */
    private static void buildMaterialEntry(DynamicObjectCollection itemList, int index, CxPromotionRequestEntity cxRequestEntity) {
        List<MaterialEntryEntity> materialEntryEntityList = new ArrayList<>(16);
        // Every item of the list becomes an entry, not only the one at index.
        for (int i = 0; i < itemList.size(); i++) {
            DynamicObject item = itemList.get(i);
            String unitId = item.getString("unitid");
            String auxattrId = item.getString("auxptyid");
            BigDecimal qty = item.getBigDecimal("qty");
            BigDecimal memberPrice = item.getBigDecimal("memberprice");
            DynamicObject itemObject = BusinessDataServiceHelper.loadSingle(item.getString("itemid"), "ocdbd_iteminfo");
            if (itemObject == null) {
                // An item that cannot be loaded is left out of the request.
                continue;
            }
            DynamicObject goodsBrand = DynamicObjectUtils.getDynamicObject(itemObject, "itembrands");
            String brandId = DynamicObjectUtils.getString(goodsBrand, "id");
            List<Object> classIds = ItemClassUtil.queryClassList(itemObject.getString("id"));
            // Price is the item's member price, and the class ids from ItemClassUtil are converted
            // through CommonUtil.formatStringToEmpty into a string list.
            MaterialEntryEntity entryEntity = new MaterialEntryEntity(0, itemObject.getString("id"), itemObject.getString("name"), unitId, auxattrId, memberPrice, qty, brandId, classIds.stream().map(CommonUtil::formatStringToEmpty).collect(Collectors.toList()), null, null, false);
            materialEntryEntityList.add(entryEntity);
            // If the item at index cannot be loaded, the continue above skips this check and no
            // match material is set.
            if (i == index) {
                cxRequestEntity.setMatchMaterial(entryEntity);
            }
        }
        cxRequestEntity.setMaterialEntries(materialEntryEntityList);
        cxRequestEntity.setMaterialEntries(materialEntryEntityList);
    }
}
