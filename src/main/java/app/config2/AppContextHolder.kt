package app.config2

import android.content.Context

/**
 * Holds the application context for code that has no Context at hand. It is set once, when the
 * app starts (core.AppContext.init).
 */
object AppContextHolder {
    @Volatile
    private var appContext: Context? = null

    /** This holder (for callers that reach it as a field). */
    val INSTANCE: AppContextHolder
        get() = this

    val instance: AppContextHolder
        get() = this

    val context: Context
        @JvmName("contextProperty") get() = getContext()

    @JvmStatic
    fun setContext(context: Context) {
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getContext(): Context = appContext ?: throw IllegalStateException("Application context is not set")

    @JvmStatic
    fun get(): Context = getContext()

    @JvmStatic
    fun requireContext(): Context = getContext()

    fun context(): Context = getContext()

    fun appContext(): Context = getContext()

    @JvmStatic
    fun isSet(): Boolean = appContext != null
}
