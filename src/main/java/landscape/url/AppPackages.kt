/*
 * Holds the known application package names, plus a check for whether a package name starts with
 * the shared package prefix.
 */
package landscape.url

import app.config2.DebugFlags

/**
 * Known application package names and a prefix check for them.
 */
object AppPackages {
    private val packageNames = arrayOf(
        "com.yowindow.village", "com.yowindow.ocean", "com.yowindow.town", "com.yowindow.valley",
        "com.yowindow.airport", "com.yowindow.station", "com.yowindow.sky", "com.yowindow.seaside", "com.yowindow.americana",
        "com.yowindow.oriental",
    )

    @JvmField
    val knownPackages: Array<String> = if (DebugFlags.isDebug) {
        ArrayList<String>().also {
            it.addAll(packageNames)
            it.add(1, "com.yowindow.village2")
        }.toTypedArray()
    } else {
        packageNames.copyOf()
    }

    @JvmStatic
    fun isAppPackage(packageName: String?): Boolean {
        // Returns false for null. The prefix must appear at index 0, not elsewhere in the name.
        return packageName != null && packageName.indexOf("com.yowindow.") == 0
    }
}
