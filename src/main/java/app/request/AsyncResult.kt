package app.request

class AsyncResult<D> private constructor(
    /** One of [SUCCESS], [LOADING], [ERROR]. */
    val state: Int,
    /** The loaded data, available when [state] == [SUCCESS]. */
    val data: D?,
    /** Error message, available when [state] == [ERROR]. */
    private val error: String?
) {
    fun isSuccess(): Boolean = state == SUCCESS
    fun isLoading(): Boolean = state == LOADING
    fun isError(): Boolean = state == ERROR
    /** Nothing requested yet. */
    fun isIdle(): Boolean = state == IDLE
    /**
     * Success with null data, as returned by empty(), reports false here.
     */
    fun hasData(): Boolean = state == SUCCESS && data != null

    override fun toString(): String {
        return super.toString() + ": state=" + state + ", error=" + error + ", data=" + data
    }

    companion object {
        private const val SUCCESS: Int = 0
        private const val LOADING: Int = 1
        private const val ERROR: Int = 2
        private const val IDLE: Int = 3

        /** Before the first request: no data and no error. */
        fun <D> idle(): AsyncResult<D> = AsyncResult<D>(IDLE, null, null)

        /**
         * A null argument yields a success result with no data, the same as empty().
         */
        fun <D> success(data: D?): AsyncResult<D> = AsyncResult<D>(SUCCESS, data, null)

        fun <D> loading(): AsyncResult<D> = AsyncResult<D>(LOADING, null, null)

        fun <D> error(error: String?): AsyncResult<D> = AsyncResult<D>(ERROR, null, error)

        /**
         * Success state with null data, so isSuccess() is true but hasData() is false.
         */
        fun <D> empty(): AsyncResult<D> = AsyncResult<D>(SUCCESS, null, null)
    }
}
