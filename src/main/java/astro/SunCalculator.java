package astro;

import geo.EarthPosition;

/**
 * Sun position for a time (GMT milliseconds) and a place.
 */
public class SunCalculator {
    private long time;
    private final SkyPosition position = new SkyPosition();

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public SkyPosition computeSunPosition(EarthPosition p) {
        AstroMath.sunPosition(time, p.getLatitude(), p.getLongitude(), position);
        return position;
    }
}
