package app.time

import app.log.Log

/**
 * How much slower than real time the landscape animations run (debug slow motion): 1 is real
 * time, 2 is half speed. It is the app-wide Log.slowdownFactor.
 */
object TimeScale {
    @JvmStatic
    val factor: Float
        get() = Log.slowdownFactor
}
