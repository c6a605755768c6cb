package astro;

/**
 * Where a body (sun or moon) stands in the sky of a place: elevation (= altitude) above the
 * horizon and azimuth from north clockwise, in degrees; distance in km.
 */
public class SkyPosition {
    public double elevation = Double.NaN;
    public double altitude = Double.NaN;
    public double azimuth = Double.NaN;
    public double distance = Double.NaN;

    void set(double elevation, double azimuth, double distance) {
        this.elevation = elevation;
        this.altitude = elevation;
        this.azimuth = azimuth;
        this.distance = distance;
    }

    public double getElevation() {
        return elevation;
    }

    public double getAltitude() {
        return elevation;
    }

    public double getAzimuth() {
        return azimuth;
    }

    @Override
    public String toString() {
        return "elevation=" + elevation + "\nazimuth=" + azimuth;
    }
}
