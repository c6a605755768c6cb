package astro;

import geo.EarthPosition;

/**
 * Computes the sun and moon state for a time (GMT milliseconds) and a place. The result object
 * is kept and refilled whenever the time or the place changes.
 */
public class AstroCalculator {
    private long time;
    private EarthPosition geoInfo;
    private final SunMoonResult result = new SunMoonResult();
    private final SkyPosition sunPosition = new SkyPosition();

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
        update();
    }

    /**
     * Same as setTime(), for a moment given as GMT milliseconds.
     */
    public void setMoment(long gmtMillis) {
        setTime(gmtMillis);
    }

    public EarthPosition getGeoInfo() {
        return geoInfo;
    }

    public void setGeoInfo(EarthPosition geoInfo) {
        this.geoInfo = geoInfo;
        update();
    }

    public SunMoonResult getResult() {
        return result;
    }

    private void update() {
        if (geoInfo == null) return;
        double lat = geoInfo.getLatitude();
        double lon = geoInfo.getLongitude();
        AstroMath.sunPosition(time, lat, lon, result.sun);
        AstroMath.moonPosition(time, lat, lon, result.moon);
        double[] phase = AstroMath.moonPhase(time);
        result.moonPhase = phase[0];
        result.moonIllumination = phase[1];
        result.moonGrows = phase[2] != 0;
    }

    /**
     * Sun position at the current time for the given place; the returned object is reused.
     */
    public SkyPosition calculate(EarthPosition position) {
        AstroMath.sunPosition(time, position.getLatitude(), position.getLongitude(), sunPosition);
        return sunPosition;
    }

    public SkyPosition computeSun(EarthPosition position) {
        return calculate(position);
    }

    public SkyPosition getSunPosition(EarthPosition position) {
        return calculate(position);
    }

    public SkyPosition computeState(EarthPosition position) {
        return calculate(position);
    }
}
