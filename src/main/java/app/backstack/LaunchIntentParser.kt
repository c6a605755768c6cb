/*
 * Reads a launch Intent into a location id, a content URI, a date and a time, and decides whether
 * the launch counts as a plain home launch. parseIntent must run before the fields are read, and
 * it fills them in one pass. It takes the location id from the extra first, then, for VIEW
 * intents, from JSON data or a matching http weather URL. It then takes a file or content URI when
 * the data is neither JSON nor a web or image link. Notification categories are logged and may
 * rewrite the id to #home, and isHomeLaunch is computed last from all the other fields.
 */
package app.backstack

import android.content.Context
import android.content.Intent
import android.net.Uri
import core.AppContext
import app.config2.Log2
import app.config2.Analytics
import app.content.ContentResolverUtils
import app.core.HostController
import app.datetime.TimeUtils
import app.file.FileUtils
import app.location.LocationIds2
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern
import rs.lib.json.JsonUtil
import yo.activity.YoActivityInputException

class LaunchIntentParser {
    var locationId: String? = null
    var contentUri: Uri? = null
        private set
    var date: Long = 0
    var time: Long = 0
    var isHomeLaunch: Boolean = false
        private set

    /**
     * The splash interstitial may be shown: only a plain home launch shows it.
     */
    val showInterstitial: Boolean
        get() = isHomeLaunch
    /**
     * Fetched once, when the parser is constructed, from the process-wide app context; it is used
     * only to look up content URI file info.
     */
    private val context: Context = AppContext.getInstance().getContext()

    @Throws(YoActivityInputException::class)
    fun parseIntent(intent: Intent) {
        val action = intent.action
        var data = intent.dataString
        locationId = intent.getStringExtra("locationId")
        var geoName = locationId
        // A location id extra must start with # or gn:; for example "gn:2643743" passes, while
        // "2643743" throws.
        if (geoName != null && !geoName.startsWith("#") && !geoName.startsWith("gn:")) {
            throw IllegalStateException("gn missing, id=" + geoName)
        }
        var json: JSONObject? = null
        // Only VIEW intents whose data is present and is not the literal "error" are examined for
        // a location or content.
        if (action == Intent.ACTION_VIEW && data != null && data != "error") {
            if (locationId == null) {
                try {
                    // When the data parses as JSON, json stays non-null, and that later skips the
                    // whole content URI branch.
                    json = JSONObject(data)
                    geoName = JsonUtil.getString(json, "geoname_id")
                    locationId = geoName
                    // A geoname_id without the gn: prefix is normalized, and locationId ends up
                    // null if normalization returns null.
                    if (geoName != null && !geoName.startsWith("gn:")) {
                        locationId = LocationIds2.normalizeIdOrNull(geoName)
                    }
                } catch (e: JSONException) {
                    json = null
                }
                // Falls back to the URL only when JSON gave no id. The whole data string must
                // match a host followed by /weather, ignoring case, and the location_id query
                // parameter must carry gn: or parsing throws.
                if (locationId == null && data.indexOf("http://") != -1) {
                    val uri = Uri.parse(data)
                    val matcher = WEATHER_PATTERN.matcher(data)
                    if (matcher.matches()) {
                        val queryParameter = uri.getQueryParameter("location_id")
                        locationId = queryParameter
                        if (queryParameter != null && !queryParameter.startsWith("gn:")) {
                            throw IllegalStateException("gn missing, id=" + queryParameter)
                        }
                    }
                }
            }
            if (json == null) {
                // Web links and image URLs are not treated as openable content, so data is cleared
                // to skip the URI checks.
                if (data.indexOf("http://") == 0 || data.indexOf("https://") == 0 || FileUtils.isImageUrl(data)) {
                    data = null
                }
                if (data != null) {
                    Log2.debug(
                        "YoActivityInput",
                        "parse: view %s", data
                    )
                    // dataString was non-null, so intent.data is required here as well, and
                    // checkNotNull throws if it is absent.
                    val dataUri = checkNotNull(intent.data)
                    val scheme = dataUri.scheme
                    if (scheme != null && scheme.startsWith("file")) {
                        contentUri = dataUri
                    }
                    if (scheme != null && scheme.startsWith("content")) {
                        val info = ContentResolverUtils.getFileInfo(this.context, dataUri)
                        val lastPathSegment = checkNotNull(dataUri.lastPathSegment)
                        // A .yla last segment is accepted without consulting file info; other
                        // content URIs need info, and only photos or landscapes are kept.
                        if (lastPathSegment.endsWith(".yla")) {
                            contentUri = dataUri
                        } else {
                            // Missing file info aborts parsing with an input exception, and
                            // locationId keeps whatever value it was given earlier.
                            if (info == null) {
                                contentUri = null
                                throw YoActivityInputException("Can not open uri")
                            }
                            if (info.isPhoto || info.isLandscape) {
                                contentUri = dataUri
                            }
                        }
                    }
                }
            }
        }

        // track if app was launched from notification
        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
            if (intent.hasCategory("rain_notification")) {
                Analytics.logEvent("morning_rain_notification_app_opened", null)
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                Analytics.logEvent("temperature_leap_notification_app_opened", null)
            }

            // When a notification opened the app for the current home location, the id is replaced
            // by #home so it can count as a home launch below.
            if (locationId != null) {
                val homeId = HostController.getInstance().getModel().getLocationManager().resolveHomeId()
                if (locationId == homeId) {
                    locationId = "#home"
                }
            }
        }
        // Date and time are read from extras for every action; TimeUtils decides what an absent
        // string yields.
        date = TimeUtils.parseDate(intent.getStringExtra("date"))
        time = TimeUtils.parseTime(intent.getStringExtra("time"))

        // True only for a MAIN or action-less intent whose location is absent or #home, with
        // undefined date and time, no content URI and no origin extra; any VIEW intent therefore
        // yields false.
        isHomeLaunch = ((action == null
                || Intent.ACTION_MAIN == action)
                && (locationId == null || "#home" == locationId)
                && TimeUtils.isUndefined(time)
                && TimeUtils.isUndefined(date)
                && contentUri == null
                && intent.getStringExtra("origin") == null)
    }

    companion object {
        private val WEATHER_PATTERN: Pattern = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
