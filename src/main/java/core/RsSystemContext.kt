package core

import android.content.Context

/**
 * The system side of the app: its Android context (see [AppContext]).
 */
class RsSystemContext private constructor() {
    val context: Context
        get() = AppContext.getInstance().context

    companion object {
        private val instance = RsSystemContext()

        @JvmStatic
        fun geti(): RsSystemContext = instance
    }
}
