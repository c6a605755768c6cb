// Stands in for the radar tile server (Foreca-style map API): token, capabilities and PNG
// precipitation tiles. Runs on 127.0.0.1 at a free port; start() sets the setting yo.radar.url,
// to be passed to the radar screen as its base url (RadarActivity.createIntent).
package radarserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class RadarServer {
    public static final String URL_PROPERTY = "yo.radar.url";
    public static final int MIN_ZOOM = 2;
    public static final int MAX_ZOOM = 10;
    /** Frames are 15 minutes apart: 8 observed up to now and 8 forecast after it. */
    private static final int FRAME_MINUTES = 15;
    private static final int FRAMES = 8;
    private static final int TILE = 256;

    private static RadarServer running;

    private final HttpServer server;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    private RadarServer(HttpServer server) {
        this.server = server;
    }

    public static synchronized RadarServer start() {
        if (running != null) return running;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            RadarServer r = new RadarServer(s);
            s.createContext("/authorize/token", r::handleToken);
            s.createContext("/api/v1/capabilities", r::handleCapabilities);
            s.createContext("/api/v1/image/tile/", r::handleTile);
            s.start();
            running = r;
            System.setProperty(URL_PROPERTY, r.getUrl());
            return r;
        } catch (IOException e) {
            throw new IllegalStateException("radar server stand-in failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        running = null;
        System.clearProperty(URL_PROPERTY);
    }

    /** Base url with the trailing slash Retrofit needs. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handleToken(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (!"POST".equals(ex.getRequestMethod()) || query == null || !query.contains("user=") || !query.contains("password=")) {
            send(ex, 400, "text/plain", "user and password required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis());
        String json = "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"bearer\"}";
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && tokens.containsKey(auth.substring(7));
    }

    private void handleCapabilities(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        Instant frameNow = now.minus(now.getEpochSecond() / 60 % FRAME_MINUTES, ChronoUnit.MINUTES);
        StringBuilder observed = new StringBuilder();
        for (int i = FRAMES - 1; i >= 0; i--) {
            if (observed.length() > 0) observed.append(',');
            observed.append('"').append(frameNow.minus((long) i * FRAME_MINUTES, ChronoUnit.MINUTES)).append('"');
        }
        StringBuilder forecast = new StringBuilder();
        for (int i = 1; i <= FRAMES; i++) {
            if (forecast.length() > 0) forecast.append(',');
            forecast.append('"').append(frameNow.plus((long) i * FRAME_MINUTES, ChronoUnit.MINUTES)).append('"');
        }
        String extent = "{\"minZoom\":" + MIN_ZOOM + ",\"maxZoom\":" + MAX_ZOOM + "}";
        String json = "{\"images\":["
                + "{\"id\":1,\"code\":\"precip-observation\",\"title\":\"Precipitation\",\"extent\":" + extent
                + ",\"times\":[" + observed + "],\"now\":\"" + frameNow + "\"},"
                + "{\"id\":2,\"code\":\"precip-forecast\",\"title\":\"Precipitation forecast\",\"extent\":" + extent
                + ",\"times\":[" + forecast + "]}]}";
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** /api/v1/image/tile/{z}/{x}/{y}/{time}/{id} */
    private void handleTile(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] parts = ex.getRequestURI().getPath().substring("/api/v1/image/tile/".length()).split("/");
        if (parts.length != 5) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int z, x, y, id;
        Instant time;
        try {
            z = Integer.parseInt(parts[0]);
            x = Integer.parseInt(parts[1]);
            y = Integer.parseInt(parts[2]);
            id = Integer.parseInt(parts[4]);
        } catch (NumberFormatException e) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            time = Instant.parse(parts[3]);
        } catch (DateTimeParseException e) {
            send(ex, 400, "text/plain", ("Invalid date format: " + parts[3]).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (z < MIN_ZOOM || z > MAX_ZOOM || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z) || (id != 1 && id != 2)) {
            send(ex, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", renderTile(z, x, y, time.getEpochSecond()));
    }

    /**
     * Precipitation intensity at a point: moving bands made of a few sine waves of longitude,
     * latitude and time, so neighbouring tiles and frames join up.
     */
    static double intensity(double lon, double lat, long epochSecond) {
        double t = epochSecond / 3600.0;
        double v = Math.sin(Math.toRadians(lon * 3 + t * 20)) * Math.cos(Math.toRadians(lat * 4 - t * 10))
                + 0.5 * Math.sin(Math.toRadians(lon * 7 - lat * 5 + t * 35));
        return v;
    }

    static byte[] renderTile(int z, int x, int y, long epochSecond) throws IOException {
        BufferedImage image = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB);
        double n = 1 << z;
        for (int py = 0; py < TILE; py++) {
            double latRad = Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + (py + 0.5) / TILE) / n)));
            double lat = Math.toDegrees(latRad);
            for (int px = 0; px < TILE; px++) {
                double lon = (x + (px + 0.5) / TILE) / n * 360.0 - 180.0;
                double v = intensity(lon, lat, epochSecond);
                int argb = 0;
                if (v > 0.6) {
                    argb = new Color(0, 60, 200, 200).getRGB();
                } else if (v > 0.3) {
                    argb = new Color(0, 160, 230, 170).getRGB();
                } else if (v > 0.1) {
                    argb = new Color(0, 200, 120, 140).getRGB();
                }
                image.setRGB(px, py, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }
}
