/*
 * Searches for the first free landscape name of the form "p<n>", starting one after the stored
 * "savedAuthorLandscapeCounter". For example, if the stored value is 5 and "p6" is taken but "p7"
 * is free, the result is "p7" and `counter` is 7. The caller stores the counter only after a
 * successful save. Name checks go to storage when `AppGlobals` is initialized, and to preferences
 * otherwise. If no name is found, or an exception is thrown, the task finishes with an error.
 */
package eraser

import app.config2.Log2
import app.settings2.GeneralOptions
import app.storage.AppGlobals
import rs.lib.mp.RsError
import rs.lib.task2.ResultTask

class LandscapeNameTask : ResultTask<String>() {
    private var foundName: String? = null
    var counter: Long = 0
        private set
    override val result: String?
        get() {
            return foundName
        }

    fun setFoundName(name: String?) {
        this.foundName = name
    }

    private fun createNameChecker(): NameChecker {
        if (AppGlobals.initialized) {
            return StorageNameChecker()
        }
        return PrefsNameChecker()
    }

    override fun doRun() {
        // The local counter shadows the property, and the property is set only when a free name is
        // found.
        var counter = GeneralOptions.getLong2("savedAuthorLandscapeCounter", 0)
        try {
            val checker = createNameChecker()
            while (true) {
                counter++
                if (counter >= Long.MAX_VALUE) break
                val name = "p$counter"
                val taken = checker.isTaken(name)
                if (taken) continue
                setFoundName(name)
                this.counter = counter
                break
            }
        } catch (e: Exception) {
            Log2.logException(e)
        }
        if (this.result == null) errorFinish(RsError("FindAvailableLandscapeName", "Problem finding available name"))
    }
}
