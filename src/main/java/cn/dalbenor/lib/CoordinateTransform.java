/*
 * wgs84ToGcj02 first tests the point against the static bounds. It then evaluates the latitude and
 * longitude offset series at the point shifted by 105 degrees east and 35 degrees north, and turns
 * those offsets into degrees using the ellipsoid given by semiMajorAxis and eccentricitySquared.
 * convertToGcj02 only unpacks a Location into that method. The bounds and ellipsoid values are
 * non-final statics read by every call, so changing one changes all later conversions.
 */
package cn.dalbenor.lib;

import android.location.Location;

// Converts WGS-84 coordinates to GCJ-02; points outside the China bounding box are returned unchanged.
abstract class CoordinateTransform {
    static double maxLongitude = 137.8347;
    static double minLongitude = 72.004;
    static double maxLatitude = 55.8271;
    static double minLatitude = 0.8293;

    static double semiMajorAxis = 6378245.0;
    static double eccentricitySquared = 6.69342162296594323e-3;

    static double transformLat(double x, double y) {
        return -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y
                + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
    }

    static double latSinWave3(double y) {
        return (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0
                * Math.PI)) * 2.0 / 3.0;
    }

    static double latSinWave30(double y) {
        return (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y
                * Math.PI / 30.0)) * 2.0 / 3.0;
    }

    static double lonSinWave6(double x) {
        return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0
                * x * Math.PI)) * 2.0 / 3.0;
    }

    static double lonSinWave3(double x) {
        return (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0
                * Math.PI)) * 2.0 / 3.0;
    }

    static double lonSinWave30(double x) {
        return (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x
                / 30.0 * Math.PI)) * 2.0 / 3.0;
    }

    static double latSinWave6(double x) {
        return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0
                * x * Math.PI)) * 2.0 / 3.0;
    }

    static double transformLon(double x, double y) {
        return 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1
                * Math.sqrt(Math.abs(x));
    }

    static Location wgs84ToGcj02(double lat, double lon) {
        Location wgs = new Location("");
        if (isOutOfChina(lat, lon)) {
            wgs.setLatitude(lat);
            wgs.setLongitude(lon);
            return wgs;
        }
        // x is longitude minus 105 and y is latitude minus 35, so latitude 39.9, longitude 116.4
        // gives x = 11.4 and y = 4.9; both series take these same arguments.
        double dLat = calcLatOffset(lon - 105.0, lat - 35.0);
        double dLon = calcLonOffset(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - eccentricitySquared * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Divides by the meridian radius of curvature a(1-e²)/(1-e²sin²φ)^1.5 times π/180, so dLat
        // becomes degrees; magic * sqrtMagic is that 1.5 power.
        dLat = (dLat * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (magic * sqrtMagic) * Math.PI);
        // The divisor is the parallel's radius a/√(1-e²sin²φ)·cosφ times π/180; cos φ shrinks
        // toward the pole, so the same offset gives more degrees at higher latitude.
        dLon = (dLon * 180.0) / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * Math.PI);
        wgs.setLatitude(lat + dLat);
        wgs.setLongitude(lon + dLon);
        return wgs;
    }

    public static boolean isOutOfChina(double lat, double lon) {
        // The comparisons are strict, so a point lying exactly on a bound counts as inside and is
        // shifted.
        return lon < minLongitude || lon > maxLongitude || lat < minLatitude || lat > maxLatitude;
    }

    static double calcLatOffset(double x, double y) {
        // Only the first wave term here takes x; the other two take the latitude offset y, whereas
        // every wave term of the longitude series takes x.
        return transformLat(x, y) + latSinWave6(x) + latSinWave3(y) + latSinWave30(y);
    }

    static double calcLonOffset(double x, double y) {
        return transformLon(x, y) + lonSinWave6(x) + lonSinWave3(x) + lonSinWave30(x);
    }

    public static Location convertToGcj02(Location wgs) {
        return wgs84ToGcj02(wgs.getLatitude(), wgs.getLongitude());
    }
}
