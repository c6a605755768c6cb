/*
 * Opens store pages for upgrading. When the trial state says the app is free on the store, intents
 * come from ForecastIntents; otherwise they view the fallback store URL from StoreLinks. openUrl
 * retries with the fixed Play listing URL when no activity handles the first one, and shows a
 * toast if that also fails.
 */
package app.upsell

import android.content.Context
import android.content.Intent
import android.util.AndroidRuntimeException
import android.widget.Toast
import androidx.core.net.toUri
import app.config.AppRegistry
import app.config.StoreLinks
import app.config2.Analytics
import app.config2.ErrorReporter
import app.intent.ForecastIntents

object StoreLauncher {

    @JvmStatic
    fun createIntent(context: Context, source: Int): Intent = if (!AppRegistry.trialState.isFreeOnStore()) createDefaultIntent() else createStoreIntent(context, source)

    private fun createDefaultIntent(): Intent {
        val intent = Intent("android.intent.action.VIEW")
        intent.setFlags(268435456)
        val uri = StoreLinks.getFallbackStoreUrl().toUri()
        intent.setData(uri)
        return intent
    }

    private fun createUrlIntent(url: String): Intent {
        val intent = Intent("android.intent.action.VIEW")
        intent.setFlags(268435456)
        val uri = url.toUri()
        intent.setData(uri)
        return intent
    }

    @JvmStatic
    fun launchStore(context: Context, source: Int) {
        context.startActivity(createIntent(context, source))
    }

    @JvmStatic
    fun openStore(context: Context, purchaseDirectly: Boolean) {
        if (AppRegistry.trialState.isFreeOnStore()) {
            // Source is 0 here, and purchaseDirectly is handed on as the last argument.
            val intent = ForecastIntents.createIntent(context, 0, true, purchaseDirectly)
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                // A failed launch is reported and swallowed, so the caller gets no signal.
                ErrorReporter.report(e)
            }
        } else {
            openDefaultStore(context)
        }
    }

    @JvmStatic
    fun openPlayListing(context: Context) {
        openUrl(context, "https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free")
    }

    @JvmStatic
    fun openDefaultStore(context: Context) {
        val url = StoreLinks.getFallbackStoreUrl()
        openUrl(context, url)
    }

    private fun openUrl(context: Context, uri: String) {
        val intent = createUrlIntent(uri)
        try {
            context.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            val fallbackIntent = Intent("android.intent.action.VIEW")
            fallbackIntent.setFlags(268435456)
            val fallbackUri = "https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free".toUri()
            fallbackIntent.setData(fallbackUri)
            try {
                context.startActivity(fallbackIntent)
            } catch (e2: android.content.ActivityNotFoundException) {
                Toast.makeText(context, "No Activity found to open the store", Toast.LENGTH_SHORT).show()
            }
        }
        // Logged after every attempt, whether the store opened, the fallback opened or only the
        // toast showed.
        Analytics.logEvent("click_open_unlimited_in_store", null)
    }

    /**
     * Returns a ForecastIntents intent with both flags false, whatever the trial state;
     * createIntent picks this only when the app is free on the store.
     */
    fun createStoreIntent(context: Context, source: Int): Intent {
        return ForecastIntents.createIntent(context, source, false, false)
    }
}
