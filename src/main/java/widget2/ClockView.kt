/*
 * Builds the RemoteViews for a small clock widget from plain mutable fields that callers fill
 * through the setters. Each read of remoteViews creates a new RemoteViews on the fixed layout. It
 * then applies the background, clock, am/pm, date, location, wind, temperature, weather icon,
 * buttons and click intents in that order, so setters must run before the read to take effect.
 * Text-size and padding params are applied only when they are set. The weather icon needs an icon
 * set name whenever it is visible.
 */
package widget2

import android.app.PendingIntent
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import app.config2.DebugFlags
import app.forecast.ForecastCellBase
import app.views.RemoteViewHelper
import app.widget.icons.WidgetIconHelper
import clock.layout.TextParams
import app.config2.Log2
import yo.app.R
import yo.widget.WidgetController

/**
 * Reads textColor, backgroundResId, backgroundAlpha, backgroundColor, context and layoutId from
 * ForecastCellBase while building.
 */
class ClockView : ForecastCellBase() {
    var timeClickIntent: PendingIntent? = null
    var dateClickIntent: PendingIntent? = null
    var configurationClickIntent: PendingIntent? = null
    var refreshClickIntent: PendingIntent? = null
    /**
     * Drives only the am/pm view's visibility; ampmText and its params are still bound when this
     * is false.
     */
    var ampmVisible = false
    var ampmText: String? = null
    var format: String? = null
    var timeZone: String? = null
    var timeViewParams: TextParams? = null
    var ampmViewParams: TextParams? = null
    private var dateViewParams: TextParams? = null
    var temperatureViewParams: TextParams? = null
    private var locationViewParams: TextParams? = null
    var weatherIconStyle = 0
    var weatherIconVisible = false
    var weatherIcon: String? = null
    var buttonsVisible = false
    var refreshAlpha = 0
    var rootClickIntent: PendingIntent? = null
    /**
     * Bound as given, so an empty string leaves the clock view visible but blank instead of hiding
     * it.
     */
    var clockText: String = ""
    var dateText: String = ""
    var temperatureText: String = ""
    var locationText: String = ""
    /**
     * Stays empty, so bindTextOrHide always hides the wind view.
     */
    private var windText: String = ""

    /**
     * The layout is chosen at construction and is the same for every instance.
     */
    init {
        setLayout(R.layout.clock_small_widget_layout)
    }

    // Setters under the names ClockSmallViewController and ClockSmallViewConfigurator use.
    fun setTimeText(text: String) { clockText = text }

    fun setAmPmVisible(visible: Boolean) { ampmVisible = visible }

    fun setAmPm(text: String?) { ampmText = text }

    /**
     * Reports the visibility flag, not whether any am/pm text was set.
     */
    fun hasAmPm(): Boolean = ampmVisible

    fun setGmtOffset(zone: String?) { timeZone = zone }

    fun setDatePattern(pattern: String?) { format = pattern }

    /**
     * Null is stored as an empty string, which makes the build hide the location view.
     */
    fun setLocationName(name: String?) { locationText = name ?: "" }

    fun setIconVisible(visible: Boolean) { weatherIconVisible = visible }

    /**
     * Name of the icon set.
     */
    fun setDescription(iconSet: String?) { weatherIcon = iconSet }

    /**
     * Index of the icon in the set.
     */
    fun setIconRes(index: Int) { weatherIconStyle = index }

    /**
     * The style's flag that shows the refresh and configuration buttons.
     */
    fun setNight(showButtons: Boolean) { buttonsVisible = showButtons }

    /**
     * Only the refresh button image receives this alpha.
     */
    fun setContentAlpha(alpha: Int) { refreshAlpha = alpha }

    fun setClickIntent(intent: PendingIntent?) { rootClickIntent = intent }

    fun setClockClickIntent(intent: PendingIntent?) { timeClickIntent = intent }

    /**
     * Wired to the refresh button when remoteViews is built.
     */
    fun setPrimaryIntent(intent: PendingIntent?) { refreshClickIntent = intent }

