// Stands in for the weather server (index.pl: current weather, forecast, location info, the IP
// lookup) and, on the same port, the location server's search. Runs on 127.0.0.1 at a free port;
// start() sets the setting yo.server.url (read by server.ServerConfig) so the app's requests come
// here. Keeps the query of each weather request it gets.
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import locationserver.Json;
import locationserver.LocationSearchHandler;
import locationserver.Places;

public final class WeatherServer {
    public static final String PATH = "/cgi-bin/wimo/server/index.pl";
    public static final String URL_PROPERTY = "yo.server.url";
    public static final String IP_LOCATION_PROPERTY = "yo.ip.location";

    private static WeatherServer running;

    private static final List<String> queries = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;

    private WeatherServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the server once (later calls return the running one) and points the app at it.
     */
    public static synchronized WeatherServer start() {
        if (running != null) return running;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext(PATH, WeatherServer::handle);
            s.createContext(LocationSearchHandler.PATH, new LocationSearchHandler());
            s.start();
            running = new WeatherServer(s);
            System.setProperty(URL_PROPERTY, running.getUrl());
            return running;
        } catch (IOException e) {
            throw new IllegalStateException("weather server stand-in failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        running = null;
        System.clearProperty(URL_PROPERTY);
    }

    /** The queries of the weather requests received so far, oldest first. */
    public static List<String> getQueries() {
        synchronized (queries) {
            return new ArrayList<>(queries);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        queries.add(exchange.getRequestURI().getRawQuery());
        Map<String, String> q = LocationSearchHandler.parseQuery(exchange.getRequestURI().getRawQuery());
        String request = q.getOrDefault("request", "");
        long now = System.currentTimeMillis();
        // An explicit time (ISO, or milliseconds) asks for the weather of that moment.
        String time = q.get("time");
        if (time != null && !time.isEmpty()) {
            try {
                now = time.matches("-?\\d+") ? Long.parseLong(time) : Instant.parse(time).toEpochMilli();
            } catch (RuntimeException ignored) {
                // the current time stays
            }
        }
        Places.Place place;
        if ("world".equals(request)) {
            place = q.containsKey("id") ? Places.byId(q.get("id")) : null;
            if (place == null && q.containsKey("lat") && q.containsKey("lon")) {
                place = Places.nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
            }
            if (!q.containsKey("id") && !q.containsKey("lat")) {
                place = ipPlace();
            }
            if (place == null) {
                LocationSearchHandler.send(exchange, 404, Json.write(error("notFound", "Location not found")));
                return;
            }
            Map<String, Object> root = Json.obj();
            root.put("l", LocationSearchHandler.locationNode(place, now));
            LocationSearchHandler.send(exchange, 200, Json.write(root));
            return;
        }
        place = Places.byId(q.get("location"));
        Map<String, Object> root = Json.obj();
        // The server's clock, which the app checks its own against.
        root.put("serverTime", iso(now));
        // The location's digest, which the app compares with its stored info.
        if (place != null) {
            Map<String, Object> location = Json.obj();
            location.put("digest", Json.value(LocationSearchHandler.digest(place, now)));
            root.put("location", location);
        }
        // A station is answered from where it stands: the station list names each one "local-"
        // and the id of its place.
        String station = q.get("station");
        if (place != null && station != null) {
            place = Places.byId(station.replaceFirst("^local-", ""));
        }
        String provider = q.get("provider");
        Map<String, Object> weather = Json.obj();
        root.put("weather", weather);
        Map<String, Object> headers = Json.obj();
        root.put("httpHeaders", headers);
        long updateTime = now - now % (10 * 60 * 1000L);
        if ("current".equals(request) || "nowcasting".equals(request)) {
            provider = provider != null ? provider : "metar";
            headers.put("maxAge", "1800");
            weather.put("provider", idNode(provider));
            weather.put("updateTime", Json.value(iso(updateTime)));
            if (place == null) {
                weather.put("error", errorNode("locationNotFound", "Location not found"));
            } else {
                WeatherModel.fill(weather, WeatherModel.compute(place, now));
                weather.put("station", idNode("local-" + place.id));
                weather.put("link", link(place, provider));
            }
        } else if ("forecast".equals(request)) {
            provider = provider != null ? provider : "yrno";
            headers.put("maxAge", "3600");
            weather.put("provider", idNode(provider));
            weather.put("updateTime", Json.value(iso(updateTime)));
            if (place == null) {
                weather.put("error", errorNode("locationNotFound", "Location not found"));
            } else {
                weather.put("link", link(place, provider));
                weather.put("format", "intervals");
                Map<String, Object> intervals = Json.obj();
                List<Object> list = Json.arr();
                long start = Instant.ofEpochMilli(now).truncatedTo(ChronoUnit.HOURS).toEpochMilli();
                long t = start;
                // Hourly for two days, then every 3 hours up to ten days.
                long hourly = start + 48 * 3600000L;
                long end = start + 10 * 24 * 3600000L;
                while (t < end) {
                    Map<String, Object> interval = Json.obj();
                    interval.put("start", iso(t));
                    WeatherModel.fill(interval, WeatherModel.compute(place, t));
                    list.add(interval);
                    t += t < hourly ? 3600000L : 3 * 3600000L;
                }
                intervals.put("interval", list);
                intervals.put("finish", iso(t));
                // The last interval carries its end too, as the app's own forecast records do.
                ((Map<String, Object>) list.get(list.size() - 1)).put("finish", iso(t));
                weather.put("intervals", intervals);
            }
        } else if ("station_list".equals(request)) {
            sendStations(exchange, q);
            return;
        } else {
            LocationSearchHandler.send(exchange, 400, Json.write(error("badRequest", "Unknown request " + request)));
            return;
        }
        LocationSearchHandler.send(exchange, 200, Json.write(root));
    }

    /**
     * The place of an IP lookup (a location request without id or coordinates). A real server
     * looks up the client's address; for a client on this machine the place is the setting
     * yo.ip.location, "latitude,longitude" (the nearest place of the table); unset, the address
     * is not known.
     */
    private static Places.Place ipPlace() {
        String[] at = System.getProperty(IP_LOCATION_PROPERTY, "").split(",");
        if (at.length != 2) return null;
        return Places.nearest(Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim()));
    }

    /**
     * The weather stations around lat/lon, nearest first: one station at each place of the table
     * within 400 km (the nearest place at least), with the id the current weather names it by.
     */
    private static void sendStations(HttpExchange exchange, Map<String, String> q) throws IOException {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lon = Double.parseDouble(q.get("lon"));
        } catch (RuntimeException e) {
            LocationSearchHandler.send(exchange, 400, Json.write(error("badRequest", "lat and lon required")));
            return;
        }
        List<Places.Place> near = new java.util.ArrayList<>(Places.all());
        near.sort(java.util.Comparator.comparingDouble(p -> Places.distanceKm(lat, lon, p.latitude, p.longitude)));
        List<Object> stations = Json.arr();
        for (Places.Place p : near) {
            double km = Places.distanceKm(lat, lon, p.latitude, p.longitude);
            if (!stations.isEmpty() && (km > 400 || stations.size() == 10)) break;
            Map<String, Object> s = Json.obj();
            s.put("id", "local-" + p.id);
            s.put("name", p.name);
            s.put("type", "metar");
            s.put("provider", "metar");
            s.put("distance", Math.round(km * 10) / 10.0);
            s.put("latitude", p.latitude);
            s.put("longitude", p.longitude);
            stations.add(s);
        }
        Map<String, Object> root = Json.obj();
        root.put("station", stations);
        LocationSearchHandler.send(exchange, 200, Json.write(root));
    }

    private static Map<String, Object> idNode(String id) {
        Map<String, Object> m = Json.obj();
        m.put("id", id);
        return m;
    }

    private static Map<String, Object> link(Places.Place p, String provider) {
        Map<String, Object> m = Json.obj();
        m.put("url", "http://127.0.0.1/" + provider + "/" + p.id);
        m.put("text", p.name);
        return m;
    }

    private static Map<String, Object> errorNode(String id, String message) {
        Map<String, Object> m = Json.obj();
        m.put("id", id);
        m.put("message", message);
        return m;
    }

    private static Map<String, Object> error(String id, String message) {
        Map<String, Object> m = Json.obj();
        m.put("error", errorNode(id, message));
        return m;
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /**
     * Runs the stand-in alone: prints its url and serves until the process ends.
     */
    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().getUrl());
        Thread.currentThread().join();
    }
}
