/*
 * Downloads one URL into dir and acts as the shared worker behind FileDownloadTask clients.
 * doStart registers the task with DownloadTaskRegistry and finishes at once if the file already
 * exists in dir or extraLoadDir. Otherwise it streams the body through AndroidNetworking into a
 * .download temp file, which is renamed to its final name on success. Progress, errors and
 * completion go through the Task2 methods, and doFinish unregisters the task and cancels and
 * destroys any request still held. Construction, start and retry must happen on the app controller
 * thread.
 */
package rs.lib.file

import android.net.Uri
import app.state.Category
import app.state.IdUtils
import app.state.ToggleState
import com.androidnetworking.error.ANError
import app.config2.Analytics
import app.config2.DebugFlags
import app.config2.Log2
import core.AppContext
import core.Logger
import rs.lib.mp.RsError
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.common.Priority
import com.androidnetworking.interfaces.DownloadListener
import app.i18n.Localization
import java.io.File
import kotlin.math.roundToInt

open class FileDownloadMasterTask : Task2() {

	/**
	 * The request in flight; it is cleared on error, on rename failure and in doFinish.
	 */
	private var downloadRequest : ANRequest<*>? = null;

	companion object {
		/**
		 * Shared url-to-task map, filled only when DebugFlags.downloads is set; it is used to log
		 * a second master task started for the same url.
		 */
		private val pendingDownloads: HashMap<String, FileDownloadMasterTask> = HashMap();
	}

	init {
		AppContext.instance().threadController().assertThread()
		userCanRetryAfterError = true
	}

	/**
	 * Stack captured at construction and printed for both tasks in the duplicate-download log.
	 */
	private val creationTrace = Exception()

	fun interface Builder {
		fun create():FileDownloadMasterTask
	}

	lateinit var url: String
	lateinit var dir: File
	var manual :Boolean=false
	var extraLoadDir: File? = null
	var resultFile: File? = null

	/**
	 * Copies only url and dir; extraLoadDir and manual are set separately after this call.
	 */
	fun configureFrom(clientTask: FileDownloadTask) {
		url = clientTask.url
		dir = clientTask.dir
		name = "FileDownloadMasterTask, url=$url"
	}


	/**
	 * Check and use existing file
	 *
	 * @return true if file exists. If this method returns true the download should not proceed
	 */
	protected open fun checkExistingFile() : Boolean {
		// The file name is the url's last path segment, e.g. .../img/sky.jpg gives sky.jpg, and a
		// url without a path segment throws. dir is checked before extraLoadDir.
		val fileName = Uri.parse(url).lastPathSegment ?: throw IllegalStateException("Required value was null.")
		val file = File(dir, fileName)
		if (file.exists()) {
			resultFile = file
			return true
		}
		extraLoadDir?.let {
			val extraLoadDirFile =File(it, fileName)
			if (extraLoadDirFile.exists()) {
				resultFile = extraLoadDirFile
				return true
			}
		}
		return false
	}

	override fun doFinish(e: TaskEvent) {
		// remove task from registry
		DownloadTaskRegistry.getInstance().onTaskFinished(this)
		if(DebugFlags.downloads){
			pendingDownloads.remove(url);
		}

		downloadRequest?.let {
			it.setDownloadProgressListener(null)
			it.cancel(true)
			it.destroy()
			downloadRequest = null
		}
	}

	override fun doStart() {
		AppContext.instance().threadController().assertThread()

		DownloadTaskRegistry.getInstance().onTaskStarted(this)

		// An existing file finishes the task without touching the network or the debug map.
		if (checkExistingFile()) {
			done()
			return
		}

		if(DebugFlags.downloads) {
			val value =url;
			// This only logs; the second download still proceeds and replaces the map entry.
			pendingDownloads.get(value)?.let {
				Logger.error(
					"BETA. FileDownloadMasterTask.doStart(), file is already being downloaded", """
                        url=${value}, createTrace...
                        ${Log2.formatStackTrace(creationTrace)}, pendingTask.createTrace...
                        ${Log2.formatStackTrace(it.creationTrace)}
                        """.trimIndent())
			}
			pendingDownloads.put(value, this);
		}


		startDownload(manual)
	}

	override fun doRetry(manual: Boolean) {
		AppContext.instance().threadController().assertThread()
		// Clears the previous error before starting a new download with the retry's manual flag.
		setError(null)
		retryDownload(manual)
	}

