/*
 * Holds an immutable latitude/longitude pair in degrees and measures great-circle distance with
 * the haversine formula on a sphere. Both constructors store doubles, and equality and hashing use
 * those exact doubles.
 */
package geo;

/**
 * A point on the Earth: latitude and longitude in degrees (north and east positive).
 */
public class EarthPosition {
    private final double latitude;
    private final double longitude;

    /**
     * Widening keeps the float's binary value, so 50.1f becomes about 50.0999985 and does not
     * equal a position built from the double 50.1.
     */
    public EarthPosition(float latitude, float longitude) {
        this((double) latitude, (double) longitude);
    }

    public EarthPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public EarthPosition copy() {
        return new EarthPosition(latitude, longitude);
    }

    /**
     * Great-circle distance in meters.
     */
    public double distanceTo(EarthPosition p) {
        // Mean Earth radius in meters. One degree of latitude apart gives a = sin²(0.5°) and
        // 2·r·0.0087266 ≈ 111195 m.
        double r = 6371000.0;
        double f1 = Math.toRadians(latitude);
        double f2 = Math.toRadians(p.latitude);
        double df = f2 - f1;
        double dl = Math.toRadians(p.longitude - longitude);
        double a = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EarthPosition)) return false;
        EarthPosition p = (EarthPosition) o;
        return p.latitude == latitude && p.longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "latitude=" + latitude + ", longitude=" + longitude;
    }
}
