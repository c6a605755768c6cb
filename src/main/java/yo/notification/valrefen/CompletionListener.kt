package yo.notification.valrefen

import app.config2.Log2

/**
 * Runs when the temperature-leap notification work has completed or was cancelled.
 */
class CompletionListener : Runnable {
    override fun run() {
        Log2.i("valrefen.NotificationWorker", "work completed")
    }
}
