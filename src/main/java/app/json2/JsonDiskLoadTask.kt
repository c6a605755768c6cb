/*
 * Loads a text file from path through a LoadTask child and turns its text into a JsonObject.
 * doInit must run before the child finishes: it hooks the child's finish callback and adds the
 * child to this composite. The callback hands the child's name2 text to parseText, which either
 * finishes this task with an error or calls onLoaded and then publishes json.
 */
package app.json2

import app.config2.ErrorReporter
import app.file.LoadTask
import app.file.TextTaskFactory
import app.i18n.Localization.translate
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.RsError
import rs.lib.task2.CompositeTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent

/// JSON load
open class JsonDiskLoadTask(path: String): CompositeTask() {

    /**
     * Created on first use, by setRetryEnabled or doInit, whichever runs first.
     */
    private val task: LoadTask by lazy { TextTaskFactory.instance.createLoadTask(path) }

    var json: JsonObject? = null
        private set

    /**
     * Called before json is assigned, so on the first load an override still sees json as null.
     */
    protected open fun onLoaded(mpJson: JsonObject) {
    }

    // Parse text to JSON.
    private fun parseText(text: String) {
        // Default configuration, so unlike JsonUtils.parse this parse is not lenient.
        val json = Json {  }
        val mpJson: JsonObject
        if (text == "") {
            errorFinishThreadSafe(RsError("error", translate("Error")))
            return
        }
        try {
            mpJson = json.parseToJsonElement(text).jsonObject
        }
        catch (e: StringIndexOutOfBoundsException) {
            val log = ErrorReporter.log
            log.put("text", text)
            log.record(e)
            errorFinishThreadSafe(RsError("error", translate("Error"), e.message))
            return
        }
        catch (e: SerializationException) {
            val log = ErrorReporter.log
            log.put("text", text)
            log.record(e)
            errorFinishThreadSafe(RsError("error", translate("Error"), e.message))
            return
        }
        catch (e: IllegalStateException) {
            ErrorReporter.log.record(e)
            errorFinishThreadSafe(RsError("error", translate("Error"), e.message))
            return
        }

        onLoaded(mpJson)
        this.json = mpJson
    }

    override fun doInit() {
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // Returns without a result while the child is enabled and has no text; otherwise
                // its text must be present.
                if (task.isEnabled && task.name2 == null) return

                parseText(checkNotNull(task.name2))
            }
        }

        add(task)
    }

    fun setRetryEnabled(b: Boolean) {
        task.isEnabled = b
    }

    override fun toString(): String {
        return "JsonDiskLoad"
    }

}
