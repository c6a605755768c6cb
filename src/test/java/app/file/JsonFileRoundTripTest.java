/*
 * Builds a JSON object with string, int, double, boolean and nested object values, encodes it to
 * text and saves it through FileUtils into a temporary folder. It then reads the file back and
 * parses it. Each typed getter must return the value that was put, and a missing key must give the
 * default passed in. The parsed object must also equal the one that was built.
 */
package app.file;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import app.json2.JsonUtils;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JsonFileRoundTripTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jsonWrittenToAFileReadsBackTheSame() throws Exception {
        Map<String, JsonElement> child = new LinkedHashMap<>();
        JsonUtils.putString(child, "name", "Oxford");
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonUtils.putString(map, "id", "gn:2640729");
        JsonUtils.putInt(map, "count", 3);
        JsonUtils.putDouble(map, "latitude", 51.75);
        JsonUtils.putBoolean(map, "enabled", true, false);
        JsonUtils.putObject(map, "server", new JsonObject(child));

        String text = JsonUtils.encode(new JsonObject(map));
        File dir = tmp.getRoot();
        // Copies the UTF-8 bytes into options.json inside the folder and returns whether the save
        // succeeded.
        boolean saved = FileUtils.INSTANCE.saveStream(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), dir, "options.json");
        assertTrue(saved);

        String loaded = FileUtils.INSTANCE.readFileText(new File(dir, "options.json"));
        JsonObject json = JsonUtils.parseObject(loaded);
        assertEquals("gn:2640729", JsonUtils.getString(json, "id"));
        assertEquals(3, JsonUtils.getInt(json, "count", 0));
        assertEquals(51.75, JsonUtils.getDouble(json, "latitude"), 0.0);
        assertTrue(JsonUtils.getBoolean(json, "enabled", false));
        assertFalse(JsonUtils.getBoolean(json, "missing", false));
        assertEquals("Oxford", JsonUtils.getString(JsonUtils.getObject(json, "server"), "name"));
        // JsonObject compares as a map, so every key and nested value must survive the round trip
        // unchanged.
        assertEquals(new JsonObject(map), json);
    }
}
