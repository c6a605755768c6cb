/*
 * Stores sample points as parallel x and y lists and returns, for any x, a value between the two
 * points around it, or the first or last y outside their range. The search assumes x values
 * ascend, and subclasses supply the blending in doInterpolate.
 */
package rs.lib.mp.interpolator

open class Interpolator2(input: Array<InterpolationPoint>) {
    // Segment position remembered between calls, so lookups start near the last one
    protected var index = 0
    lateinit var xVector : ArrayList<Float>
        protected set
    lateinit var yVector : ArrayList<Any>
        protected set

    init {
        setInput(input)
    }

    fun setInput(input: Array<InterpolationPoint>) {
        xVector = ArrayList()
        yVector = ArrayList()
        var i = 0
        val n = input.size
        while (i < n) {
            xVector.add(input[i].x);
            yVector.add(input[i].y);
            i++
        }
        // The first lookup starts from the middle point.
        index = xVector.size / 2
    }

    /**
     * Moves left while x is below the current point, then right while x is at or above it, ending
     * with xVector[i-1] <= x < xVector[i]; with xs 0,10,20 and x=15, i ends at 2 and the fraction
     * is (15-10)/(20-10)=0.5.
     */
    operator fun get(x: Float): Any {
        var i = index
        var x1 = xVector[index]
        if (x < x1) {
            while ( x < x1 ) {
                if (i == 0) return yVector[i]
                x1 = xVector[--i]
                index = i
            }
        }
        val n = xVector.size
        if (x >= x1) {
            while (x >= x1 ) {
                i++
                if (i == n) return yVector[n-1]
                x1 = xVector[i]
                index = i - 1
            }
        }
        val x0 = xVector[i-1]
        return doInterpolate((x - x0) / (x1 - x0), yVector[i-1], yVector[i])
    }

    protected open fun doInterpolate(x: Float, from: Any, to: Any): Any {
        throw NullPointerException()
    }

}