	protected open fun retryDownload(manual:Boolean) {
		if (downloadRequest!=null) { Logger.warn("doRetryDownload(), downloadRequest != null") };
		startDownload(manual);
	}


	protected fun startDownload(manual: Boolean) {
		dir.mkdirs()
		val fileName = Uri.parse(url).lastPathSegment ?: throw IllegalStateException("Required value was null.")
		val file = File(dir, fileName)
		// Writing under a temp name means a file with the final name appears only after a complete
		// transfer, which checkExistingFile relies on; a stale partial temp file is deleted first.
		val tempFile = File(dir, file.name + ".download")
		if (tempFile.exists()) tempFile.delete()
		val analyticsParams: MutableMap<String, String> = HashMap();
		analyticsParams["name"] = file.name;
		Analytics.logEvent("download_file", analyticsParams);
		Logger.info("download_file, path=" + file.path)
		Category.logDownload(url, constructionStack, name, manual);
		// With the lock enabled, the task fails with internetAccessLocked before any request is
		// made.
		if(ToggleState.isEnabled()) {
			val txt =Localization.translate("Update error")
			val e = RsError("internetAccessLocked", txt)
			e.setDetail("InternetLock activated");
			errorFinish(e);
			return;
		}
		val options = AndroidNetworking.download(url, tempFile.parent, tempFile.name)
			.setTag(url)
			.setUserAgent(IdUtils.newId())
			.doNotCacheResponse()
			.setPriority(Priority.MEDIUM);
			if(manual) options.addHeaders("manual", "true");



			val request = options.build();
			downloadRequest = request;
		// Progress is reported in percent; e.g. 512 of 2048 bytes gives 25. A total of 0 or less
		// reports nothing.
		request.setDownloadProgressListener { lastLoad, total ->


			if(total>0) {
				if (isFinished()) return@setDownloadProgressListener;    // make sure that progress events are ignored after finish
				progress(((lastLoad*100f)/total).roundToInt(), 100)
			}
		};

			request.startDownload(object : DownloadListener {
				override fun onError(anError: ANError) {
					request.setDownloadProgressListener(null);
					Logger.info("onDownloadError(), error=" + anError + ", uri=" + url);
					val errorType: String
					var message = Localization.translate("Network error");
					// Only the connectionError detail is reported as noConnection; every other
					// failure becomes loadError.
					if ("connectionError" == anError.errorDetail) {
						errorType = "noConnection";
						message = Localization.translate("No connection");
					} else {
						errorType = "loadError";
					}
					val error = RsError(errorType, message, null, anError)
					error.setDetail("url=" + url);
					downloadRequest = null;
					errorFinish(error);
				}

				override fun onDownloadComplete() {
					request.setDownloadProgressListener(null);
					Logger.info("onDownloadComplete(), uri=" + url);
					// A cancelled task leaves the temp file in place and sends no further events.
					if (isCancelled()) {
						return;
					}

					// resultFile is set even when the rename fails, and the task then finishes
					// with an error.
					val renameResult = tempFile.renameTo(file)
					resultFile = file;
					if (renameResult) {
						onDownloadSuccess();
					} else {
						val message = "downloadFile: ERROR renaming %s to %s"
						logMessage(message, tempFile.getAbsolutePath(), file.getAbsolutePath());
						downloadRequest = null;

						val error = RsError("error", Localization.translate("Error"), "Error saving download file");
						errorFinish(error);
						}
					}
			});

	}

	override fun toString(): String {
		val fullUrl = url;

		var shownUrl = fullUrl;
		// For .png and .jpg urls, only the part after the last slash is shown.
		if(fullUrl.endsWith(".png") || fullUrl.endsWith(".jpg")) {
			var nameStart =fullUrl.lastIndexOf("/") + 1;
			shownUrl = fullUrl.substring(nameStart);
			}

		return super.toString() + ", resource=" + shownUrl;
	}


	/**
	 * Subclass hook after a successful rename; this version requires resultFile, logs and finishes
	 * the task.
	 */
	protected open fun onDownloadSuccess() {
		val file = resultFile?: throw IllegalStateException("Required value was null.")
		Log2.log("Master download success, file path="+file.path+", exists="+file.exists())
		done()
	}

	protected fun logMessage(message:String, vararg params: Any?) {
		var m=message;
		// String.format runs only when parameters are given, so a message containing % with no
		// parameters is logged verbatim.
		if(params.isNotEmpty())m = String.format(message, *params);
		Logger.debug("FileDownloadMasterTask", super.toString() + "::" + m);
		super.log(m)
	}

}
