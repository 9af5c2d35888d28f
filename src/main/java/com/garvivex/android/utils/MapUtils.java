/*
 * Geographic helpers that map screen pixels to map coordinates through a MapView's Projection.
 * They derive the visible span and scale, test whether a point lies on the map or within a radius,
 * measure distances between latitude/longitude pairs, and pick the better of two location fixes.
 * Map coordinates are integer microdegrees (degrees times one million), and METERS_PER_MICRODEGREE
 * converts them to meters. The corner lookups all go through getPointOnMap, and getLatLngSpan,
 * getPixelsPerMeter and isPointOnMap build on those corners. Each method that takes a MapView
 * returns GeoPoint(0,0), an empty Point, 0 or false when the MapView is null.
 */
package com.garvivex.android.utils;

import android.graphics.Point;
import android.location.Location;

public class MapUtils
{

    /**
     * 120,000 ms; isBetterLocation treats a time gap beyond this as clearly newer or older.
     */
    private static final int   TWO_MINUTES           = 1000 * 60 * 2;
    public static final float  EARTH_CIRCUMFERENCE_IN_KM     = 40075.040F;
    public static final float  EARTH_AVG_CIRCUMFERENCE_IN_KM = 40008.184F;
    public static final float  EARTH_AVERAGE_RADIUS_IN_KM    = 6367.5F;
    /**
     * Equals the equatorial circumference in meters divided by 360,000,000 microdegrees:
     * 40,075,040 / 360e6 ≈ 0.1113.
     */
    public static final float  METERS_PER_MICRODEGREE        = 0.11131956F;

    public static class GeoPoint {
        public GeoPoint(int i, int j) {}

        public int getLongitudeE6() {
            return 0;
        }

        public int getLatitudeE6() {
            return 0;
        }
    }

    public class Projection {
        public com.garvivex.android.utils.GeoPoint fromPixels(int x, int y) { return new com.garvivex.android.utils.GeoPoint(0,0); }
        public void toPixels(com.garvivex.android.utils.GeoPoint point1, Point point2) {}
        public float metersToEquatorPixels(float meters) {return 0;}
    }

    public class MapView {
        public Projection getProjection() { return null; }
        public int getWidth() { return 0; }
        public int getHeight() { return 0; }
        public int getLatitudeSpan() { return 0;}
        public int getLongitudeSpan() { return 0;}
    }

    public static com.garvivex.android.utils.GeoPoint getPointOnMap(int x, int y, MapView mapView) {
        com.garvivex.android.utils.GeoPoint point = new com.garvivex.android.utils.GeoPoint(0,0);
        if (mapView != null) {
            point = mapView.getProjection().fromPixels(x,y);
        }

        return point;
    }

    public static com.garvivex.android.utils.GeoPoint getPointOnMap(float x, float y, MapView mapView) {
        com.garvivex.android.utils.GeoPoint point = new com.garvivex.android.utils.GeoPoint(0,0);
        if (mapView != null) {
            // The int cast truncates toward zero, so 10.9 and 10.1 both map to pixel 10.
            point = mapView.getProjection().fromPixels((int)x,(int)y);
        }

        return point;
    }


    public static com.garvivex.android.utils.GeoPoint getTopLeftGeoPoint(MapView mapView) {
        com.garvivex.android.utils.GeoPoint point = new com.garvivex.android.utils.GeoPoint(0,0);
        if (mapView != null) {
            point = getPointOnMap(0,0,mapView);
        }

        return point;
    }

    /**
     * Top right is at (width, 0), and the bottom corners use the view height, e.g. a 1080 by 1920
     * view gives (1080, 1920) for bottom right.
     */
    public static com.garvivex.android.utils.GeoPoint getTopRightGeoPoint(MapView mapView) {
        com.garvivex.android.utils.GeoPoint point = new com.garvivex.android.utils.GeoPoint(0,0);
        if (mapView != null) {
            point = getPointOnMap(mapView.getWidth(),0,mapView);
        }

        return point;
    }

    public static com.garvivex.android.utils.GeoPoint getBottomLeftGeoPoint(MapView mapView) {
        com.garvivex.android.utils.GeoPoint point = new com.garvivex.android.utils.GeoPoint(0,0);
        if (mapView != null) {
            point = getPointOnMap(0,mapView.getHeight(),mapView);
        }

        return point;
    }

    public static com.garvivex.android.utils.GeoPoint getBottomRightGeoPoint(MapView mapView) {
        com.garvivex.android.utils.GeoPoint point = new com.garvivex.android.utils.GeoPoint(0,0);
        if (mapView != null) {
            point = getPointOnMap(mapView.getWidth(),mapView.getHeight(),mapView);
        }

        return point;
    }



