// Stands in for the comments server (Commento-style REST under /api/): commenter tokens, sign-in
// callbacks, comment lists, posting, deleting and context. Keeps everything in memory. Runs on
// 127.0.0.1 at a free port; start() sets the setting yo.comments.url (read by CommentoWebClient).
package commentsserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class CommentsServer {
    public static final String URL_PROPERTY = "yo.comments.url";

    private static CommentsServer running;
    /** Levels of comments a root list holds (1: the root comments themselves). */
    private static final int ROOT_LIST_DEPTH = 3;

    private final HttpServer server;

    /** commenter token -> commenter hex ("" while not signed in) */
    private final Map<String, String> tokens = new HashMap<>();
    /** commenter hex -> commenter */
    private final Map<String, JsonObject> commenters = new HashMap<>();
    /** comment hex -> comment (with its page path under "path") */
    private final Map<String, JsonObject> comments = new LinkedHashMap<>();

    private CommentsServer(HttpServer server) {
        this.server = server;
    }

    public static synchronized CommentsServer start() {
        if (running != null) return running;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            CommentsServer c = new CommentsServer(s);
            s.createContext("/api/", c::handle);
            s.start();
            running = c;
            System.setProperty(URL_PROPERTY, c.getUrl());
            return c;
        } catch (IOException e) {
            throw new IllegalStateException("comments server stand-in failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        running = null;
        System.clearProperty(URL_PROPERTY);
    }

    /** Base url ending in /api/ as the client expects. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        JsonObject body = readBody(ex);
        JsonObject result;
        switch (path) {
            case "commenter/token/new":
                result = newToken();
                break;
            case "oauth/app/callback":
                if (!signIn(query.get("commenterToken"), googleName(query.get("googleAccessToken")), "google")) {
                    send(ex, 401, error("unknown commenter token"));
                    return;
                }
                send(ex, 200, ok());
                return;
            case "oauth/app/huawei_callback":
                result = signIn(query.get("commenterToken"), query.get("idToken"), "huawei") ? ok() : error("sign-in failed");
                break;
            case "commenter/self":
                result = self(string(body, "commenterToken"));
                break;
            case "commenter/update-name":
                result = updateName(string(body, "commenterToken"), string(body, "name"));
                break;
            case "comment/rootlist":
                result = list(body, "root");
                break;
            case "comment/subtreelist":
                result = list(body, string(body, "parentHex"));
                break;
            case "comment/new":
                result = newComment(body);
                break;
            case "comment/delete":
                result = delete(string(body, "commenterToken"), string(body, "commentHex"));
                break;
            case "comment/context":
                result = context(string(body, "commentHex"));
                break;
            default:
                send(ex, 404, error("no such endpoint: " + path));
                return;
        }
        send(ex, 200, result);
    }

    private JsonObject newToken() {
        String token = hex();
        tokens.put(token, "");
        JsonObject r = ok();
        r.addProperty("commenterToken", token);
        return r;
    }

    /**
     * The account name in a Google id token (header.payload.signature, the payload json with the
     * account's e-mail and name, as the sign-in stand-in issues it); null for anything else.
     */
    private static String googleName(String idToken) {
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
        if (parts.length != 3) return null;
        try {
            JsonObject payload = JsonParser.parseString(new String(java.util.Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!payload.has("email")) return null;
            return payload.has("name") ? payload.get("name").getAsString() : payload.get("email").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A known token becomes signed in (for Google, providerToken is the account's name). */
    private boolean signIn(String token, String providerToken, String provider) {
        if (token == null || !tokens.containsKey(token) || providerToken == null || providerToken.isEmpty()) {
            return false;
        }
        String commenterHex = tokens.get(token);
        if (commenterHex.isEmpty()) {
            commenterHex = hex();
            JsonObject commenter = new JsonObject();
            commenter.addProperty("commenterHex", commenterHex);
            // a Google sign-in is named by its account, others by the provider
            commenter.addProperty("name", "google".equals(provider) ? providerToken : provider + " user " + commenterHex.substring(0, 6));
            commenter.addProperty("isModerator", false);
            commenters.put(commenterHex, commenter);
            tokens.put(token, commenterHex);
        }
        return true;
    }

    private JsonObject commenterOf(String token) {
        String hex = token == null ? null : tokens.get(token);
        return hex == null || hex.isEmpty() ? null : commenters.get(hex);
    }

    private JsonObject self(String token) {
        JsonObject commenter = commenterOf(token);
        if (commenter == null) return error("not signed in");
        JsonObject r = ok();
        r.add("commenter", commenter.deepCopy());
        return r;
    }

    private JsonObject updateName(String token, String name) {
        JsonObject commenter = commenterOf(token);
        if (commenter == null) return error("not signed in");
        if (name == null || name.trim().isEmpty()) return error("empty name");
        commenter.addProperty("name", name.trim());
        return ok();
    }

    private JsonObject list(JsonObject body, String parentHex) {
        String pagePath = string(body, "path");
        int page = intOf(body, "page", 1);
        int perPage = intOf(body, "perPage", 0);
        boolean oldestFirst = "oldest".equals(string(body, "sort"));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject c : comments.values()) {
            if (pagePath != null && pagePath.equals(c.get("path").getAsString()) && parentHex.equals(c.get("parentHex").getAsString())) {
                matching.add(c);
            }
        }
        Comparator<JsonObject> byDate = Comparator.comparing(c -> c.get("creationDate").getAsString());
        matching.sort(oldestFirst ? byDate : byDate.reversed());
        List<JsonObject> selected = matching;
        // root lists are paged (page 1 first); a sub tree comes whole
        if ("root".equals(parentHex) && perPage > 0) {
            int from = Math.min(Math.max(page - 1, 0) * perPage, matching.size());
            selected = matching.subList(from, Math.min(from + perPage, matching.size()));
        }
        JsonArray array = new JsonArray();
        JsonObject usedCommenters = new JsonObject();
        List<JsonObject> queue = new ArrayList<>(selected);
        List<Integer> depths = new ArrayList<>(java.util.Collections.nCopies(selected.size(), 1));
        for (int i = 0; i < queue.size(); i++) {
            JsonObject c = queue.get(i);
            JsonObject out = c.deepCopy();
            out.remove("path");
            array.add(out);
            String commenterHex = c.get("commenterHex").getAsString();
            if (commenters.containsKey(commenterHex)) {
                usedCommenters.add(commenterHex, commenters.get(commenterHex).deepCopy());
            }
            // sub tree lists carry the replies of replies too; root lists the replies down to the
            // third level (deeper ones are asked for as sub trees)
            if (!"root".equals(parentHex) || depths.get(i) < ROOT_LIST_DEPTH) {
                for (JsonObject child : comments.values()) {
                    if (child.get("parentHex").getAsString().equals(c.get("commentHex").getAsString())) {
                        queue.add(child);
                        depths.add(depths.get(i) + 1);
                    }
                }
            }
        }
        JsonObject me = commenterOf(string(body, "commenterToken"));
        JsonObject r = ok();
        r.addProperty("isModerator", me != null && me.get("isModerator").getAsBoolean());
        r.addProperty("totalComments", matching.size());
        r.addProperty("page", page);
        r.add("comments", array);
        r.add("commenters", usedCommenters);
        return r;
    }

    private JsonObject newComment(JsonObject body) {
        JsonObject commenter = commenterOf(string(body, "commenterToken"));
        if (commenter == null) return error("not signed in");
        String markdown = string(body, "markdown");
        String pagePath = string(body, "path");
        if (markdown == null || markdown.trim().isEmpty() || pagePath == null) return error("empty comment");
        String parentHex = string(body, "parentHex");
        if (parentHex == null || parentHex.isEmpty()) parentHex = "root";
        if (!"root".equals(parentHex) && !comments.containsKey(parentHex)) return error("no such parent");
        String commentHex = hex();
        JsonObject c = new JsonObject();
        c.addProperty("commentHex", commentHex);
        c.addProperty("commenterHex", commenter.get("commenterHex").getAsString());
        c.addProperty("parentHex", parentHex);
        c.addProperty("markdown", markdown);
        // The html is only the escaped markdown wrapped in one paragraph, so links, emphasis and
        // line breaks come back as plain text, unlike the real server, which renders the markdown.
        c.addProperty("html", "<p>" + escape(markdown) + "</p>");
        c.addProperty("creationDate", Instant.now().toString());
        c.addProperty("score", 0);
        c.addProperty("direction", 0);
        c.addProperty("deleted", false);
        c.addProperty("repliesCount", 0);
        c.addProperty("path", pagePath);
        comments.put(commentHex, c);
        if (!"root".equals(parentHex)) {
            JsonObject parent = comments.get(parentHex);
            parent.addProperty("repliesCount", parent.get("repliesCount").getAsInt() + 1);
        }
        JsonObject r = ok();
        r.addProperty("commentHex", commentHex);
        r.addProperty("html", c.get("html").getAsString());
        // Every new comment is reported as approved and listed at once; this stub never holds a
        // comment back for moderation.
        r.addProperty("state", "approved");
        return r;
    }

    private JsonObject delete(String token, String commentHex) {
        JsonObject commenter = commenterOf(token);
        if (commenter == null) return error("not signed in");
        JsonObject c = commentHex == null ? null : comments.get(commentHex);
        if (c == null) return error("no such comment");
        boolean own = c.get("commenterHex").getAsString().equals(commenter.get("commenterHex").getAsString());
        if (!own && !commenter.get("isModerator").getAsBoolean()) return error("not allowed");
        comments.remove(commentHex);
        String parentHex = c.get("parentHex").getAsString();
        if (comments.containsKey(parentHex)) {
            JsonObject parent = comments.get(parentHex);
            parent.addProperty("repliesCount", Math.max(0, parent.get("repliesCount").getAsInt() - 1));
        }
        return ok();
    }

    private JsonObject context(String commentHex) {
        JsonObject c = commentHex == null ? null : comments.get(commentHex);
        if (c == null) return error("no such comment");
        String root = "root";
        String parentHex = c.get("parentHex").getAsString();
        // the top ancestor below root, "root" when the comment itself is at root level
        while (!"root".equals(parentHex) && comments.containsKey(parentHex)) {
            root = parentHex;
            parentHex = comments.get(parentHex).get("parentHex").getAsString();
        }
        JsonObject r = ok();
        r.addProperty("rootParentHex", root);
        return r;
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        return r;
    }

    private static JsonObject error(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("message", message);
        return r;
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String string(JsonObject body, String key) {
        JsonElement e = body == null ? null : body.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int intOf(JsonObject body, String key, int fallback) {
        JsonElement e = body == null ? null : body.get(key);
        try {
            return e == null || e.isJsonNull() ? fallback : e.getAsInt();
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            result.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return null;
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void send(HttpExchange ex, int code, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }
}
