// Replacement for the suite's ocdbd MiniProgramHelper: reverse geocoding of a point to its nation, province, city and district, from the admin division nearest to it among the store's bd_admindivision records that carry coordinates.
package kd.occ.ocdbd.business.miniprogram;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Admin divisions (bd_admindivision) carry "longitude" and "latitude", a "level" (1 province,
 * 2 city, 3 district, 4 street), a "parent" division and a "country". The reply has the shape of a
 * map service's reverse geocoding: {"status": 0, "result": {"ad_info": {"nation", "province",
 * "city", "district"}}}; status 1 when the point is not a number pair or no division has
 * coordinates.
 */
public class MiniProgramHelper {

    private static final String ADMINDIVISION = "bd_admindivision";

    private static final double EARTH_RADIUS_KM = 6371.0;

    public static JSONObject getDivisionIdByLatLng(String longitude, String latitude) {
        double lng;
        double lat;
        try {
            lng = Double.parseDouble(longitude.trim());
            lat = Double.parseDouble(latitude.trim());
        } catch (RuntimeException e) {
            return failure("经纬度不正确");
        }
        QFilter filter = new QFilter("longitude", "is not null", null);
        filter.and(new QFilter("latitude", "is not null", null));
        DynamicObject nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (DynamicObject division : BusinessDataServiceHelper.load(ADMINDIVISION, "id,longitude,latitude",
                new QFilter[]{filter})) {
            double distance = distance(lat, lng, division.getBigDecimal("latitude").doubleValue(),
                    division.getBigDecimal("longitude").doubleValue());
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = division;
            }
        }
        if (nearest == null) {
            return failure("没有带经纬度的行政区划");
        }

        JSONObject adInfo = new JSONObject();
        for (DynamicObject division = nearest; division != null; division = division.getDynamicObject("parent")) {
            switch (division.getInt("level")) {
                case 1:
                    adInfo.put("province", division.getString("name"));
                    break;
                case 2:
                    adInfo.put("city", division.getString("name"));
                    break;
                case 3:
                    adInfo.put("district", division.getString("name"));
                    break;
                default:
                    break;
            }
            DynamicObject country = division.getDynamicObject("country");
            if (country != null && !adInfo.containsKey("nation")) {
                adInfo.put("nation", country.getString("name"));
            }
        }
        JSONObject result = new JSONObject();
        result.put("ad_info", adInfo);
        JSONObject reply = new JSONObject();
        reply.put("status", 0);
        reply.put("message", "query ok");
        reply.put("result", result);
        return reply;
    }

    /** Great-circle distance in kilometres between two points given in degrees. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    private static JSONObject failure(String message) {
        JSONObject reply = new JSONObject();
        reply.put("status", 1);
        reply.put("message", message);
        return reply;
    }
}
