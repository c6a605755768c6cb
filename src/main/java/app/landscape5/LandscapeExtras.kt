package app.landscape5

import android.content.Intent

/**
 * What the landscape organizer hands back to its caller. [landscapeIndex] doubles as the result
 * code (10 = OK, 11 = cancelled, others passed on as they are); the rest goes into the result intent.
 */
class LandscapeExtras {
    @JvmField
    var landscapeIndex: Int = 11

    /** The organizer's result code, kept in [landscapeIndex]. */
    var resultCode: Int
        get() = landscapeIndex
        set(value) {
            landscapeIndex = value
        }

    var landscapeId: String? = null
    var landscapeName: String? = null
    var isModified = false
    var isUnlocked = false
    var isDiscovery = false
    var isGlobal = false
    var needsReload = false
    var surpriseId: String? = null

    fun writeToIntent(intent: Intent) {
        landscapeId?.let { intent.putExtra(EXTRA_SELECTED_LANDSCAPE_ID, it) }
        landscapeName?.let { intent.putExtra(EXTRA_LANDSCAPE_NAME, it) }
        intent.putExtra(EXTRA_MODIFIED, isModified)
        intent.putExtra(EXTRA_LANDSCAPE_UNLOCKED, isUnlocked)
        intent.putExtra(EXTRA_DISCOVERY, isDiscovery)
        intent.putExtra(EXTRA_GLOBAL, isGlobal)
        intent.putExtra(EXTRA_NEEDS_RELOAD, needsReload)
        surpriseId?.let { intent.putExtra(EXTRA_SURPRISE_ID, it) }
    }

    override fun toString(): String {
        return "LandscapeExtras(code=$landscapeIndex, landscapeId=$landscapeId, modified=$isModified, unlocked=$isUnlocked, global=$isGlobal, reload=$needsReload, surpriseId=$surpriseId)"
    }

    companion object {
        const val EXTRA_SELECTED_LANDSCAPE_ID = "selectedLandscapeId"
        const val EXTRA_LANDSCAPE_NAME = "extra_landscape_name"
        const val EXTRA_MODIFIED = "extra_modified"
        const val EXTRA_LANDSCAPE_UNLOCKED = "extra_landscape_unlocked"
        const val EXTRA_DISCOVERY = "extra_discovery"
        const val EXTRA_GLOBAL = "extra_is_global"
        const val EXTRA_NEEDS_RELOAD = "extra_needs_reload"
        const val EXTRA_SURPRISE_ID = "extra_surprise_id"
    }
}
