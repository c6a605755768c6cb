package app.random

import kotlin.math.floor

// Unique IDs pool with seeded pseudo randomization support which
// may be used as an index for picking element from arrays/lists
class IndexPool
// If limit equals -1 or is greater than capacity, the limit is set to capacity
constructor(private val capacity: Int, limit: Int = -1, waitThreshold: Int = -1, seed: Float = Float.NaN) {

    private var limit: Int = 0
    private lateinit var pool: ArrayList<Int>
    private val waitQueue = ArrayList<Int>()
    private var waitThreshold: Int = 0
    private var filling = true
    private val random = RandomGenerator(seed)

    init {
        this.limit = limit
        if (limit == -1 || limit > capacity) {
            this.limit = capacity
        }
        this.waitThreshold = waitThreshold
        // A wait threshold is kept only when it is above the limit; otherwise it is turned off
        // with -1.
        if (this.limit != -1 && waitThreshold <= this.limit) {
            this.waitThreshold = -1
        }
        fillPool()
    }

    // initial pool filling
    private fun fillPool() {
        pool = ArrayList(capacity)
        for (i in 0 until capacity) {
            pool.add(i)
        }
    }

    // Get some unique random ID which may be used as index
    fun take(): Int {
        if (capacity == -1) {
            return -1
        }
        // The index is in [0, pool.size) because nextFloat is below 1; an empty pool makes pool[i]
        // throw.
        val n = random.nextFloat() * (pool.size).toFloat()
        val i = floor(n).toInt()
        val res = pool[i]
        var threshold = limit
        if (filling && waitThreshold != -1) {
            threshold = waitThreshold
        }
        // Taken IDs leave the pool and wait in FIFO order, so one ID is not handed out again until
        // enough later takes have pushed it back.
        if (threshold != -1) {
            pool.removeAt(i)
            waitQueue.add(res)
            if (waitQueue.size >= threshold) {
                if (filling) {
                    // The first release drains the queue until fewer than limit IDs remain
                    // waiting. After that, each take returns only the oldest waiting ID.
                    while (waitQueue.size != 0 &&
                            (limit == -1 || waitQueue.size >= limit)) {
                        val temp = waitQueue.removeAt(0)
                        pool.add(temp)
                    }
                    filling = false
                } else {
                    val temp = waitQueue.removeAt(0)
                    pool.add(temp)
                }
            }
        }
        return res
    }
}
