/*
 * Computes low-precision sun and moon positions from a GMT time in milliseconds. Each body goes
 * from Julian day to equatorial coordinates, then through sidereal time and hour angle to
 * elevation and azimuth, written into a caller's SkyPosition. moonPhase combines the two
 * equatorial results. Every member is static and keeps no state.
 */
package astro;

/**
 * Positions of the sun (NOAA / Meeus low precision, about 0.01°) and the moon (main periodic
 * terms, about 0.3°) for a GMT time in milliseconds and a place.
 */
public final class AstroMath {
    private static final double RAD = Math.PI / 180.0;
    static final double DAY_MS = 86400000.0;

    private AstroMath() {
    }

    static double julianDay(long gmtMillis) {
        // Epoch 0 is Julian day 2440587.5, so 86400000 ms gives 2440588.5.
        return gmtMillis / DAY_MS + 2440587.5;
    }

    /**
     * Sun right ascension and declination, radians; [0] = ra, [1] = dec, [2] = distance km.
     */
    static double[] sunEquatorial(double jd) {
        // Julian centuries since J2000.0 (JD 2451545.0).
        double t = (jd - 2451545.0) / 36525.0;
        double l0 = norm(280.46646 + t * (36000.76983 + t * 0.0003032));
        double m = 357.52911 + t * (35999.05029 - 0.0001537 * t);
        double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
        double mr = m * RAD;
        double c = Math.sin(mr) * (1.914602 - t * (0.004817 + 0.000014 * t))
                + Math.sin(2 * mr) * (0.019993 - 0.000101 * t)
                + Math.sin(3 * mr) * 0.000289;
        double trueLong = l0 + c;
        double trueAnomaly = m + c;
        // r comes out in astronomical units and is converted to km at the return.
        double r = 1.000001018 * (1 - e * e) / (1 + e * Math.cos(trueAnomaly * RAD));
        double omega = 125.04 - 1934.136 * t;
        double lambda = (trueLong - 0.00569 - 0.00478 * Math.sin(omega * RAD)) * RAD;
        // Mean obliquity starts from 23°26'21.448" and decreases by about 46.8 arcseconds per
        // century.
        double eps0 = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60;
        double eps = (eps0 + 0.00256 * Math.cos(omega * RAD)) * RAD;
        double dec = Math.asin(Math.sin(eps) * Math.sin(lambda));
        double ra = Math.atan2(Math.cos(eps) * Math.sin(lambda), Math.cos(lambda));
        return new double[]{ra, dec, r * 149597870.7};
    }

    /**
     * Moon right ascension and declination, radians; [2] = distance km.
     */
    static double[] moonEquatorial(double jd) {
        double d = jd - 2451545.0;
        double l = (218.316 + 13.176396 * d) * RAD;
        double m = (134.963 + 13.064993 * d) * RAD;
        double f = (93.272 + 13.229350 * d) * RAD;
        double lon = l + 6.289 * RAD * Math.sin(m);
        double lat = 5.128 * RAD * Math.sin(f);
        double dist = 385001 - 20905 * Math.cos(m);
        // This is a fixed obliquity, unlike the time-dependent one in sunEquatorial.
        double e = 23.4397 * RAD;
        double ra = Math.atan2(Math.sin(lon) * Math.cos(e) - Math.tan(lat) * Math.sin(e), Math.cos(lon));
        double dec = Math.asin(Math.sin(lat) * Math.cos(e) + Math.cos(lat) * Math.sin(e) * Math.sin(lon));
        return new double[]{ra, dec, dist};
    }

    /**
     * Greenwich mean sidereal time, radians.
     */
    static double siderealTime(double jd) {
        double t = (jd - 2451545.0) / 36525.0;
        double gmst = 280.46061837 + 360.98564736629 * (jd - 2451545.0) + 0.000387933 * t * t - t * t * t / 38710000.0;
        return norm(gmst) * RAD;
    }

    /**
     * Fills pos with elevation and azimuth (degrees) of a body at ra/dec seen from lat/lon.
     */
    static void horizontal(double[] eq, double jd, double latitude, double longitude, SkyPosition pos) {
        // Local hour angle: sidereal time plus east longitude minus right ascension.
        double h = siderealTime(jd) + longitude * RAD - eq[0];
        double phi = latitude * RAD;
        double sinAlt = Math.sin(phi) * Math.sin(eq[1]) + Math.cos(phi) * Math.cos(eq[1]) * Math.cos(h);
        // Clamping keeps a rounding result just above 1 from making asin return NaN.
        double alt = Math.asin(Math.max(-1, Math.min(1, sinAlt)));
        double az = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(phi) - Math.tan(eq[1]) * Math.cos(phi));
        // atan2 measures azimuth from south, and adding 180 turns it to north through east. A body
        // on the meridian south of the observer has h = 0 and gets 180.
        pos.set(alt / RAD, norm(az / RAD + 180.0), eq[2]);
    }

    public static void sunPosition(long gmtMillis, double latitude, double longitude, SkyPosition pos) {
        double jd = julianDay(gmtMillis);
        horizontal(sunEquatorial(jd), jd, latitude, longitude, pos);
    }

    public static void moonPosition(long gmtMillis, double latitude, double longitude, SkyPosition pos) {
        double jd = julianDay(gmtMillis);
        double[] eq = moonEquatorial(jd);
        horizontal(eq, jd, latitude, longitude, pos);
        // Topocentric correction: the moon stands lower by its parallax.
        double parallax = Math.asin(6378.14 / eq[2]) / RAD;
        // The cosine applies the full parallax at the horizon and none at the zenith.
        double el = pos.elevation - parallax * Math.cos(pos.elevation * RAD);
        pos.set(el, pos.azimuth, eq[2]);
    }

    /**
     * [0] = phase 0..1 (0 new, 0.5 full), [1] = lit fraction, [2] = 1 when waxing.
     */
    public static double[] moonPhase(long gmtMillis) {
        double jd = julianDay(gmtMillis);
        double[] s = sunEquatorial(jd);
        double[] m = moonEquatorial(jd);
        // Elongation between the sun and the moon as seen from the Earth.
        double phi = Math.acos(Math.sin(s[1]) * Math.sin(m[1]) + Math.cos(s[1]) * Math.cos(m[1]) * Math.cos(s[0] - m[0]));
        // Phase angle at the moon, from 0 to π: 0 when fully lit, π when dark.
        double inc = Math.atan2(s[2] * Math.sin(phi), m[2] - s[2] * Math.cos(phi));
        double angle = Math.atan2(Math.cos(s[1]) * Math.sin(s[0] - m[0]),
                Math.sin(s[1]) * Math.cos(m[1]) - Math.cos(s[1]) * Math.sin(m[1]) * Math.cos(s[0] - m[0]));
        double fraction = (1 + Math.cos(inc)) / 2;
        // The sign of angle picks the half of the cycle: inc = 0 gives 0.5 (full), and inc = π
        // gives 0 or 1 (new). A phase below 0.5 counts as waxing.
        double phase = 0.5 + 0.5 * inc * (angle < 0 ? -1 : 1) / Math.PI;
        return new double[]{phase, fraction, phase < 0.5 ? 1 : 0};
    }

    static double norm(double deg) {
        // Java % keeps the sign of the dividend, so -30 stays -30 and is then lifted to 330.
        double r = deg % 360.0;
        return r < 0 ? r + 360.0 : r;
    }
}
