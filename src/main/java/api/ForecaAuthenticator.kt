/*
 * Gets a bearer token from ForecaWebClient, caches it and reuses it until its expiry, and fetches
 * a new one when the token is absent or expired. It then uses the token for capability and tile
 * requests. isAuthenticated is the single entry point for renewal, and capabilities and getTile
 * both call it before they read the cached header. In debug builds, serialization failures are
 * rethrown as IllegalStateException. Otherwise, failures are logged and become false or null. Each
 * successful network step records an analytics event.
 */
package api

import app.auth.Credentials
import app.config2.Analytics
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.Log2
import app.context.ThreadContext
import app.datetime.Calendar2
import app.datetime.IsoDateFormat
import kotlinx.serialization.SerializationException
import app.log.DebugLog
import rs.weather.radar.foreca.model.AuthenticationData
import rs.weather.radar.foreca.model.CapabilitiesData
import java.io.IOException

class ForecaAuthenticator(private val webClient: ForecaWebClient) {

    /**
     * Null means no usable token; it is set only after a successful authenticate, with timestamp
     * and authHeaderValue already filled in.
     */
    private var auth: AuthenticationData? = null

    /**
     * The getter is synchronized on this instance, so concurrent callers wait for each other and a
     * later caller finds the token the first one stored.
     */
    @get:Synchronized
    val isAuthenticated: Boolean
        get() {
            try {
                return authenticate()
            } catch (e: SerializationException) {
                if (DebugFlags.isDebug) {
                    throw IllegalStateException(e)
                }
                Log2.error(e)
            } catch (e: Exception) {
                Log2.error(e)
            }
            return false
        }

    private val isAuthValid: Boolean
        get() {
            val auth = auth ?: return false
            // The timestamp is in milliseconds and expiresIn is in seconds; a token stamped 10,000
            // ms ago with expiresIn 3600 gives diff 10 and stays valid, and integer division
            // truncates 3599.9 s to 3599.
            val diff = (Dispatcher.currentTimeMillis() - auth.timestamp) / 1000
            return diff < auth.expiresIn
        }

    val capabilities: CapabilitiesData?
        get() {
            try {
                return loadCapabilities()
            } catch (e: SerializationException) {
                if (DebugFlags.isDebug) {
                    throw IllegalStateException(e)
                }
                Log2.error(e)
            } catch (e: Exception) {
                Log2.error(e)
            }
            return null
        }

    @Throws(IOException::class)
    private fun loadCapabilities(): CapabilitiesData? {
        if (!this.isAuthenticated) {
            return null
        }
        // auth is a mutable nullable field, so it is read again here rather than assumed from the
        // check above.
        val authHeaderValue = auth?.authHeaderValue ?: return null
        val capabilities = webClient.getCapabilities(authHeaderValue)
        logAction("caps")
        return capabilities
    }

    @Throws(IOException::class)
    private fun authenticate(): Boolean {
        if (auth != null && isAuthValid) {
            return true
        }
        // The token is cleared before the request, so a failed renewal leaves no expired token
        // behind.
        auth = null
        // Missing credentials make checkNotNull throw IllegalStateException, which isAuthenticated
        // catches and turns into false.
        val authenticate = webClient.authenticate(checkNotNull(Credentials.getLogin()), checkNotNull(Credentials.getPassword()))
        logAction("auth")
        DebugLog.info("YoRadar::ForecaWebClient", "authenticate: success=" + (authenticate != null))
        if (authenticate != null) {
            // The expiry clock starts at local receipt time, measured with the same Dispatcher
            // clock that isAuthValid uses.
            authenticate.timestamp = Dispatcher.currentTimeMillis()
            authenticate.authHeaderValue = "Bearer " + authenticate.accessToken
            auth = authenticate
            return true
        }
        return false
    }

    fun getTile(x: Int, y: Int, zoom: Int, id: Int, time: Long): ByteArray? {
        // Authentication runs here and renews an absent or expired token.
        if (!isAuthenticated) {
            return null
        }

        // Date formatting needs the Calendar2 held in the thread context; when none is present, no
        // tile is requested.
        val calendar = ThreadContext.getContext().get() as Calendar2?
        if (calendar == null) {
            return null
        }

        calendar.setTime(time)
        // For example, a time formatted as 2020-01-01T00:00:00 is sent as 2020-01-01T00:00:00Z.
        val dateTimeStr = checkNotNull(IsoDateFormat.formatDateTime(calendar)) + "Z"
        val authHeaderValue = auth?.authHeaderValue ?: return null

        // Any exception from the tile request is logged and yields null, so tile failures never
        // reach the caller.
        return try {
            val tile = webClient.getTile(zoom, x, y, dateTimeStr, id, authHeaderValue)
            logAction("tile")
            tile
        } catch (e: Exception) {
            Log2.error(e)
            null
        }
    }

    companion object {
        private fun logAction(action: String?) {
            Analytics.logEvent("radar_foreca", mapOf(Pair("action", action)))
        }
    }
}