    public static Point getPointOnMap(com.garvivex.android.utils.GeoPoint point,MapView mapView) {
        Point mapPoint = new Point();
        if (mapView != null) {
            // toPixels fills mapPoint in place; with a null mapView the point stays at (0,0).
            mapView.getProjection().toPixels(point, mapPoint);
        }

        return mapPoint;
    }

    /**
     * Takes the longitude difference across the top edge and the latitude difference down the left
     * edge, as absolute values. The result holds the latitude span as the first constructor
     * argument and the longitude span as the second.
     */
    public static com.garvivex.android.utils.GeoPoint getLatLngSpan(MapView mapView) {
        com.garvivex.android.utils.GeoPoint spans = new com.garvivex.android.utils.GeoPoint(0,0);
        if (mapView != null) {
            int lngSpan = getTopRightGeoPoint(mapView).getLongitudeE6() - getTopLeftGeoPoint(mapView).getLongitudeE6();
            int latSpan = getBottomLeftGeoPoint(mapView).getLatitudeE6() - getTopLeftGeoPoint(mapView).getLatitudeE6();

            spans = new com.garvivex.android.utils.GeoPoint(Math.abs(latSpan), Math.abs(lngSpan));
        }
        return spans;
    }

    public static float getPixelsPerMeter(MapView mapView) {
        float pixels = 0F;
        if (mapView != null) {
            float width = mapView.getWidth();
            // Divides the view width by the latitude span in meters, e.g. 1080 px over 100,000
            // µdeg (about 11,132 m) gives about 0.097 px per meter. A zero span makes the float
            // division give Infinity or NaN.
            float latSpanMeters = getLatLngSpan(mapView).getLatitudeE6() * METERS_PER_MICRODEGREE;
            pixels = width/latSpanMeters;
        }

        return pixels;
    }

    public static float getPixelsPerMicrodegree(MapView mapView) {
        float pixels = 0F;
        if (mapView != null) {
            // Asks the projection how many pixels at the equator cover the distance of one
            // microdegree.
            pixels = mapView.getProjection().metersToEquatorPixels(METERS_PER_MICRODEGREE);
        }

        return pixels;
    }

    public static boolean isPointOnMap(com.garvivex.android.utils.GeoPoint point, MapView mapView) {
        boolean isOnMap = false;
        if (mapView != null) {
            com.garvivex.android.utils.GeoPoint mapTopLeft = getTopLeftGeoPoint(mapView);
            // Bounds are strict, so a point exactly on an edge counts as off the map. Latitude
            // must lie between the top edge and the top edge minus the latitude span, and
            // longitude between the left edge and the left edge plus the longitude span.
            if (point.getLatitudeE6() < mapTopLeft.getLatitudeE6() && point.getLatitudeE6() > mapTopLeft.getLatitudeE6() - mapView.getLatitudeSpan()) {
                if (point.getLongitudeE6() > mapTopLeft.getLongitudeE6() && point.getLongitudeE6() < mapTopLeft.getLongitudeE6() + mapView.getLongitudeSpan()) {
                    isOnMap = true;
                }
            }
        }
        return isOnMap;
    }

    public static boolean isPointInArea(com.garvivex.android.utils.GeoPoint point, com.garvivex.android.utils.GeoPoint location, int radiusInMeters) {
        boolean inArea = false;
        float latDistance = point.getLatitudeE6() - location.getLatitudeE6();
        float lngDistance = point.getLongitudeE6() - location.getLongitudeE6();
        // A planar approximation: the two microdegree differences are used as flat coordinates.
        // E.g. differences of 3000 and 4000 give 5000 µdeg, about 557 m, which is inside a 600 m
        // radius.
        double distanceInMicrodegrees = Math.sqrt(Math.pow(latDistance, 2) + Math.pow(lngDistance, 2));

        int distanceInMeters = (int)Math.round(distanceInMicrodegrees * METERS_PER_MICRODEGREE);

        // Strict comparison, so a distance equal to the radius is outside.
        if (distanceInMeters < radiusInMeters) {
            inArea = true;
        }

        return inArea;

    }


    /**
     * Both locations must be non-null; their degree values go straight to the haversine helper.
     */
    public static double getDistanceBetweenLocationsInMeters(final Location location1, final Location location2) {
        double lat1 = location1.getLatitude();
        double lng1 = location1.getLongitude();
        double lat2 = location2.getLatitude();
        double lng2 = location2.getLongitude();

        return getDistanceBetweenLatsLngsInMeters(lat1, lng1, lat2, lng2);
    }

