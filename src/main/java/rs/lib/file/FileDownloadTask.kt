/*
 * Client-side download task. Several FileDownloadTask objects for the same url share one
 * FileDownloadMasterTask, either found through DownloadTaskRegistry or created by builder. doStart
 * attaches three listeners to the master and starts it if it is idle. The master's progress,
 * error, cancellation and result are then mirrored onto this task, and doFinish detaches the
 * listeners again.
 */
package rs.lib.file

import android.net.Uri
import app.device2.Assertions
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import rs.lib.thread.ThreadControllers
import java.io.File

open class FileDownloadTask(@JvmField val url:String, @JvmField val dir:File, val builder: FileDownloadMasterTask.Builder = FileDownloadMasterTask.Builder{ FileDownloadMasterTask()}) : Task2() {


	init {
		ThreadControllers.mainController.assertThread()
	}

	var masterTask: FileDownloadMasterTask? = null
	var resultFile: File? = null
	var localUri: Uri? = null
		private set
	@JvmField
	var manual :Boolean=false
	@JvmField
	var extraLoadDir: File? = null


	override fun doStart() {
		ThreadControllers.mainController.assertThread()
		val fileName = Uri.parse(url).lastPathSegment ?: throw IllegalStateException("Required value was null.")
		// localUri always points into dir, even when the master finds the file in extraLoadDir and
		// resultFile points there.
		localUri = Uri.parse("file://"+ File(dir, fileName).absolutePath);

		// reuse a pending master task for the same url, or create a new one
		val masterTask_= (DownloadTaskRegistry.getInstance().findPendingTask(url) ?: builder.create().apply {
			// extraLoadDir and manual are copied only to a newly built master; a reused master
			// keeps its own values.
			configureFrom(this@FileDownloadTask)
			extraLoadDir = this@FileDownloadTask.extraLoadDir
			manual = this@FileDownloadTask.manual
		}).also {  masterTask =it }

		// master task already has an error
		if (masterTask_.getError() != null) {
			// The master's stored error event is passed on to this task through
			// retranslateOnError.
			masterTask_.errorEvent?.let {
				retranslateOnError(it)
			} ?: throw IllegalStateException("errorEvent is null, error=${getError()}, task=$masterTask_")
		} else if (masterTask_.isFinished()) {
			// A pending master that has already finished without an error is rejected with an
			// exception.
			throw IllegalStateException("masterTask is finished, url=${masterTask_.url}")
		}
		// A shared master must write into the same directory, otherwise localUri would not match
		// where the file lands.
		if (!Assertions.areEqual(masterTask_.dir.absolutePath, dir.absolutePath)) {
			throw IllegalStateException("cache paths mismatch, uri=$url, dir=$dir, masterTask.dir=${masterTask_.dir}")
		}

		masterTask_.onProgressSignal.add(onMasterProgress)
		masterTask_.onErrorSignal.add(onMasterError)
		masterTask_.onFinishSignal.add(onMasterFinish)

		// start master task if it is not running yet
		if (!masterTask_.isRunning()) {
			masterTask_.start()
		}
	}

	override fun doFinish(e: TaskEvent) {
		// Detaches from the master so its later events no longer reach this finished client; the
		// master itself is not cancelled here.
		masterTask?.let {
			it.onProgressSignal.remove(onMasterProgress)
			it.onErrorSignal.remove(onMasterError)
			it.onFinishSignal.remove(onMasterFinish)
		}
	}


	private val onMasterProgress = rs.lib.mp.event.EventListener<Event> {
		checkNotNull(masterTask).let {
			progress(it.units, it.totalUnits)
		}
	}

	private val onMasterError = EventListener<Event> {
		retranslateOnError(it as TaskEvent)
	}

	// Cancellation is checked before the error, and resultFile is copied only on success.
	private val onMasterFinish = EventListener<Event> {
		checkNotNull(masterTask).let {
			if(it.isCancelled()) {
				cancel()
				return@EventListener
			}
			val error = it.getError()
			if (error != null) {
				errorFinish(error)
				return@EventListener
			}
			resultFile = it.resultFile
			done()
		}
	}
}
