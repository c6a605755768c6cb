// Stands in for the location server's place database (geonames): a small table of real places
// used by the local location server stand-in (LocationSearchHandler) and weather server stand-in.
package locationserver;

import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Holds a fixed table of 29 places, whereas the geonames database it stands for holds millions, so
 * every lookup returns one of these or nothing. Search ignores accents and case, matches the start
 * of the name, of the label or of a word in the name, and puts the most populated first. Nearest
 * returns the entry with the least haversine distance on a 6371 km sphere, so any coordinates,
 * however far from every entry, still get a place.
 */
public final class Places {
    public static final class Place {
        public final String id;
        public final String name;
        public final String region;
        public final String country;
        public final String countryCode;
        public final String countryId;
        public final double latitude;
        public final double longitude;
        public final double elevation;
        public final String zone;
        public final long population;

        Place(String id, String name, String region, String country, String countryCode, String countryId,
              double latitude, double longitude, double elevation, String zone, long population) {
            this.id = id;
            this.name = name;
            this.region = region;
            this.country = country;
            this.countryCode = countryCode;
            this.countryId = countryId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.elevation = elevation;
            this.zone = zone;
            this.population = population;
        }

        /**
         * "Name, Region, Country" as the search shows it.
         */
        public String label() {
            return region.isEmpty() ? name + ", " + country : name + ", " + region + ", " + country;
        }

        /**
         * Offset from GMT in hours at the given time (daylight saving included).
         */
        public float offsetHours(long gmtMillis) {
            ZoneOffset o = ZoneId.of(zone).getRules().getOffset(Instant.ofEpochMilli(gmtMillis));
            return o.getTotalSeconds() / 3600f;
        }
    }

    private static final List<Place> ALL = new ArrayList<>();

    private static void add(String id, String name, String region, String country, String cc, String countryId,
                            double lat, double lon, double elevation, String zone, long population) {
        ALL.add(new Place(id, name, region, country, cc, countryId, lat, lon, elevation, zone, population));
    }

