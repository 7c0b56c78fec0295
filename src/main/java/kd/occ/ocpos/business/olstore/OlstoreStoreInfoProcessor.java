/*
 * Looks up online-store channels and administrative divisions. getStoreList and getNearestStore
 * filter ocdbd_channel records to enabled online stores and rank them by distance from a point.
 * getDefaultStore is the fallback when no store is near, and getStoreInfo fetches one store by id.
 * getDivisionIdByAddress turns province, city and district names into a bd_admindivision full name
 * of the form province_city_district. It tries the names as given first and then with their
 * administrative suffixes removed. getNewListrictId replaces a disabled or unaudited division with
 * a valid one that has the same full name.
 */
package kd.occ.ocpos.business.olstore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocpos.common.util.DistanceUitl;

public class OlstoreStoreInfoProcessor {

    private static Log logger = LogFactory.getLog(OlstoreStoreInfoProcessor.class);

    private static final String ADMINDIVISION = "bd_admindivision";
    /**
     * These columns are read for each store; bulidMap copies only some of them into the result
     * map.
     */
    public  static final String COLS = "id,name,area,address,phone,logo,longitude,beginstoreworktime,endstoreworktime, latitude,saleorg";

    public List<Map<String, Object>> getStoreList(BigDecimal latitude, BigDecimal longitude,
                                                  int page, int pageSize) {
        // Rows to skip: page 3 with pageSize 10 gives 20, and page 0 or 1 gives 0.
        int fromIndex = page <= 1 ? 0 : (page - 1)*pageSize;
        //默认获取配置的信息
        QFilter filter = F7Utils.getCommonStatusFilter();
        filter.and("isonlinestore", "=", "1");
        // Only ids are loaded here, paged and with default stores first. The full columns are read
        // in a second query limited to those ids.
        DynamicObject[] storeIdArr = BusinessDataServiceHelper.load("ocdbd_channel", "id", filter.toArray(), 
                "isdefaultstore desc", fromIndex, pageSize);
        // An empty page returns an empty list, without the default-store fallback used below.
        if (storeIdArr == null || storeIdArr.length == 0) {
            return new ArrayList<>();
        }
        List<Long> storeIds = new ArrayList<>(0);
        storeIds.addAll(Arrays.stream(storeIdArr).map(x -> x.getLong("id")).collect(Collectors.toList()));
        filter = new QFilter("id", "in", storeIds);
        DynamicObjectCollection storeList = QueryServiceHelper.query("ocdbd_channel", COLS, 
                filter.toArray(), " isdefaultstore desc");

        List<Map<String, Object>> storeInfoList = new ArrayList<>();
        if (latitude != null && longitude != null) {
            DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
            BigDecimal distancestore = olstoreCogInfo.getBigDecimal("distancestore");
            // The configured distance is in kilometres and GetDistance returns metres, so 2.5
            // becomes 2500.0.
            double nearStoreDistance = distancestore.multiply(new BigDecimal("1000")).doubleValue();
            for (DynamicObject storeInfo : storeList) {
                double distance = DistanceUitl.GetDistance(storeInfo.getBigDecimal("latitude"),
                        storeInfo.getBigDecimal("longitude"), latitude, longitude);
                // Written as a negation so that a NaN distance is also skipped, since every
                // comparison with NaN is false.
                if (!(distance <= nearStoreDistance)) {
                    continue;
                }
                // 由于系统计算距离单位为米,需要将其转换为千米
                BigDecimal distanceBig = new BigDecimal(Double.toString(distance));
                // Converts metres to kilometres at one decimal with HALF_UP: 1234.0 m becomes 1.2
                // and 1250.0 m becomes 1.3.
                BigDecimal distanceDiv =
                        distanceBig.divide(new BigDecimal(Double.toString(1000)), 1, RoundingMode.HALF_UP);
                Map<String, Object> storeMsg = bulidMap(storeInfo);
                storeMsg.put("distance", distanceDiv);
                storeInfoList.add(storeMsg);
            }
        }
        // The list is empty here both when no store on this page is within range and when either
        // coordinate is null. The result is then a single map for the default store, with no
        // distance entry.
        if (CollectionUtils.isEmpty(storeInfoList)) {
            Map<String, Object> storeMsg = bulidMap(getDefaultStore());
            storeInfoList.add(storeMsg);
        }else{
            // Sorts ascending by kilometre distance, and only the stores of the requested page
            // take part.
            Collections.sort(storeInfoList,
                    (Map<String, Object> o1, Map<String, Object> o2) -> {
                        BigDecimal distance1 = (BigDecimal) o1.get("distance");
                        BigDecimal distance2 = (BigDecimal) o2.get("distance");
                        if (distance1.compareTo(distance2)>0){
                            return 1;
                        }else if(distance1.compareTo(distance2)<0){
                            return -1;
                        }else{
                            return 0;
                        }
                    });
        }
        return storeInfoList;
    }