    /**
     * Wired to the configuration button when remoteViews is built.
     */
    fun setSecondaryIntent(intent: PendingIntent?) { configurationClickIntent = intent }

    fun setTimeParams(params: TextParams?) { timeViewParams = params }

    fun getTimeParams(): TextParams? = timeViewParams

    fun setAmPmParams(params: TextParams?) { ampmViewParams = params }

    fun getAmPmParams(): TextParams? = ampmViewParams

    fun setTemperatureParams(params: TextParams?) { temperatureViewParams = params }


    /**
     * For null or empty text the view is set to GONE and takes no layout space; otherwise the text
     * and color are bound.
     */
    private fun bindTextOrHide(remoteViews: RemoteViews, viewId: Int, value: String?) {
        val visible = !TextUtils.isEmpty(value)
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.GONE)
        if (!visible) return
        bindText(remoteViews, viewId, value)
    }

    /**
     * A null value keeps the layout's text but still sets the color. ORing with -0x1000000
     * (0xFF000000) forces full opacity, so textColor 0x00336699 becomes 0xFF336699.
     */
    private fun bindText(remoteViews: RemoteViews, viewId: Int, value: String?) {
        value?.let { remoteViews.setTextViewText(viewId, it) }
        remoteViews.setTextColor(viewId, -0x1000000 or textColor)
    }

    override val remoteViews: RemoteViews
        get() {
            // A new object on every read, so nothing from an earlier build carries over.
            val remoteViews = RemoteViews(context.packageName, layoutId)

            // set background
            remoteViews.setImageViewResource(R.id.widget_background, backgroundResId)
            // backgroundAlpha is multiplied by 255, and toInt drops any fraction of the product.
            RemoteViewHelper.setAlpha(
                remoteViews,
                R.id.widget_background,
                (backgroundAlpha * 255).toInt()
            )
            // The alpha bits are forced to 0xFF as in bindText, so transparency comes only from
            // the setAlpha call above and not from backgroundColor.
            RemoteViewHelper.setColorFilter(
                remoteViews,
                R.id.widget_background,
                0xff000000.toInt() or backgroundColor
            )

            // time
            bindText(remoteViews, R.id.clock, clockText)
            // The local copy lets the mutable property smart-cast to non-null.
            val timeViewParams = timeViewParams
            if (timeViewParams != null) {
                RemoteViewHelper.setTextSizePx(remoteViews, R.id.clock, timeViewParams.textSize)
                remoteViews.setViewPadding(
                    R.id.clock, 0, timeViewParams.paddingTop, 0, timeViewParams.paddingBottom
                )
                // Logged only when the controller's debug mode is on.
                if (WidgetController.debugMode) Log2.debug("ClockSmallView", "getRemoteViews: timeViewParams $timeViewParams")
            }

            // ampm text view
            val showAmpm = ampmVisible
            val isDebugEnabled = DebugFlags.enabled

            remoteViews.setViewVisibility(R.id.ampm, if (showAmpm) View.VISIBLE else View.GONE)
            bindText(remoteViews, R.id.ampm, ampmText)
            val ampmViewParams = ampmViewParams
            if (ampmViewParams != null) {
                RemoteViewHelper.setTextSizePx(remoteViews, R.id.ampm, ampmViewParams.textSize)
                remoteViews.setViewPadding(
                    R.id.ampm, 0, ampmViewParams.paddingTop, 0, ampmViewParams.paddingBottom
                )
            }

            // date, time format, time zone
            bindText(remoteViews, R.id.date, dateText)
            // Date text size and vertical padding are applied only when dateViewParams is set.
            dateViewParams?.let {
                RemoteViewHelper.setTextSizePx(remoteViews, R.id.date, it.textSize)
                remoteViews.setViewPadding(
                    R.id.date, 0, it.paddingTop, 0, it.paddingBottom
                )
                if (WidgetController.debugMode) Log2.debug("ClockSmallView", "getRemoteViews: dateViewParams $it")
            }
            // Both formats get the same pattern, so the date reads the same under either 24-hour
            // setting. RemoteViews calls these setters by name, so the date view must provide
            // them.
            if (!TextUtils.isEmpty(format)) {
                remoteViews.setCharSequence(R.id.date, "setFormat24Hour", format)
                remoteViews.setCharSequence(R.id.date, "setFormat12Hour", format)
            }
            // All three views get the same zone so the clock, am/pm and date agree. When the zone
            // is null or empty nothing is set and they keep their layout default.
            if (!TextUtils.isEmpty(timeZone)) {
                remoteViews.setString(R.id.date, "setTimeZone", timeZone)
                remoteViews.setString(R.id.ampm, "setTimeZone", timeZone)
                remoteViews.setString(R.id.clock, "setTimeZone", timeZone)
            }


            // location
            bindTextOrHide(remoteViews, R.id.location_name, locationText)
            // Unlike time and date, this params log is written at info level whatever the debug
            // mode.
            locationViewParams?.let {
                RemoteViewHelper.setTextSizePx(remoteViews, R.id.location_name, it.textSize)
                remoteViews.setViewPadding(
                    R.id.location_name, 0, it.paddingTop, 0, it.paddingBottom
                )
                Log2.info("ClockSmallView", "getRemoteViews: locationViewParams $it")
            }

            // wind
            bindTextOrHide(remoteViews, R.id.wind, windText)


            // temperature
            bindText(remoteViews, R.id.temperature, temperatureText)
            val temperatureViewParams = temperatureViewParams
            if (temperatureViewParams != null) {
                RemoteViewHelper.setTextSizePx(
                    remoteViews, R.id.temperature, temperatureViewParams.textSize
                )
                // Temperature is the only view that takes left padding from its params; right
                // padding stays zero.
                remoteViews.setViewPadding(
                    R.id.temperature, temperatureViewParams.paddingLeft, temperatureViewParams.paddingTop,
                    0, temperatureViewParams.paddingBottom
                )
                // Logged on every build, not gated by debugMode.
                Log2.debug("ClockSmallView", "getRemoteViews: temperatureViewParams $temperatureViewParams")
            }

            // weather icon
            remoteViews.setViewVisibility(
                R.id.weather_icon, if (weatherIconVisible) View.VISIBLE else View.INVISIBLE
            )
            // INVISIBLE above keeps the icon's space. checkNotNull throws IllegalStateException
            // when the icon is visible but no icon set name was given, so setDescription must be
            // called before reading remoteViews.
            if (weatherIconVisible) {
                WidgetIconHelper.instance.applyIconSet(
                    remoteViews,
                    R.id.weather_icon,
                    checkNotNull(weatherIcon),
                    weatherIconStyle
                )
            }

            // buttons
            remoteViews.setViewVisibility(
                R.id.buttons_container,
                if (buttonsVisible) View.VISIBLE else View.GONE
            )
            // Button icons are tinted with textColor as given, without the forced opacity used for
            // text.
            RemoteViewHelper.setColorFilter(remoteViews, R.id.iv_configuration, textColor)
            RemoteViewHelper.setColorFilter(remoteViews, R.id.iv_refresh, textColor)
            // Passed unscaled, unlike backgroundAlpha.
            RemoteViewHelper.setAlpha(remoteViews, R.id.iv_refresh, refreshAlpha)

            // click listeners
            remoteViews.setOnClickPendingIntent(R.id.root, rootClickIntent)
            // Time and date taps are attached only when an intent exists, while root,
            // configuration and refresh are set even when their intent is null.
            if (timeClickIntent != null) remoteViews.setOnClickPendingIntent(
                R.id.time, timeClickIntent
            )
            if (dateClickIntent != null) remoteViews.setOnClickPendingIntent(R.id.date, dateClickIntent)
            remoteViews.setOnClickPendingIntent(R.id.btn_configuration, configurationClickIntent)
            remoteViews.setOnClickPendingIntent(R.id.btn_refresh, refreshClickIntent)
            return remoteViews
        }
}
