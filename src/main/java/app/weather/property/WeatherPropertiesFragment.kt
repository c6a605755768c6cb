/*
 * Shows a two-row list for one location: current weather and weather forecast. Each row's label is
 * either a description of the location's weather station or the name of the chosen provider.
 * Tapping a row starts the matching forecast screen with request code 1 or 2, and on return the
 * matching row is relabelled and the adapter notified. The rows' order matters because the update
 * methods address them by index.
 */
package app.weather.property

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import alarms.getRequiredString
import base.BaseFragment
import app.config.AppRegistry
import app.intent.ForecastIntents
import app.i18n.Localization
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.LocationManager2
import app.location.WeatherStation
import model.PropertyListItem
import app.res.LayoutIds
import app.weather.list.ViewIds
import app.media.WeatherDescriber
import util.setVisibleOrGone
import weather.WeatherManager

class WeatherPropertiesFragment : BaseFragment() {
    private val items: MutableList<PropertyListItem> = ArrayList()
    private var adapter: PropertyListAdapter? = null

    init {
        setName("WeatherPropertiesFragment")
    }

    private val locationService: LocationManager2
        get() = AppRegistry.billing

    private val locationIdArgument: String
        get() {
            val args = requireArguments()
            return args.getRequiredString("extra_location_id")
        }

    /**
     * `checkNotNull` throws IllegalStateException when the id can't be resolved, whereas
     * `locationInfo` below returns null in that case.
     */
    private val locationId: String
        get() = checkNotNull(locationService.resolveId(locationIdArgument))

    private val location: LocationInfo
        get() {
            val locationId = locationId
            return LocationInfoCollection.getByIdOrThrow(locationId)
        }

    /**
     * A missing key reads as false; `newInstance` never sets it, so the location name is hidden
     * unless a caller adds the flag.
     */
    private val isShowLocationName: Boolean
        get() = requireArguments().getBoolean("arg_show_location_name")

    private val locationInfo: WeatherStation?
        get() {
            val locationId = locationService.resolveId(locationIdArgument) ?: return null
            val requiredLocationInfo = LocationInfoCollection.getByIdOrThrow(locationId)
            return requiredLocationInfo.getStationInfo()
        }

    private val listView: ListView
        get() = requireView().findViewById(ViewIds.list)

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.weatherPropertiesFragment, container, false) as ViewGroup
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, _intent: Intent?) {
        handleActivityResult(requestCode)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupViews(view as ViewGroup)
    }

    private fun handleActivityResult(requestCode: Int) {
        if (requestCode == 1) {
            updateCurrentWeather()
        } else if (requestCode == 2) {
            updateForecast()
        }
    }

    /**
     * Items are added current first and forecast second because the update methods read them at
     * indexes 0 and 1.
     */
    private fun setupViews(root: ViewGroup) {
        val activity = requireActivity()
        val locationName = root.findViewById<TextView>(ViewIds.name)
        locationName.text = location.getName()
        setVisibleOrGone(locationName, isShowLocationName)
        items.clear()
        items.add(PropertyListItem("current", Localization.translate("Current weather")))
        updateCurrentItem()
        items.add(PropertyListItem("forecast", Localization.translate("Weather forecast")))
        updateForecastItem()
        // Built after both labels are set, so the first draw already shows them.
        adapter = PropertyListAdapter(activity, LayoutIds.propertyListItem, items)
        val listView = listView
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(itemClickListener)
    }

    private fun updateCurrentWeather() {
        updateCurrentItem()
    }

    private fun updateForecast() {
        updateForecastItem()
    }

    private fun updateCurrentItem() {
        // Valid only after `setupViews` has filled the list; an earlier call would fail on the
        // empty list.
        val item = items[0]
        val stationInfo = locationInfo
        if (stationInfo != null) {
            item.label = WeatherDescriber.describe(stationInfo).toString()
        } else {
            val currentWeatherProviderId = locationService.getProviderId(locationIdArgument, "current")
            item.label = WeatherManager.resolveProviderName("current", currentWeatherProviderId)
        }
        // The adapter is still null during `setupViews`, so nothing is notified then.
        adapter?.notifyDataSetChanged()
    }

    private fun updateForecastItem() {
        val item = items[1]
        val forecastProviderId = locationService.getProviderId(this.locationIdArgument, "forecast")
        item.label = WeatherManager.resolveProviderName("forecast", forecastProviderId)
        adapter?.notifyDataSetChanged()
    }

    private val itemClickListener =
        AdapterView.OnItemClickListener { _, view, _, _ ->
            val item = view.tag as PropertyListItem
            val current = item.name == "current"
            val forecast = item.name == "forecast"
            if (current) {
                startActivityForResult(ForecastIntents.currentWeather(locationIdArgument), 1)
            } else if (forecast) {
                startActivityForResult(ForecastIntents.forecastWeather(locationIdArgument), 2)
            }
        }

    companion object {
        /**
         * A null location id is stored as is, and the fragment's id lookups later need it to be
         * present.
         */
        fun newInstance(locationId: String?): WeatherPropertiesFragment {
            val result = WeatherPropertiesFragment()
            val args = Bundle()
            args.putString("extra_location_id", locationId)
            result.setArguments(args)
            return result
        }
    }
}