    protected Map<String, Object> bulidMap(DynamicObject storeInfo) {
        Map<String, Object> storeMsg = new HashMap<>();
        // id is stored as a long, while the coordinates are stored as strings.
        storeMsg.put("id", storeInfo.getLong("id"));
        storeMsg.put("logo",storeInfo.getString("logo"));
        storeMsg.put("name", storeInfo.get("name"));
        storeMsg.put("address", storeInfo.get("address"));
        storeMsg.put("longitude", storeInfo.getString("longitude"));
        storeMsg.put("latitude", storeInfo.getString("latitude"));
        return storeMsg;
    }

    /**
     * 商城获取默认门店信息
     */
    public DynamicObject getDefaultStore() {
        DynamicObject olstoreCogInfo = OlstoreConfigHelper.getOlstoreConfig();
        // The store is the one referenced by the config's storeid field.
        long storeId = DynamicObjectUtils.getDynamicObjectLPkValue(olstoreCogInfo, "storeid");
        return BusinessDataServiceHelper.loadSingle(storeId, "ocdbd_channel", COLS);
    }


    /**
     * 商城获取离我最近的门店
     *
     * @param localLongitude 经度
     * @param localLatitude  纬度
     */
    public DynamicObject getNearestStore(BigDecimal localLongitude, BigDecimal localLatitude) {
        QFilter filter = F7Utils.getCommonStatusFilter();
        filter.and("isonlinestore", "=", "1");
        // Reads all enabled online stores with no paging and no distance limit.
        DynamicObjectCollection entrys = QueryServiceHelper.query("ocdbd_channel", COLS, filter.toArray());
        // Distances are recomputed on every comparison. GetDistance takes latitude before
        // longitude, the reverse of this method's parameter order.
        Collections.sort(entrys, (o1, o2) -> {
            double distance1 = DistanceUitl.GetDistance(o1.getBigDecimal("latitude"),
                    o1.getBigDecimal("longitude"), localLatitude, localLongitude);
            double distance2 = DistanceUitl.GetDistance(o2.getBigDecimal("latitude"),
                    o2.getBigDecimal("longitude"), localLatitude, localLongitude);
            if (distance1 > distance2) {
                return 1;
            } else if (distance1 < distance2) {
                return -1;
            }
            return 0;
        });
        // Returns null only when no enabled online store exists.
        return entrys.isEmpty() ? null : entrys.get(0);
    }

    /**
     * 根据门店id，查询数据库返回门店数据
     */
    public DynamicObject getStoreInfo(long storeid) {
        QFilter filter = new QFilter("id", "=", storeid);
        DynamicObject store = QueryServiceHelper.queryOne("ocdbd_channel", COLS, filter.toArray());
        return store;
    }


    /**
     * 根据地址信息获取行政区划
     *
     * @param nation   国家名称
     * @param province 省份名称
     * @param city     城市名称
     * @param district 区域名称
     */
    public DynamicObject getDivisionIdByAddress(String nation, String province,
                                                   String city, String district) {
        //首先使用完整的名称
        DynamicObject adminDivision = getDivisionIdByAddress(nation, province, city, district, true);
        //根据完整的名称如果没有查询到数据，再使用去掉后缀的名称
        if (adminDivision == null) {
            // Example: for 广东省, 深圳市, 南山区 the first search uses 广东省_深圳市_南山区 and this one uses
            // 广东_深圳_南山.
            adminDivision = getDivisionIdByAddress(nation, province, city, district, false);
        }
        return adminDivision;
    }


