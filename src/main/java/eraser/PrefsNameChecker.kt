package eraser

import app.photo.PhotoLandscapeHelper
import app.config2.AppContextHolder
import java.io.File

/** Before shared storage is set up: looks for "<name>.yla" in the app's own landscape folder. */
class PrefsNameChecker : NameChecker {
    override fun isTaken(name: String): Boolean {
        val helper = PhotoLandscapeHelper(AppContextHolder.getContext())
        return File(helper.getLandscapeDir(1), "$name.yla").exists()
    }
}
