// Stands in for the landscape server: the showcase (groups of landscapes, with a version stamp that
// changes when a landscape is added), the random landscape pick, each landscape's info with its likes
// (one per client id) and downloads (of its manifest), and each landscape's files (manifest,
// photo, mask, thumbnail) built from the placeholder landscape art (src/main/assets/landscape/plain).
// Runs on 127.0.0.1 at a free port; start() sets the setting yo.landscape.url (read by
// landscape.url.LandscapeUrls) so the app's landscape requests come here.
package landscapeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import locationserver.LocationSearchHandler;

public final class LandscapeServer {
    public static final String URL_PROPERTY = "yo.landscape.url";
    /** The placeholder landscape that every landscape here is made from. */
    private static final Path ART = Paths.get("src/main/assets/landscape/plain");

    private static LandscapeServer running;

    private final HttpServer server;
    /** group id -> group, in showcase order */
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private Instant version = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    private final Random random = new Random();
    /** landscape id -> the client ids that like it */
    private final Map<String, Set<String>> likes = new HashMap<>();
    /** landscape id -> manifest downloads */
    private final Map<String, Integer> downloads = new HashMap<>();

    private static final class Group {
        final String name;
        final boolean premium;
        /** landscape id -> name */
        final Map<Integer, String> landscapes = new LinkedHashMap<>();

        Group(String name, boolean premium) {
            this.name = name;
            this.premium = premium;
        }
    }

    private LandscapeServer(HttpServer server) {
        this.server = server;
        // the app's first random landscape (RandomLandscapeScheduler's default, /l/2469)
        addLandscape(1, "Nature", 2469, "Hills");
        addLandscape(1, "Nature", 2470, "Meadow");
        addLandscape(1, "Nature", 2471, "Lake shore");
        addLandscape(2, "Towns", 2480, "Harbour");
        addLandscape(2, "Towns", 2481, "Old town");
    }

    /**
     * Starts the server once (later calls return the running one) and points the app at it.
     */
    public static synchronized LandscapeServer start() {
        if (running != null) return running;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            LandscapeServer l = new LandscapeServer(s);
            s.createContext("/", l::handle);
            s.start();
            running = l;
            System.setProperty(URL_PROPERTY, l.getUrl());
            return l;
        } catch (IOException e) {
            throw new IllegalStateException("landscape server stand-in failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        running = null;
        System.clearProperty(URL_PROPERTY);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Publishes a landscape in a group (made when missing; groups after the first are premium);
     * the showcase gets a new version.
     */
    public synchronized void addLandscape(long groupId, String groupName, int id, String name) {
        groups.computeIfAbsent(groupId, k -> new Group(groupName, groups.size() >= 1)).landscapes.put(id, name);
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        version = now.isAfter(version) ? now : version.plusSeconds(1);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = LocationSearchHandler.parseQuery(exchange.getRequestURI().getRawQuery());
        if ("/api/showcase".equals(path)) {
            LocationSearchHandler.send(exchange, 200, showcase("true".equals(q.get("version_only"))).toString());
        } else if ("/api/randomize_landscape".equals(path)) {
            // Any free landscape but the one shown now: the request names no edition.
            List<String> ids = new ArrayList<>();
            for (Group g : groups.values()) {
                if (g.premium) continue;
                for (Integer id : g.landscapes.keySet()) {
                    if (!id.toString().equals(q.get("current"))) ids.add(id.toString());
                }
            }
            JsonObject pick = new JsonObject();
            pick.addProperty("id", ids.get(random.nextInt(ids.size())));
            LocationSearchHandler.send(exchange, 200, pick.toString());
        } else if ("/api/landscape_info".equals(path) || "/api/like".equals(path) || "/api/dislike".equals(path)) {
            String id = q.get("lid");
            Set<String> likers = likes.computeIfAbsent(id, k -> new HashSet<>());
            if ("/api/like".equals(path)) likers.add(q.get("cid"));
            if ("/api/dislike".equals(path)) likers.remove(q.get("cid"));
            JsonObject info = new JsonObject();
            info.addProperty("premium", isPremium(id));
            info.addProperty("likes", likers.size());
            info.addProperty("downloads", downloads.getOrDefault(id, 0));
            LocationSearchHandler.send(exchange, 200, info.toString());
        } else if (path.startsWith("/l/") && path.split("/").length == 4) {
            String[] parts = path.split("/");
            String name = findName(parts[2]);
            if (name == null) {
                LocationSearchHandler.send(exchange, 404, "{\"error\":\"landscape not found\"}");
                return;
            }
            switch (parts[3]) {
                case "landscape.ywlj":
                    downloads.merge(parts[2], 1, Integer::sum);
                    JsonObject manifest = JsonParser.parseString(
                            new String(Files.readAllBytes(ART.resolve("landscape.ywlj")), StandardCharsets.UTF_8)).getAsJsonObject();
                    manifest.addProperty("id", parts[2]);
                    manifest.addProperty("name", name);
                    LocationSearchHandler.send(exchange, 200, manifest.toString());
                    break;
                case "photo.jpg":
                case "thumb.jpg":
                    sendFile(exchange, "photo.jpg", "image/png");
                    break;
                case "mask.png":
                    sendFile(exchange, "mask.png", "image/png");
                    break;
                default:
                    LocationSearchHandler.send(exchange, 404, "{\"error\":\"file not found\"}");
            }
        } else {
            LocationSearchHandler.send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private boolean isPremium(String id) {
        Group g = findGroup(id);
        return g != null && g.premium;
    }

    private String findName(String id) {
        Group g = findGroup(id);
        return g == null ? null : g.landscapes.get(Integer.valueOf(id));
    }

    /** The group that holds the landscape [id], or null. */
    private Group findGroup(String id) {
        for (Group g : groups.values()) {
            for (Integer key : g.landscapes.keySet()) {
                if (key.toString().equals(id)) return g;
            }
        }
        return null;
    }

    private JsonObject showcase(boolean versionOnly) {
        JsonObject root = new JsonObject();
        root.addProperty("versionTimestamp", version.toString());
        if (versionOnly) return root;
        root.addProperty("totalGroupCount", groups.size());
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, Group> g : groups.entrySet()) {
            JsonObject group = new JsonObject();
            group.addProperty("id", g.getKey());
            group.addProperty("name", g.getValue().name);
            group.addProperty("isPremium", g.getValue().premium);
            JsonArray landscapes = new JsonArray();
            for (Map.Entry<Integer, String> l : g.getValue().landscapes.entrySet()) {
                JsonObject landscape = new JsonObject();
                landscape.addProperty("id", l.getKey());
                landscape.addProperty("name", l.getValue());
                landscape.addProperty("version", 1);
                landscapes.add(landscape);
            }
            group.add("landscapes", landscapes);
            list.add(group);
        }
        root.add("groups", list);
        return root;
    }

    private static void sendFile(HttpExchange exchange, String file, String type) throws IOException {
        byte[] bytes = Files.readAllBytes(ART.resolve(file));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the stand-in alone: prints its url and serves until the process ends.
     */
    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().getUrl());
        Thread.currentThread().join();
    }
}
