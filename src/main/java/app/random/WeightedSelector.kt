package app.random

class WeightedSelector<T>(private val items : Array<Pair<Float, T>>) {

    /**
     * NaN means the total has not been computed yet. It is summed on the first pick and cached,
     * which relies on items keeping their weights.
     */
    private var totalWeight = Float.NaN

    // Picks an index at random, weighted by the first component of each item
    private fun pickIndex() : Int {
        if (totalWeight.isNaN()) {
            totalWeight = 0f
            items.forEach { totalWeight += it.first }
        }
        var r = Random.nextFloat() * totalWeight
        for (i in 0 until items.size) {
            r -= items[i].first
            if (r <= 0.0f) return i
        }
        // Rounding can leave r slightly above 0 after the last item; the last index absorbs that
        // case.
        return items.size - 1
    }

    fun pick() =
            items[pickIndex()].second
}
