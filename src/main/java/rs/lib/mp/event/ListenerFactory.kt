package rs.lib.mp.event

/**
 * Each call wraps the lambda in a new object, so two calls with the same lambda give listeners
 * that are not equal to each other.
 */
fun <T> fromLambda(lambda: (T) -> Unit): EventListener<T> {
    return object : EventListener<T> {
        override fun onEvent(e: T) {
            lambda.invoke(e)
        }
    }
}
