package eraser

import app.storage.AppGlobals
import app.storage2.LandscapeStorage

/** Looks for "<name>.yla" in the user's landscape folder (shared storage). */
class StorageNameChecker : NameChecker {
    override fun isTaken(name: String): Boolean {
        val dir = AppGlobals.landscapeStorage.ensureDir(LandscapeStorage.DirType.MY) ?: return false
        return dir.findFile("$name.yla") != null
    }
}