    /**
     * Takes degrees and returns the great-circle distance in meters on a sphere of radius
     * EARTH_AVERAGE_RADIUS_IN_KM.
     */
    public static double getDistanceBetweenLatsLngsInMeters(double lat1, double lng1, double lat2, double lng2) {
        double distanceInMeters = 0D;

        double latDifference = Math.toRadians(lat2 - lat1);
        double lngDifference = Math.toRadians(lng2 - lng1);

        double lat1Rads = Math.toRadians(lat1);
        double lat2Rads = Math.toRadians(lat2);

        // Haversine: a is the squared half-chord and c the central angle. E.g. (0,0) to (0,1)
        // gives a ≈ 7.615e-5 and c ≈ 0.017453 rad, so the distance is 6367.5 × 0.017453 × 1000 ≈
        // 111,134 m.
        double a = Math.sin(0.5 * latDifference) * Math.sin(0.5 * latDifference) +
                Math.sin(0.5 * lngDifference) * Math.sin(0.5 * lngDifference) *
                        Math.cos(lat1Rads) * Math.cos(lat2Rads);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        distanceInMeters = (EARTH_AVERAGE_RADIUS_IN_KM * c) * 1000D;

        return distanceInMeters;

    }

    /**
     * Decides whether location should replace currentBestLocation. It checks, in order: no current
     * fix, no new fix, an identical fix, then age, then accuracy and provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean better = false;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            better = true;
        } else if (location == null) {
            better = false;
        } else if (doLocationsMatch(location, currentBestLocation)) {
            better = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // timeDelta is in milliseconds and positive when location is newer; e.g. a fix 3
            // minutes newer (180,000 > 120,000) wins whatever its accuracy.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                // If it's been more than two minutes since the current location, use the new location
                // because the user has likely moved.
                better = true;
            } else if (isSignificantlyOlder) {
                better = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = location.getProvider().equals(currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    better = true;
                } else if (isNewer && !isLessAccurate) {
                    better = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    better = true;
                }
            }
        }

        return better;
    }

    /**
     * The same reference matches without being read. Otherwise provider, timestamp and exact
     * latitude and longitude must all be equal, and both locations must be non-null.
     */
    public static boolean doLocationsMatch(Location location1, Location location2) {
        boolean match = true;

        if (location1 != location2) {
            boolean sameProvider = location1.getProvider().equals(location2.getProvider());
            boolean sameTime = (location1.getTime() == location2.getTime() ? true : false);
            boolean sameLatLng = (location1.getLatitude() == location2.getLatitude() && location1.getLongitude() == location2.getLongitude() ? true : false);

            if (!sameProvider || !sameTime || (sameLatLng == false) ){
                match = false;
            }
        }

        return match;
    }

    /**
     * A null on either side gives false, even when both are null.
     */
    public static boolean geoPointsMatch(com.garvivex.android.utils.GeoPoint pin1, com.garvivex.android.utils.GeoPoint pin2) {
        boolean match = false;
        if (pin1 != null && pin2 != null) {
            if (pin1.getLatitudeE6() == pin2.getLatitudeE6() && pin1.getLongitudeE6() == pin2.getLongitudeE6()) {
                match = true;
            }
        }

        return match;
    }


    /**
     * Values within ±180 are taken as degrees and scaled, e.g. 12.5 gives 12,500,000. Larger
     * magnitudes are assumed to be microdegrees already and are only truncated to int.
     */
    public static int convertToMicrodegrees(double degrees) {
        int microdegrees = 0;
        if (Math.abs(degrees) <= 180) {
            microdegrees = new Double(degrees * 1E6).intValue();
        } else {
            microdegrees = (int)degrees;
        }

        return microdegrees;
    }

    /**
     * Same rule as the double version; the float widens to double before it is multiplied by 1E6.
     */
    public static int convertToMicrodegrees(float degrees) {
        int microdegrees = 0;
        if (Math.abs(degrees) <= 180) {
            microdegrees = new Double(degrees * 1E6).intValue();
        } else {
            microdegrees = (int)degrees;
        }

        return microdegrees;
    }

    /**
     * The reverse rule: magnitudes above 180 are divided by 1,000,000, so 12,500,000 gives 12.5.
     * Values up to ±180 are taken as degrees already, so 45 stays 45.0.
     */
    public static double convertToDegrees(int microdegrees) {
        double degrees = 0F;
        if (Math.abs(microdegrees) > 180) {
            degrees = microdegrees/1E6d;
        } else {
            degrees = microdegrees;
        }
        return degrees;
    }

    /**
     * Same 180 threshold for long input.
     */
    public static double convertToDegrees(long microdegrees) {
        double degrees = 0F;
        if (Math.abs(microdegrees) > 180) {
            degrees = (double)microdegrees/1E6d;
        } else {
            degrees = microdegrees;
        }
        return degrees;
    }

}