    /**
     * 重新查询地址为有效地址的id
     * 如果查询出来多个, 就用查到的第一个
     *
     * @param districtId 要查询的id
     * @return 若当前有效, 就是用当前的id, 若当前无效, 就查询出相同name的第一个
     */
    public long getNewListrictId(long districtId) {
        logger.info("根据区域id查询最新区域id, districtId:" + districtId);
        QFilter filters = new QFilter("id", "=", districtId);
        // The division with this id is read first, whether or not it is enabled.
        DynamicObject adminDivision = ORM.create().queryOne(ADMINDIVISION, filters.toArray());
        // A division counts as valid only when it is both enabled and audited. Otherwise a
        // replacement with the same full name is searched for.
        if (!adminDivision.getString("enable").equals(EnableStatusEnum.ENABLE.getValue()) ||
                !adminDivision.getString("status").equals(StatusEnum.AUDIT.getValue())) {
            logger.info("根据区域id查询最新区域id， fullName:" + adminDivision.getString("fullName"));
            QFilter filter = new QFilter("fullname", "=", adminDivision.getString("fullName"));
            filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
            filter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
            DynamicObject division = ORM.create().queryOne(ADMINDIVISION, filter.toArray());
            if (division != null) {
                return division.getLong("id");
            }
        }
        // Reached when the division was already valid or when no replacement exists.
        return districtId;
    }

    public DynamicObject getDivisionIdByAddress(String nation, String province,
                                                   String city, String district, boolean isFull) {
        // Each part is either kept as given (isFull) or stripped of its first matched
        // administrative suffix.
        String provinceName = getProvinceName(province, isFull);
        String cityName = getCityName(city, isFull);
        String districtName = getDistrictName(district, isFull);
        StringBuilder nameBuffer = new StringBuilder();
        // Empty parts are skipped, so a missing city gives province_district rather than a double
        // underscore.
        if (StringUtil.isNotNull(provinceName)) {
            nameBuffer.append(provinceName).append('_');
        }
        if (StringUtil.isNotNull(cityName)) {
            nameBuffer.append(cityName).append('_');
        }
        if (StringUtil.isNotNull(districtName)) {
            nameBuffer.append(districtName).append('_');
        }

        String fullName = "";
        // Removes the trailing underscore. When every part is empty, nothing is appended and
        // fullName keeps its initial value.
        if (nameBuffer.length() > 1) {
            fullName = nameBuffer.toString().substring(0, nameBuffer.length() - 1);
        }
        QFilter filters = new QFilter("fullname", "=", fullName);
        filters.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        filters.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        logger.info(String.format("微信地图查询新政区划的fulname:%s", fullName));
        DynamicObject adminDivision = ORM.create().queryOne(ADMINDIVISION, filters.toArray());
        // The id is computed only for the log line below, as 0 when nothing is found; callers get
        // the record or null.
        long id = adminDivision == null ? 0L : DynamicObjectUtils.getPkValue(adminDivision);
        logger.info(String.format("微信地图查询新政区划的ID:%s", id));
        return adminDivision;
    }

    private String getProvinceName(String nationName, boolean isFull) {
        // The leading (\S) group added when isFull is true does not change the result, because
        // getAdminDivisionName then returns the name unchanged.
        return getAdminDivisionName(nationName, (isFull ? "(\\S)" : "") + "([省]|[特][别][行][政][区]|[自][治][区]|[市])", isFull);
    }

    private String getCityName(String cityName, boolean isFull) {
        return getAdminDivisionName(cityName, (isFull ? "(\\S)" : "") + "([自][治][州]|[区]|[市])", isFull);
    }

    private String getDistrictName(String districtName, boolean isFull) {
        return getAdminDivisionName(districtName, (isFull ? "(\\S)" : "") + "([县]|[区]|[市]|[海][域]|[旗])", isFull);
    }

    /**
     * isFull为true时返回原名称，否则去掉名称中匹配到的行政区划后缀
     */
    private String getAdminDivisionName(String name, String regex, boolean isFull) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(name == null ? "" : name);
        String divisionName = "";
        // find takes the earliest match anywhere in the string, not necessarily at the end. For
        // 深圳市, divisionName is 市.
        if (m.find()) {
            divisionName = m.group();
        }
        // replace removes every occurrence of the matched text, not only the last one. With no
        // match, divisionName stays empty and the name comes back unchanged. A null or empty name
        // gives an empty string unless isFull is true, in which case name is returned as given,
        // null included.
        return isFull ? name : (StringUtil.isNotNull(name) ? name.replace(divisionName, "") : "");
    }

}
