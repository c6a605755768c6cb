/*
 * Downloads text from url through a TextDownloadTask child, parses it in a ParseTask child, and
 * exposes the tree as element, array or object. doInit or doRetry calls load, which adds a new
 * download child each time. onDownloadFinish unhooks itself, keeps the text if asked, and adds a
 * ParseTask. ParseTask parses the text and checks an object result with findError. Only on success
 * does it store host.element and call onTextReady.
 */
package app.json2

import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.i18n.Localization.translate
import app.state.DownloadTaskFactory
import app.state.TextDownloadTask
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.task2.CompositeTask
import rs.lib.task2.TaskEvent
import rs.lib.task2.ThreadTask

/**
 * When cacheText is true the downloaded text stays available through getCachedText.
 */
open class JsonDownloadTask @JvmOverloads constructor(val url: String, private val cacheText: Boolean = false): CompositeTask() {

	private var downloadTask: TextDownloadTask? = null
	private var cachedText: String? = null
	private var debugText: String? = null

	init {
		setName("JsonDownloadTask, url=" + url);
	}

	/**
	 * Read only by doInit; doRetry takes its own flag.
	 */
	var forceReload: Boolean = false

	class ParseTask(private val host: JsonDownloadTask, private val text: String): ThreadTask() {

		private var parsedElement: JsonElement? = null

		override fun doRun() {
			var e: JsonElement? = null
			val error: RsError?
			try {
				e = JsonUtils.parse(text)
				parsedElement = e
			} catch (e: SerializationException) {
				errorFinish(RsError("loadError", translate("Error"), e.message))
				return
			} catch (e: IllegalStateException) {
				errorFinish(RsError("loadError", translate("Error"), e.message))
				return
			}
			if (e == null) {
				errorFinish(RsError("loadError", translate("Error"), "json is null"))
				return
			}
			// Only objects are checked for error markers; a parsed array or primitive finishes
			// without error.
			if (e is JsonObject) {
				error = host.findError(e)
				if (error != null) {
					errorFinish(error)
					return
				}
			}
		}

		override fun doFinish(e: TaskEvent) {
			super.doFinish(e)
			// On failure host.element is left unchanged and onTextReady is not called.
			if (!isSuccess) return
			host.element = parsedElement
			host.onTextReady()
		}

	}

	/**
	 * Recognises two error forms. {"result":"failure"} gives an "Update error" whose details are
	 * the whole pretty-printed JSON. {"error":{"$t":"x"}} gives one with details "x". An "error"
	 * value that is not an object makes getObject throw IllegalArgumentException, which becomes a
	 * loadError.
	 */
	private fun findError(json: JsonObject?): RsError? {
		if (json == null) {
			throw RuntimeException("json is null, url=" + url)
		}
		val result = JsonUtils.getString(json, "result")
		if (result != null && result == "failure") {
			val title = "Update error"
			val error = RsError("error", translate(title))
			error.details = JsonUtils.toJsonString(json)
			return error
		}
		val errorJson = try {
			JsonUtils.getObject(json, "error")
		} catch (ex: IllegalArgumentException) {
			return RsError("loadError", translate("Error"), ex.message)
		}
		if (errorJson != null) {
			val message = JsonUtils.getString(errorJson, "\$t")
			val error = RsError("error", translate("Update error"))
			error.details = message
			return error
		}
		return null
	}

	var element: JsonElement? = null


	protected open fun onTextReady() {
	}

	override fun doInit() {
		Dispatcher.getInstance().runPending()
		load(forceReload)
	}

	override fun doRetry(forceReload: Boolean) {
		Log2.info("JsonDownloadTask.doRetry(), url=" + url);
		load(forceReload)
	}

	/**
	 * Each call replaces downloadTask with a new child that copies this task's construction stack
	 * and retry setting.
	 */
	private fun load(forceReload: Boolean) {
		Log2.info("JsonDownloadTask.load(), url=" + url + ", this=" + this.hashCode());
		val task: TextDownloadTask = DownloadTaskFactory.instance.createDownloadTask(url);
		task.setForceReload(forceReload)
		task.setDebugName("JsonDownloadTask.name=" + name);
		task.constructionStack = this.constructionStack
		task.userCanRetryAfterError = userCanRetryAfterError
		task.onFinishSignal.add(::onDownloadFinish)
		downloadTask = task
		add(task)
	}

	private fun onDownloadFinish(e: Event?) {
		val task = (e as TaskEvent).task as TextDownloadTask
		task.onFinishSignal.remove(::onDownloadFinish)
		// A failed download adds no ParseTask.
		if (!task.isSuccess) return
		// A mismatch is only logged; parsing still uses the text of the task that finished.
		if (task != downloadTask) {
			val log = ErrorReporter.log
			log.put("url", url)
			Log2.info("JsonDownloadTask.onDownloadFinish(), task=" + task.hashCode() + ", textDownloadTask=" + (downloadTask?.hashCode() ?: 0))
			log.record(IllegalStateException("textDownloadTask and task mismatch"))
		}
		val text = checkNotNull(task.text)
		if (DebugFlags.cacheTexts) {
			debugText = text
		}
		if (cacheText) {
			cachedText = text
		}
		add(ParseTask(this, text))
	}

	/**
	 * Null while element is unset; a non-array element makes jsonArray throw
	 * IllegalArgumentException.
	 */
	val array: JsonArray?
		get() = if (element == null) null else element!!.jsonArray

	/**
	 * Null for any element that is not a JsonObject, so unlike array it never throws.
	 */
	val `object`: JsonObject?
		get() = if (element is JsonObject) if (element != null) element!!.jsonObject else null else null

	fun getCachedText(): String? {
		return cachedText
	}

	fun getDebugText(): String? {
		return debugText
	}

}
