package app.state

/**
 * Makes the tasks that download text (JSON) from a URL.
 */
open class DownloadTaskFactory {

    companion object {
        @JvmStatic
        var instance = DownloadTaskFactory()
    }

    open fun createDownloadTask(url: String): TextDownloadTask = TextDownloadTask(url)
}
