/*
 * Exposes online-store lookups as static calls. Each call passes its arguments unchanged to one
 * shared OlstoreStoreInfoProcessor and returns its result.
 */
package kd.occ.ocpos.business.olstore;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public class OlstoreStoreInfoHelper {

    /**
     * The processor has no instance fields, so one static instance serves every caller.
     */
    private static final OlstoreStoreInfoProcessor processer = new OlstoreStoreInfoProcessor();

    public static List<Map<String, Object>> getStoreList(BigDecimal latitude, BigDecimal longitude, int page, int pageSize) {
        return processer.getStoreList(latitude, longitude, page, pageSize);
    }

    public static DynamicObject getDefaultStore() {
        return processer.getDefaultStore();
    }

    /**
     * 商城获取离我最近的门店
     *
     * @param longitude      经度
     * @param latitude       纬度
     */
    public static DynamicObject getNearestStore(BigDecimal longitude, BigDecimal latitude) {
        // The arguments keep the processor method's order, longitude before latitude.
        return processer.getNearestStore(longitude, latitude);
    }

    /**
     * 根据门店id，查询数据库返回门店数据
     */
    @SdkDeprecated
    public static DynamicObject getStoreInfo(long storeid) {
        return processer.getStoreInfo(storeid);
    }

    public static DynamicObject getDivisionIdByAddress(String nation, String province,
                                                   String city, String district) {
        return processer.getDivisionIdByAddress(nation, province, city, district);
    }

    /**
     * 重新查询地址为有效地址的id
     * 如果查询出来多个, 就用查到的第一个
     *
     * @param districtId 要查询的id
     * @return 若当前有效, 就是用当前的id, 若当前无效, 就查询出相同name的第一个
     */
    @SdkDeprecated
    public static long getNewListrictId(long districtId) {
        // Returns districtId itself when that division is valid or when no valid division shares
        // its full name.
        return processer.getNewListrictId(districtId);
    }

}
