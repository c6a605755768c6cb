package core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import app.config2.AppContextHolder
import app.config2.Log2
import app.device.DeviceInfo
import rs.lib.thread.AndroidThreadController
import rs.lib.thread.ThreadController
import rs.lib.thread.ThreadControllers

/**
 * The app singleton: the Android application context, the main thread (its handler and thread
 * controller), the default preferences, and the state of the start (fatal/resource errors).
 *
 * The Application calls [init] once in onCreate(); every other class reaches it through
 * [getInstance] (also [get], [getApp], [i], [system], [Instance]).
 */
class AppContext private constructor(private val application: Application) {

    /** The application context. */
    val context: Context
        @JvmName("contextProperty") get() = application

    fun getContext(): Context = application

    /** The main thread's handler. */
    @get:JvmName("handlerProperty")
    val handler: Handler = Handler(Looper.getMainLooper())

    fun getHandler(): Handler = handler

    /** The main thread's task controller. */
    @get:JvmName("mainThreadControllerProperty")
    val mainThreadController: ThreadController

    fun getMainThreadController(): ThreadController = mainThreadController

    /** The default shared preferences of the app. */
    @get:JvmName("preferencesProperty")
    val preferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(application) }

    fun getPreferences(): SharedPreferences = preferences

    val assets: AssetManager
        get() = application.assets

    private val threadChecker = ThreadChecker(Looper.getMainLooper().thread)

    private val activityMonitor = ActivityMonitor()

    private val executor = Executor()

    /** Answers whether the host's model has finished loading; the host sets it. */
    var modelReadyProvider: (() -> Boolean)? = null

    init {
        val main = Looper.getMainLooper().thread
        val existing = ThreadControllers.getControllerFor(main)
        mainThreadController = existing ?: AndroidThreadController(handler).also {
            ThreadControllers.register(it, main)
        }
        ThreadControllers.mainController = mainThreadController
    }

    fun context(): Context = application

    fun e(): Context = application

    fun getApplication(): Application = application

    fun getMainHandler(): Handler = handler

    /** The app's thread controller, the main one: GL code posts what touches the app's UI here. */
    val threadController: ThreadController
        @JvmName("threadControllerProperty") get() = mainThreadController

    fun threadController(): ThreadController = threadController

    fun getThreadController(): ThreadController = threadController

    fun getMainThread(): ThreadController = mainThreadController

    fun getThreads(): ThreadController = mainThreadController

    fun getDispatcher(): ThreadController = mainThreadController

    fun getThreadChecker(): ThreadChecker = threadChecker

    fun getActivityMonitor(): ActivityMonitor = activityMonitor

    /** Runs actions on the main thread. */
    fun g(): Executor = executor

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun isMain(): Boolean = isMainThread()

    fun checkThread() = checkMainThread()

    /** Called when a guide (a hint or tutorial) finished; the guide controller sets it. */
    var guideFinishHandler: (() -> Unit)? = null

    fun finishGuide() {
        guideFinishHandler?.invoke()
    }

    fun checkMainThread() {
        if (!isMainThread()) {
            throw IllegalThreadStateException("Not main thread, thread=" + Thread.currentThread())
        }
    }

    fun checkModelReady() {
        val provider = modelReadyProvider ?: return
        check(provider()) { "Host model is not ready" }
    }

    /** Whether a network connection is up. */
    @Suppress("DEPRECATION")
    fun isOnline(): Boolean {
        val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val info = cm.activeNetworkInfo ?: return false
        return info.isConnected
    }

    fun isConnected(): Boolean = isOnline()

    /** Checks that code runs on the thread it belongs to (the main thread). */
    class ThreadChecker(private val thread: Thread) {
        fun check() {
            if (Thread.currentThread() !== thread) {
                throw IllegalThreadStateException("Unexpected thread, thread=" + Thread.currentThread() + ", expected=" + thread)
            }
        }

        fun isThisThread(): Boolean = Thread.currentThread() === thread
    }

    /** Notes when the user last did something. */
    class ActivityMonitor {
        @Volatile
        var lastTouchMs: Long = 0
            private set

        fun touch() {
            lastTouchMs = System.currentTimeMillis()
        }
    }

    /** Posts actions to the main thread. */
    inner class Executor {
        fun e(action: () -> Unit) {
            handler.post { action() }
        }
    }

    /** Another way in to the singleton. */
    object Instance {
        @JvmStatic
        fun get(): AppContext = getInstance()

        @JvmStatic
        fun current(): AppContext = getInstance()

        @JvmStatic
        val app: AppContext
            get() = getInstance()

        @JvmStatic
        fun getThreads(): ThreadController = getInstance().getThreads()

        val context: Context
            get() = getInstance().context

        val assets: AssetManager
            get() = getInstance().assets

        val preferences: SharedPreferences
            get() = getInstance().preferences

        /** Makes sure the singleton is there (it is created by the Application). */
        @JvmStatic
        fun init() {
            getInstance()
        }
    }

    companion object {
        @Volatile
        private var ourInstance: AppContext? = null

        /** The error that stopped the start, if any. */
        @JvmField
        var fatalError: Throwable? = null

        /** A resource failed to load at the start. */
        @JvmField
        var resourceError: Throwable? = null

        /** The native library failed to load. */
        @JvmField
        var rsLibLoadFailed: Boolean = false

        /**
         * Sets the singleton up; the Application calls it in onCreate(). A second call returns
         * the existing instance.
         */
        @JvmStatic
        @Synchronized
        fun init(application: Application): AppContext {
            ourInstance?.let { return it }
            AppContextHolder.setContext(application)
            DeviceInfo.init(application)
            platform.DeviceType.update()
            val app = AppContext(application)
            ourInstance = app
            Log2.log("AppContext initialized")
            return app
        }

        @JvmStatic
        fun isInitialized(): Boolean = ourInstance != null

        @JvmStatic
        fun getInstance(): AppContext = ourInstance ?: throw IllegalStateException("AppContext is not initialized")

        @JvmStatic
        fun get(): AppContext = getInstance()

        @JvmStatic
        fun getApp(): AppContext = getInstance()

        @JvmStatic
        fun i(): AppContext = getInstance()

        @JvmStatic
        fun instance(): AppContext = getInstance()

        @JvmStatic
        val instance: Instance
            @JvmName("instanceHolder") get() = Instance

        @JvmStatic
        val system: AppContext
            get() = getInstance()
    }
}
