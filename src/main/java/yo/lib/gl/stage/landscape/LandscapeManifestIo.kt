/*
 * Reads the whole stream as text, parses it as a JSON object and returns a sealed
 * LandscapeManifest filled from it.
 */
package yo.lib.gl.stage.landscape

import java.io.InputStream

import kotlinx.serialization.json.JsonObject
import org.json.JSONException

import app.file.FileUtils
import app.json2.JsonUtils

import yo.lib.mp.gl.landscape.model.LandscapeManifest

object LandscapeManifestIo {
    @JvmStatic
    fun loadJson(stream: InputStream): LandscapeManifest {
        var text = FileUtils.readText(stream)
        // Text that does not parse to an object raises JSONException, which the disk task handles
        // as a manifest error.
        val jsonObves: JsonObject = JsonUtils.parseObjectSafe(text)
            ?: throw JSONException("Landscape manifest is not a valid JSON object")
        val manifest = LandscapeManifest()
        manifest.readJson(jsonObves)
        manifest.seal()
        return manifest
    }
}
