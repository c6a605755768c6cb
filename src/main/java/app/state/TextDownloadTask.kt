/*
 * A ThreadTask whose doRun builds a GET request for url, runs it synchronously on the shared
 * NetClient client and keeps the body string in text. A non-2xx status or an IOException ends the
 * task through errorFinish with a "loadError" error instead, so text stays null then.
 */
package app.state

import app.i18n.Localization
import net.NetClient
import okhttp3.CacheControl
import okhttp3.Request
import rs.lib.mp.RsError
import rs.lib.task2.ThreadTask
import java.io.IOException

/**
 * Downloads the text of a URL on a worker thread. text holds the body after a successful finish.
 * With forceReload the HTTP cache is bypassed.
 */
open class TextDownloadTask(val url: String) : ThreadTask() {

    var text: String? = null
        private set

    private var forceReload = false
    private var debugName: String? = null

    init {
        name = "TextDownloadTask, url=$url"
    }

    fun setForceReload(value: Boolean) {
        forceReload = value
    }

    fun setDebugName(value: String?) {
        debugName = value
    }

    override fun doRun() {
        val builder = Request.Builder().url(url)
        // FORCE_NETWORK makes OkHttp skip any cached copy and ask the server.
        if (forceReload) builder.cacheControl(CacheControl.FORCE_NETWORK)
        try {
            // use closes the response on every path, including the early return for a failed
            // status, where the message reads like "HTTP 404, url=...".
            NetClient.getClient().newCall(builder.build()).execute().use { response ->
                if (!response.isSuccessful) {
                    errorFinish(RsError("loadError", Localization.translate("Update error"), "HTTP " + response.code + ", url=" + url))
                    return
                }
                text = response.body?.string()
            }
        } catch (e: IOException) {
            errorFinish(RsError("loadError", Localization.translate("Update error"), e.message, e))
        }
    }

    override fun toString(): String = "TextDownloadTask(url=$url, debugName=$debugName)"
}
