/*
 * Binds a station row in the weather location list: the title, a composed subtitle, current
 * temperature and icon, a radio button for the checked state, a lock mark and a selection icon.
 * bindTitleSummary first runs the parent binding. It then overwrites the summary with text that
 * the companion formatSubtitle builds into the holder's reusable SpannableStringBuilder. Clicks on
 * the row or on the radio button go to clickListener with the current adapter position.
 */
package app.weather.list
import app.config2.Drawables

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.config.AppRegistry
import app.stations.LocationListItem
import app.stations.StationListItem
import app.util.view.resolveDrawable
import app.util.view.setVisibleOrGone
import app.widget.icons.WidgetIconHelper
import data.formatDistance

class WeatherCardHolder(itemView: View) : TitledItemHolder(itemView) {
    /**
     * Reused across binds; fillSubtitle clears it each time.
     */
    private val subtitleBuilder: SpannableStringBuilder = SpannableStringBuilder()
    private val iconView: ImageView
        get() = itemView.findViewById<ImageView>(ViewIds.icon)

    private val temperatureView: TextView
        get() = itemView.findViewById<TextView>(ViewIds.temperature)

    private val weatherIconView: ImageView
        get() = itemView.findViewById<ImageView>(ViewIds.weather_icon)

    private val radioView: RadioButton
        get() = itemView.findViewById<RadioButton>(ViewIds.radio)

    private val lockedView: View
        get() = itemView.findViewById<View>(ViewIds.locked)

    private val progressView: View
        get() = itemView.findViewById<View>(ViewIds.progress)

    var clickListener: ((Int) -> Unit)? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun bindTitleSummary(position: Int, item: LocationListItem) {
        super.bindTitleSummary(position, item)
        check(item is StationListItem)
        fillSubtitle(item)
        val subtitleLength = subtitleBuilder.length
        val hasSubtitle = subtitleLength > 0
        // Visibility now depends on the composed subtitle, replacing what the parent set from the
        // summary alone.
        setVisibleOrGone(summaryView, hasSubtitle)
        if (hasSubtitle) {
            summaryView.text = subtitleBuilder
        }
        val weather = item.weather
        val hasTemperature =
            weather != null && !weather.temperature.isNullOrBlank()
        // The progress indicator shows while weather is missing; the temperature and weather icon
        // show only for a non-blank temperature.
        setVisibleOrGone(progressView, item.weather == null)
        setVisibleOrGone(temperatureView, hasTemperature)
        setVisibleOrGone(weatherIconView, hasTemperature)
        val locationWeather = item.weather
        if (locationWeather != null) {
            temperatureView.text = locationWeather.temperature
            // The icon resource id is the default icon id offset by iconIndex.
            weatherIconView.setImageResource(WidgetIconHelper.getDefaultIcon() + locationWeather.iconIndex)
        }
        radioView.isChecked = item.isChecked
        // Returning true consumes every touch, so the radio button does not toggle on its own; its
        // checked state comes from item.isChecked at bind.
        radioView.setOnTouchListener({ v, event ->
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The position is read at touch time, so it reflects moves since binding.
                clickListener?.invoke(getBindingAdapterPosition())
            }
            true
        })
        itemView.setOnClickListener { view -> clickListener?.invoke(getBindingAdapterPosition()) }
        val locked =
            item.isAeris && !AppRegistry.trialState.isUnlocked
        setVisibleOrGone(lockedView, locked)
        val icon: Drawable? =
            itemView.resolveDrawable(selectIcon(!item.isSelected))
        iconView.setImageDrawable(icon)
    }

    private fun selectIcon(unselected: Boolean): Int {
        return if (unselected) Drawables.unselectedIcon else Drawables.selectedIcon
    }

    private fun fillSubtitle(item: StationListItem) {
        subtitleBuilder.clear()
        formatSubtitle(subtitleBuilder, item)
    }

    companion object SubtitleFormatter {
        fun formatSubtitle(
            stringBuilder: SpannableStringBuilder,
            item: StationListItem
        ): CharSequence {
            // Clears first so any builder passed in starts empty.
            stringBuilder.clear()
            val summaryText = item.summary
            if (summaryText != null) {
                stringBuilder.append(summaryText)
            }
            val updateText = item.updateText
            if (updateText != null) {
                // Summary and update text are joined with a space, and the distance with " - ".
                // For example "Cloudy", "5 min ago" and 2.5 km give "Cloudy 5 min ago - " followed
                // by the formatted 2500 metres.
                if (stringBuilder.length > 0) {
                    stringBuilder.append(" ")
                }
                stringBuilder.append(updateText)
                if (item.isStale) {
                    // The bold span covers exactly the update text, the last updateText.length
                    // characters of the builder.
                    stringBuilder.setSpan(
                        StyleSpan(Typeface.BOLD),
                        stringBuilder.length - updateText.length,
                        stringBuilder.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            // NaN marks an unknown distance, which is left out; kilometres are converted to metres
            // for formatDistance.
            if (!item.distanceKm.isNaN()) {
                val distanceText: String = formatDistance("distance", item.distanceKm * 1000, true)
                if (stringBuilder.length > 0) {
                    stringBuilder.append(" - ")
                }
                stringBuilder.append(distanceText)
            }
            return stringBuilder
        }
    }
}
