package astro;

import geo.EarthPosition;

/**
 * Rise and set of the sun (or the moon) during one local day. Times are local milliseconds
 * (GMT milliseconds shifted by the time offset, as the moment model keeps them); 0 means the
 * event does not happen that day (polar day or night).
 * <p>
 * Types: "sunRiseSet" (upper limb at the horizon with refraction, -0.833°), "civilianTwilight"
 * (-6°), "humanDark" (-4°, too dark to see outside without light), "moonRiseSet" (+0.133°).
 */
public class RiseSetTimes {
    private static final long STEP_MS = 10 * 60 * 1000L;

    private final EarthPosition geoInfo;
    private final float timeOffsetHours;
    private final String type;
    private long riseTime;
    private long setTime;
    private final long dayStartGmt;

    /**
     * @param gmt any GMT time within the local day asked for
     */
    public RiseSetTimes(EarthPosition geoInfo, long gmt, float timeOffsetHours, String type) {
        this.geoInfo = geoInfo;
        this.timeOffsetHours = Float.isNaN(timeOffsetHours) ? 0f : timeOffsetHours;
        this.type = type;
        long offsetMs = Math.round(this.timeOffsetHours * 3600000.0);
        long local = gmt + offsetMs;
        long localDayStart = Math.floorDiv(local, (long) AstroMath.DAY_MS) * (long) AstroMath.DAY_MS;
        dayStartGmt = localDayStart - offsetMs;
        compute(offsetMs);
    }

    private double threshold() {
        switch (type) {
            case "civilianTwilight": return -6.0;
            case "humanDark": return -4.0;
            case "moonRiseSet": return 0.133;
            default: return -0.833;
        }
    }

    private boolean isMoon() {
        return "moonRiseSet".equals(type);
    }

    private final SkyPosition pos = new SkyPosition();

    private double altitudeAt(long gmt) {
        if (isMoon()) {
            AstroMath.moonPosition(gmt, geoInfo.getLatitude(), geoInfo.getLongitude(), pos);
        } else {
            AstroMath.sunPosition(gmt, geoInfo.getLatitude(), geoInfo.getLongitude(), pos);
        }
        return pos.elevation - threshold();
    }

    private void compute(long offsetMs) {
        long end = dayStartGmt + (long) AstroMath.DAY_MS;
        long t0 = dayStartGmt;
        double a0 = altitudeAt(t0);
        while (t0 < end) {
            long t1 = Math.min(t0 + STEP_MS, end);
            double a1 = altitudeAt(t1);
            if (a0 < 0 && a1 >= 0 && riseTime == 0) {
                riseTime = refine(t0, t1, true) + offsetMs;
            } else if (a0 >= 0 && a1 < 0 && setTime == 0) {
                setTime = refine(t0, t1, false) + offsetMs;
            }
            t0 = t1;
            a0 = a1;
        }
    }

    /**
     * Bisection down to one second.
     */
    private long refine(long lo, long hi, boolean rising) {
        while (hi - lo > 1000) {
            long mid = (lo + hi) / 2;
            boolean above = altitudeAt(mid) >= 0;
            if (above == rising) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return (lo + hi) / 2;
    }

    /**
     * Local time of the rise, 0 when there is none that day.
     */
    public long getRiseTime() {
        return riseTime;
    }

    /**
     * Local time of the set, 0 when there is none that day.
     */
    public long getSetTime() {
        return setTime;
    }

    public long getRiseTimeGmt() {
        return riseTime == 0 ? 0 : riseTime - Math.round(timeOffsetHours * 3600000.0);
    }

    public long getSetTimeGmt() {
        return setTime == 0 ? 0 : setTime - Math.round(timeOffsetHours * 3600000.0);
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + ": rise=" + format(riseTime) + ", set=" + format(setTime);
    }

    private static String format(long t) {
        if (t == 0) return "none";
        long m = Math.floorMod(t, (long) AstroMath.DAY_MS) / 60000;
        return String.format(java.util.Locale.US, "%02d:%02d", m / 60, m % 60);
    }
}
