/*
 * Holds one lazily built executor with a single thread and an unbounded queue, so submitted tasks
 * run one at a time in order.
 */
package app.file

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class IoExecutor private constructor(){
    fun getExecutor() = executor
    private val executor: Executor = ThreadPoolExecutor(
        1, 1, 30L, TimeUnit.SECONDS,
        LinkedBlockingQueue<Runnable>());

    companion object {
        val instance: IoExecutor by lazy { IoExecutor() }
    }
}
