package app.landscape.card

import app.stations.LoadState

/**
 * Footer of the card's comment list: shows progress while comments load and a retry row after an
 * error, as the comments fragment reports its status.
 */
class FooterViewAdapter : FooterAdapter() {
    fun setCallback(callback: FooterViewHolder.Callback?) {
        retryListener = if (callback == null) null else object : ErrorViewHolder.RetryListener {
            override fun onRetry() {
                callback.onRetryClick()
            }
        }
    }

    /** SUCCESS shows no footer row, like DEFAULT. */
    fun setStatus(status: LoadState) {
        state = if (status == LoadState.SUCCESS) LoadState.DEFAULT else status
    }
}
