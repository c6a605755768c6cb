/*
 * Loads a list of sound files from one directory into a SoundPool. It finishes through a
 * CallbackTask child that completes once the pool reports every file loaded. doStart registers the
 * task with FilePurgeManager, adds and starts the child, and attaches the load-complete listener.
 * It then queues each file and records the pool id under the file's name in map. With no names it
 * adds no child and queues nothing.
 */
package rs.lib.sound

import android.media.SoundPool
import app.config2.ErrorReporter
import app.i18n.Localization
import java.io.File
import java.io.IOException
import rs.lib.file.FilePurgeManager
import rs.lib.mp.RsError
import rs.lib.task2.CallbackTask
import rs.lib.task2.TaskGroup

open class SoundLoadTask constructor(val pool:SoundPool, val dir: File, val names: Array<String>): TaskGroup() {

    var loadCounter:Int = 0
    val manualDiskLoadTask = CallbackTask()
    val map: MutableMap<String, Int> = LinkedHashMap()

    override fun doStart() {
        FilePurgeManager.addTask(this)
        // An empty list returns here, before any child or listener exists.
        if (names.size == 0) return

        add(manualDiskLoadTask)
        if (!manualDiskLoadTask.isRunning()) manualDiskLoadTask.start()

        pool.setOnLoadCompleteListener(onSoundLoadComplete)


        for  (name in names) {
            val file = File(dir, name)
            try {
                if (file.exists()) {
                    val id = pool.load(file.path, 1)
                    map.put(name, id)
                } else {
                    // A missing file error-finishes the whole group and stops queuing, while an
                    // IOException only errors the child and continues with the next name.
                    errorFinish(RsError("error", Localization.translate("Error")))
                    return
                }
            } catch (e: IOException) {
                manualDiskLoadTask.errorFinish(RsError("error", Localization.translate("Error")))
                ErrorReporter.addString("name", name)
                ErrorReporter.recordException(e)
            }
        }
    }

    private val onSoundLoadComplete = object : SoundPool.OnLoadCompleteListener {
        override fun onLoadComplete(soundPool: SoundPool?, soundId: Int, status: Int) {
            // Callbacks arriving after the group has finished are ignored.
            if (isFinished()) return
            if (status != 0) {
                manualDiskLoadTask.errorFinish(RsError("error", Localization.translate("Error")))
                return
            }
            // Counts successful loads only; any nonzero status errors the child instead. With
            // three names, the third success detaches the listener and completes the child.
            loadCounter++
            if (loadCounter == names.size) {
                pool.setOnLoadCompleteListener(null)
                manualDiskLoadTask.done()
            }
        }
    }

}
