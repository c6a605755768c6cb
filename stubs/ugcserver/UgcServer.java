// Stands in for the user weather report (UGC) server: POST /ugc/weather with form fields (cid,
// utc_observed, lat, lon and the reported values). Keeps the reports in memory. Runs on
// 127.0.0.1 at a free port; start() sets the setting yo.ugc.url.
package ugcserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UgcServer {
    public static final String URL_PROPERTY = "yo.ugc.url";
    public static final String PATH = "/ugc/weather";

    private static UgcServer running;

    private final HttpServer server;
    private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    private UgcServer(HttpServer server) {
        this.server = server;
    }

    public static synchronized UgcServer start() {
        if (running != null) return running;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            UgcServer u = new UgcServer(s);
            s.createContext(PATH, u::handle);
            s.start();
            running = u;
            System.setProperty(URL_PROPERTY, u.getUrl());
            return u;
        } catch (IOException e) {
            throw new IllegalStateException("ugc server stand-in failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        running = null;
        System.clearProperty(URL_PROPERTY);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The reports received so far, as their form fields. */
    public List<Map<String, String>> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "{\"success\":false,\"message\":\"POST only\"}");
            return;
        }
        Map<String, String> fields;
        try (InputStream in = ex.getRequestBody()) {
            fields = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (String key : new String[]{"cid", "utc_observed", "lat", "lon"}) {
            if (!fields.containsKey(key) || fields.get(key).isEmpty()) {
                send(ex, 400, "{\"success\":false,\"message\":\"missing " + key + "\"}");
                return;
            }
        }
        try {
            String observed = fields.get("utc_observed");
            LocalDateTime.parse(observed.endsWith("Z") ? observed.substring(0, observed.length() - 1) : observed);
            Double.parseDouble(fields.get("lat"));
            Double.parseDouble(fields.get("lon"));
        } catch (DateTimeParseException | NumberFormatException e) {
            send(ex, 400, "{\"success\":false,\"message\":\"bad value\"}");
            return;
        }
        reports.add(fields);
        send(ex, 200, "{\"success\":true,\"id\":" + reports.size() + "}");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            result.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }
}
