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

/**
 * The same factory under the name the callers use: ListenerFactory.fromLambda { } or
 * ListenerFactory.create { }.
 */
object ListenerFactory {
    fun <T> fromLambda(lambda: (T) -> Unit): EventListener<T> = rs.lib.mp.event.fromLambda(lambda)

    fun <T> create(lambda: (T) -> Unit): EventListener<T> = rs.lib.mp.event.fromLambda(lambda)
}
