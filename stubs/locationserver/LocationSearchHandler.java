// Stands in for the location server (location suggestion search and location info): answers
// /cgi-bin/location_suggestion_search/index.pl/autocomplete?term=... with the places matching the
// term, and builds the location info node ("l") for an id or coordinates.
package locationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationSearchHandler implements HttpHandler {
    public static final String PATH = "/cgi-bin/location_suggestion_search/index.pl/autocomplete";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
        String term = q.getOrDefault("term", "");
        int max = parseInt(q.get("max_response_count"), 10);
        int minTermLength = parseInt(q.get("min_term_length"), 2);
        List<Object> out = Json.arr();
        if (term.trim().length() >= minTermLength) {
            for (Places.Place p : Places.search(term, max)) {
                Map<String, Object> item = Json.obj();
                item.put("geoname_id", p.id);
                item.put("name", p.name);
                item.put("value", p.label());
                item.put("country_code", p.countryCode);
                item.put("latitude", String.format(Locale.US, "%.4f", p.latitude));
                item.put("longitude", String.format(Locale.US, "%.4f", p.longitude));
                out.add(item);
            }
        }
        send(exchange, 200, Json.write(out));
    }

    /**
     * The location info node the app reads (Location2.loadFromJson): id, name, path, coordinates,
     * time zone offset "hh:mm" at the given time, digest.
     */
    public static Map<String, Object> locationNode(Places.Place p, long gmtMillis) {
        Map<String, Object> l = Json.obj();
        l.put("id", "gn:" + p.id);
        l.put("name", p.name);
        l.put("path", p.countryId + "/" + p.id);
        l.put("latitude", String.format(Locale.US, "%.4f", p.latitude));
        l.put("longitude", String.format(Locale.US, "%.4f", p.longitude));
        l.put("elevation", String.format(Locale.US, "%.0f", p.elevation));
        String tz = formatOffset(p.offsetHours(gmtMillis));
        l.put("e_time_zone", tz);
        l.put("feature_code", "PPL");
        l.put("country", p.countryCode);
        l.put("e_digest", digest(p, gmtMillis));
        return l;
    }

    /**
     * The place's digest: a hash of its data and its time zone offset at the given time, so it
     * changes when the info does (also sent with the current weather).
     */
    public static String digest(Places.Place p, long gmtMillis) {
        String tz = formatOffset(p.offsetHours(gmtMillis));
        return Integer.toHexString((p.id + p.name + p.latitude + p.longitude).hashCode()) + "_" + tz;
    }

    static String formatOffset(float hours) {
        int minutes = Math.round(Math.abs(hours) * 60);
        String s = String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
        return hours < 0 ? "-" + s : s;
    }

    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i == -1 ? part : part.substring(0, i);
            String v = i == -1 ? "" : part.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static int parseInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