    static {
        add("2643743", "London", "England", "United Kingdom", "GB", "2635167", 51.5085, -0.1257, 25, "Europe/London", 8961989);
        add("2640729", "Oxford", "England", "United Kingdom", "GB", "2635167", 51.7522, -1.2560, 72, "Europe/London", 154600);
        add("2643123", "Manchester", "England", "United Kingdom", "GB", "2635167", 53.4809, -2.2374, 38, "Europe/London", 395515);
        add("2988507", "Paris", "Ile-de-France", "France", "FR", "3017382", 48.8534, 2.3488, 42, "Europe/Paris", 2138551);
        add("2950159", "Berlin", "Berlin", "Germany", "DE", "2921044", 52.5244, 13.4105, 43, "Europe/Berlin", 3426354);
        add("2867714", "Munich", "Bavaria", "Germany", "DE", "2921044", 48.1374, 11.5755, 524, "Europe/Berlin", 1260391);
        add("3117735", "Madrid", "Madrid", "Spain", "ES", "2510769", 40.4165, -3.7026, 667, "Europe/Madrid", 3255944);
        add("3128760", "Barcelona", "Catalonia", "Spain", "ES", "2510769", 41.3888, 2.1590, 15, "Europe/Madrid", 1621537);
        add("3169070", "Rome", "Lazio", "Italy", "IT", "3175395", 41.8919, 12.5113, 20, "Europe/Rome", 2318895);
        add("3173435", "Milan", "Lombardy", "Italy", "IT", "3175395", 45.4643, 9.1895, 120, "Europe/Rome", 1236837);
        add("2759794", "Amsterdam", "North Holland", "Netherlands", "NL", "2750405", 52.3740, 4.8897, 2, "Europe/Amsterdam", 741636);
        add("3143244", "Oslo", "Oslo", "Norway", "NO", "3144096", 59.9127, 10.7461, 23, "Europe/Oslo", 580000);
        add("3133880", "Tromso", "Troms", "Norway", "NO", "3144096", 69.6496, 18.9570, 10, "Europe/Oslo", 52436);
        add("658225", "Helsinki", "Uusimaa", "Finland", "FI", "660013", 60.1695, 24.9354, 26, "Europe/Helsinki", 558457);
        add("524901", "Moscow", "Moscow", "Russia", "RU", "2017370", 55.7522, 37.6156, 144, "Europe/Moscow", 10381222);
        add("498817", "Saint Petersburg", "Saint Petersburg", "Russia", "RU", "2017370", 59.9386, 30.3141, 11, "Europe/Moscow", 5028000);
        add("3413829", "Reykjavik", "Capital Region", "Iceland", "IS", "2629691", 64.1355, -21.8954, 61, "Atlantic/Reykjavik", 118918);
        add("5128581", "New York", "New York", "United States", "US", "6252001", 40.7143, -74.0060, 10, "America/New_York", 8175133);
        add("5368361", "Los Angeles", "California", "United States", "US", "6252001", 34.0522, -118.2437, 89, "America/Los_Angeles", 3971883);
        add("5391959", "San Francisco", "California", "United States", "US", "6252001", 37.7749, -122.4194, 16, "America/Los_Angeles", 864816);
        add("4887398", "Chicago", "Illinois", "United States", "US", "6252001", 41.8500, -87.6500, 179, "America/Chicago", 2720546);
        add("6167865", "Toronto", "Ontario", "Canada", "CA", "6251999", 43.7001, -79.4163, 175, "America/Toronto", 2600000);
        add("1850147", "Tokyo", "Tokyo", "Japan", "JP", "1861060", 35.6895, 139.6917, 44, "Asia/Tokyo", 8336599);
        add("2147714", "Sydney", "New South Wales", "Australia", "AU", "2077456", -33.8679, 151.2073, 58, "Australia/Sydney", 4627345);
        add("2158177", "Melbourne", "Victoria", "Australia", "AU", "2077456", -37.8140, 144.9633, 31, "Australia/Melbourne", 4246375);
        add("3451190", "Rio de Janeiro", "Rio de Janeiro", "Brazil", "BR", "3469034", -22.9064, -43.1822, 5, "America/Sao_Paulo", 6023699);
        add("360630", "Cairo", "Cairo", "Egypt", "EG", "357994", 30.0626, 31.2497, 23, "Africa/Cairo", 7734614);
        add("1275339", "Mumbai", "Maharashtra", "India", "IN", "1269750", 19.0728, 72.8826, 14, "Asia/Kolkata", 12691836);
        add("1816670", "Beijing", "Beijing", "China", "CN", "1814991", 39.9075, 116.3972, 63, "Asia/Shanghai", 11716620);
    }

    private Places() {
    }

    public static List<Place> all() {
        return ALL;
    }

    /**
     * Finds a place by its id, with or without the "gn:" prefix.
     */
    public static Place byId(String id) {
        if (id == null) return null;
        String s = id.startsWith("gn:") ? id.substring(3) : id;
        for (Place p : ALL) {
            if (p.id.equals(s)) return p;
        }
        return null;
    }

    public static Place nearest(double latitude, double longitude) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : ALL) {
            double d = distanceKm(latitude, longitude, p.latitude, p.longitude);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2);
        double df = f2 - f1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String fold(String s) {
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Places whose name, or name with region/country, starts with the term; a word of the name
     * starting with the term also matches. Most populated first.
     */
    public static List<Place> search(String term, int max) {
        String t = fold(term);
        List<Place> result = new ArrayList<>();
        if (t.isEmpty()) return result;
        for (Place p : ALL) {
            String name = fold(p.name);
            String label = fold(p.label());
            boolean match = name.startsWith(t) || label.startsWith(t);
            if (!match) {
                for (String w : name.split("[ \\-]")) {
                    if (w.startsWith(t)) {
                        match = true;
                        break;
                    }
                }
            }
            if (match) result.add(p);
        }
        result.sort(Comparator.comparingLong((Place p) -> p.population).reversed());
        return result.size() > max ? new ArrayList<>(result.subList(0, max)) : result;
    }
}
