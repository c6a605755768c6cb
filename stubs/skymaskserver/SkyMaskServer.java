// Stands in for the sky-mask service of the photo editor (no learning model here): POST of a photo
// (multipart part "file") queues a job and answers its status (json: pending, wait time, session
// and task ids); GET <session>/<task> answers the mask, a PNG of the photo's size whose upper half
// is sky (opaque) and lower half ground (transparent); POST <session>/<task>/done drops the job.
// Runs on 127.0.0.1 at a free port; start() sets the setting yo.skymask.url (read by ServerConfig).
package skymaskserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class SkyMaskServer {
    public static final String URL_PROPERTY = "yo.skymask.url";
    private static final String PATH = "/q_sky_mask";

    private static SkyMaskServer running;

    private final HttpServer server;
    private final String sessionId = UUID.randomUUID().toString();
    /** task id -> the mask made for its photo */
    private final Map<String, byte[]> masks = new ConcurrentHashMap<>();
    private volatile int uploads;

    private SkyMaskServer(HttpServer server) {
        this.server = server;
    }

    public static synchronized SkyMaskServer start() {
        if (running != null) return running;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            SkyMaskServer m = new SkyMaskServer(s);
            s.createContext(PATH, m::handle);
            s.start();
            running = m;
            System.setProperty(URL_PROPERTY, m.getUrl());
            return m;
        } catch (IOException e) {
            throw new IllegalStateException("sky-mask server stand-in failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        running = null;
        System.clearProperty(URL_PROPERTY);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Photos received so far. */
    public int getUploadCount() {
        return uploads;
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring(PATH.length()).split("/");
        try {
            if (parts.length <= 1 && "POST".equals(ex.getRequestMethod())) {
                BufferedImage photo = ImageIO.read(new ByteArrayInputStream(filePart(ex)));
                if (photo == null) {
                    send(ex, 200, "application/json", json("failed", "not an image", null));
                    return;
                }
                uploads++;
                String taskId = UUID.randomUUID().toString();
                masks.put(taskId, mask(photo.getWidth(), photo.getHeight()));
                send(ex, 200, "application/json", json("pending", null, taskId));
            } else if (parts.length == 3 && sessionId.equals(parts[1]) && "GET".equals(ex.getRequestMethod())) {
                byte[] mask = masks.get(parts[2]);
                if (mask == null) send(ex, 404, "application/json", json("failed", "no such task", null));
                else send(ex, 200, "image/png", mask);
            } else if (parts.length == 4 && "done".equals(parts[3])) {
                masks.remove(parts[2]);
                send(ex, 200, "application/json", json("done", null, parts[2]));
            } else {
                send(ex, 404, "application/json", json("failed", "no such endpoint", null));
            }
        } finally {
            ex.close();
        }
    }

    private byte[] json(String status, String message, String taskId) {
        StringBuilder b = new StringBuilder("{\"status\":\"").append(status).append("\",\"timeMs\":100");
        if (message != null) b.append(",\"message\":\"").append(message).append('"');
        if (taskId != null) b.append(",\"sessionId\":\"").append(sessionId).append("\",\"taskId\":\"").append(taskId).append('"');
        return b.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The upper half is sky: opaque white; below it the ground is transparent. */
    private static byte[] mask(int width, int height) throws IOException {
        BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width; x++) mask.setRGB(x, y, 0xFFFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", out);
        return out.toByteArray();
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) return body;
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String marker = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(marker))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"file\"")) continue;
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return new byte[0];
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
