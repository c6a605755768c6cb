/*
 * Binds a provider row. After TitledItemHolder sets the shared title and summary, it shows a
 * spinner while weather is null, and it shows the temperature text and icon once weather has a
 * non-blank name. It also sets the radio's checked state. Clicks on the radio or on the row pass
 * the holder's current layout position to onItemClick.
 */
package app.weather.list

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config2.ErrorReporter
import app.stations.LocationListItem
import app.util.view.setVisibleOrGone
import app.widget.icons.WidgetIconHelper
import yo.app.R

class ProviderViewHolder(itemView: View) : TitledItemHolder(itemView) {
    var onItemClick: ((position: Int) -> Unit)? = null

    override fun bindTitleSummary(position: Int, item: LocationListItem) {
        super.bindTitleSummary(position, item)

        val weather = item.weather
        // When weather exists but its name is blank, the temperature, the icon and the spinner are
        // all hidden.
        val hasWeather =
                weather != null &&
                !weather.name.isNullOrBlank()

        progressView.setVisibleOrGone(weather == null)
        temperatureView.setVisibleOrGone(hasWeather)
        iconView.setVisibleOrGone(hasWeather)
        if (hasWeather && weather != null) {
            temperatureView.setVisibleOrGone(hasWeather)
            temperatureView.text = weather.name ?: ""
            // The resource id is the default icon id plus the weather's iconRes offset.
            iconView.setImageResource(
                WidgetIconHelper.getDefaultIcon() + weather.iconRes)
        }

        radioButton.setOnClickListener { _ ->
            val positionIndex = layoutPosition
            if (positionIndex == RecyclerView.NO_POSITION) {
                ErrorReporter.apply {
                    put("providerListItem", item.toString())
                    report(RuntimeException("Invalid position index"))
                }
            } else {
                onItemClick?.invoke(positionIndex)
            }
        }

        radioButton.isChecked = item.isChecked
        itemView.setOnClickListener {
            val positionIndex = layoutPosition
            // Unlike the radio, a row click with NO_POSITION is ignored without any report.
            if (positionIndex != RecyclerView.NO_POSITION) onItemClick?.invoke(positionIndex)
        }
    }

    /**
     * These getters call findViewById on every access; the views are not cached.
     */
    private val progressView: View get() = itemView.findViewById(R.id.progress)
    private val radioButton: RadioButton get() = itemView.findViewById(R.id.radio)
    private val temperatureView: TextView get() = itemView.findViewById(R.id.temperature)
    private val iconView: ImageView get() = itemView.findViewById(R.id.weather_icon)
}
