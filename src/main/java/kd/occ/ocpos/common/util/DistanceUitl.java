/*
 * Computes the distance in metres between two BigDecimal coordinates in degrees, on a sphere with
 * the earth's mean radius.
 */
package kd.occ.ocpos.common.util;

import java.math.BigDecimal;

/**
 * Great-circle distance between two points given by latitude and longitude in degrees.
 */
public class DistanceUitl {

    /** Mean radius of the earth in metres. */
    private static final double EARTH_RADIUS = 6371000D;

    /**
     * Distance in metres between (lat1, lng1) and (lat2, lng2) by the haversine formula; NaN when a
     * coordinate is missing.
     */
    public static double GetDistance(BigDecimal lat1, BigDecimal lng1, BigDecimal lat2, BigDecimal lng2) {
        if (lat1 == null || lng1 == null || lat2 == null || lng2 == null) {
            return Double.NaN;
        }
        double radLat1 = Math.toRadians(lat1.doubleValue());
        double radLat2 = Math.toRadians(lat2.doubleValue());
        double dLat = radLat2 - radLat1;
        double dLng = Math.toRadians(lng2.doubleValue() - lng1.doubleValue());
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(dLng / 2), 2);
        // min(1, sqrt(h)) stops rounding error from pushing asin outside its domain into NaN. For
        // example, points one degree of latitude apart give h ≈ 7.615e-5 and about 111,195 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1D, Math.sqrt(h)));
    }
}
