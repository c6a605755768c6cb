/*
 * Holds a single process-wide executor: init must run before getInstance, which otherwise throws
 * an Error, and calling init again replaces the instance.
 */
package yo.host.worker

import android.os.Handler
import java.util.concurrent.Executor

/**
 * Executor that runs tasks by posting them to the given handler.
 */
class HandlerExecutor private constructor(private val handler: Handler) : Executor {

    override fun execute(task: Runnable) {
        handler.post(task)
    }

    companion object {
        private var instance: HandlerExecutor? = null

        fun getInstance(): HandlerExecutor {
            return instance ?: throw Error("NOT initialized")
        }

        fun init(handler: Handler) {
            instance = HandlerExecutor(handler)
        }
    }
}
