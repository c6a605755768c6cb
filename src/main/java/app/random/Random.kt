package app.random

/**
 * The app's shared random generator (kotlin.random.Random.Default underneath).
 */
object Random : kotlin.random.Random() {
    override fun nextBits(bitCount: Int): Int = kotlin.random.Random.Default.nextBits(bitCount)
}
