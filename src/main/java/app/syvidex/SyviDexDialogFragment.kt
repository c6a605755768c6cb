/*
 * Shows a dialog where the user picks one of six weather conditions and how long to keep it, then
 * sends that as a report. doCreateDialog marks each item for day or night and restores a
 * still-valid choice from WeatherManager.stateHolder. It then builds the views in setupView, which
 * runs again when the orientation changes. Clicking an item either selects it and writes it to the
 * shared state holder, or, when it is already selected, clears it, resets the holder and cancels
 * SyviDexWorker. The send button builds a ReportRequest from the chosen item, the interval and the
 * home location, and enqueues it on SyviDexWorker.
 */
package app.syvidex

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.dialog.BaseDialogFragment
import app.config.AppRegistry
import app.config2.Analytics
import app.datetime.TimeUtils
import app.i18n.Localization
import app.location.LocationInfo
import app.location.LocationInfoCollection
import app.location.LocationManager2
import app.settings2.UserWeatherOptions
import app.config2.Log2
import astro.AstroCalculator
import provider.ReportRequest
import weather.WeatherManager
import weather.WeatherSettings
import app.weatheritem.WeatherItem
import app.weatheritem.WeatherItemAdapter
import yo.app.R
import yo.host.worker.SyviDexWorker
import android.app.Dialog

class SyviDexDialogFragment : BaseDialogFragment() {
    /**
     * Called from onDismiss after the fragment's own dismiss handling has run.
     */
    @JvmField
    var dismissListener: DialogInterface.OnDismissListener? = null
    /**
     * Set to true only after sendReport has enqueued a request; nothing in this class sets it back
     * to false.
     */
    @JvmField
    var sent = false
    /**
     * A FrameLayout created in doCreateDialog and refilled by setupView; every view getter
     * searches inside it, so none may be used before doCreateDialog assigns it.
     */
    private lateinit var rootView: ViewGroup
    /**
     * The orientation recorded by the last setupView call; onConfigurationChanged compares against
     * it to decide whether to rebuild.
     */
    private var orientation: Int = 0
    /**
     * Index shared by intervalLabels and intervalDurations, so both arrays must keep the same
     * length and order.
     */
    private var selectedInterval: Int = 0
    private val intervalLabels: Array<String> = arrayOf(
        "15 " + Localization.translate("m"),
        "30 " + Localization.translate("m"),
        "1 " + Localization.translate("h"))
    /**
     * Durations parallel to the labels: 900000, 1800000 and 3600000 ms.
     */
    private val intervalDurations: Array<Long> = arrayOf(15 * DateUtils.MINUTE_IN_MILLIS, 30 * DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS)

    private val astroCalculator = AstroCalculator()

    /**
     * Filled from WeatherManager.stateHolder by copyFrom in doCreateDialog.
     */
    private val reportTracker = WeatherSettings()

    /**
     * Index into weatherItems, or -1 when nothing is selected.
     */
    private var selectedItem: Int = -1
    /**
     * List order fixes the indices stored in selectedItem; keys are matched against
     * stateHolder.weatherId when a choice is restored.
     */
    private val weatherItems: MutableList<WeatherItem> = mutableListOf(
        WeatherItem("rain"),
        WeatherItem("overcast"),
        WeatherItem("partlyCloudy"),
        WeatherItem("clear"),
        WeatherItem("thunderstorm").apply {
            // Only this item has its icon resource set here.
            iconRes = R.drawable.weather_icons_large_15
        },
        WeatherItem("snow")
    )

    /**
     * Each getter looks the view up on every access, so it always reaches the layout most recently
     * inflated by setupView.
     */
    private val sendButton: Button
        get() = rootView.findViewById(R.id.button)

    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)

    /**
     * Nullable, and every use goes through ?., so a layout without this view is tolerated.
     */
    private val descriptionView: TextView?
        get() = rootView.findViewById(R.id.weather_description)

    /**
     * For example, selectedInterval 1 gives 30 * 60000 = 1800000 ms.
     */
    private val intervalMillis: Long
        get() = intervalDurations[selectedInterval]

    private fun locationInfo(): LocationInfo {
        return LocationInfoCollection.getByIdOrThrow(locationManager().homeLocationId)
    }

    private fun locationManager(): LocationManager2 {
        return AppRegistry.billing
    }

    /**
     * Uses the sun's elevation at the home location at the current time; doCreateDialog calls it
     * once for each item.
     */
    fun isCurrentlyNight(): Boolean {
        val locationInfo = locationInfo()
        return isSunBelowHorizon(TimeUtils.now(), locationInfo)
    }

    // True when the sun is below the horizon at the given time and place.
    fun isSunBelowHorizon(time: Long, locationInfo: LocationInfo): Boolean {
        // The calculator holds the time as state, so setTime must come before calculate.
        astroCalculator.setTime(time)
        return astroCalculator.calculate(locationInfo.getGeoInfo()).elevation < 0
    }

    /**
     * Works as a toggle: clicking the selected item (index equal to selectedItem) clears it. With
     * selectedItem 2, clicking item 2 resets everything and cancels the worker, while clicking
     * item 0 selects it and records it.
     */
    private fun onItemClicked(item: WeatherItem) {
        val index = weatherItems.indexOf(item)
        val selected = index != selectedItem
        Log2.log(TAG, "onWeatherItemClick: $index, selected=$selected")
        if (selected) {
            selectItem(item)
            recordSelection()
        }
        else {
            resetSelection()
            // Clearing the choice also drops the shared state and cancels pending reporting work.
            WeatherManager.stateHolder.reset()
            SyviDexWorker.cancel(requireContext())
        }
    }

    /**
     * Restores the prompt text, unmarks every item, refreshes the grid and disables sending until
     * something is chosen again.
     */
    private fun resetSelection() {
        resetDescription()
        for (item in weatherItems) {
            item.isSelected = false
        }
        sendAdapterChanged()
        selectedItem = -1
        sendButton.isEnabled = false
    }

    private fun resetDescription() {
        descriptionView?.text = Localization.translate("What is the weather outside?")
        descriptionView?.setTypeface(null, Typeface.NORMAL)
        descriptionView?.gravity = GravityCompat.START
    }

    /**
     * Marks only this exact instance (compared with ===) as selected and enables the send button;
     * the description shows the item's title in bold, centred.
     */
    private fun selectItem(item: WeatherItem) {
        descriptionView?.text = item.title
        descriptionView?.gravity = Gravity.CENTER_HORIZONTAL
        descriptionView?.setTypeface(null, Typeface.BOLD)
        val index = weatherItems.indexOf(item)
        selectedItem = index
        Log2.log(TAG, "selectWeatherItem: ${selectedItem.toString()}")
        for (v in weatherItems) {
            val active = v === item
            v.isSelected = active
            if (active) {
                sendButton.isEnabled = true
            }
        }
        sendAdapterChanged()
    }

    /**
     * Requires a selection, which holds because the send button is enabled only by selectItem;
     * with -1 it throws before anything is enqueued.
     */
    private fun sendReport() {
        Analytics.logEvent("ugc_weather_send", null)
        val selection = selectedItem
        if (selection < 0) {
            throw IllegalStateException("Selection must me positive or 0")
        }
        Log2.log(TAG, "onSend: $selection")
        val context = requireActivity()
        val request = ReportRequest()
        val item = weatherItems[selection]
        request.setWeatherKey(item.key)

        //save the weather for interval
        request.setIntervalMillis(intervalMillis)
        // The stored report count rises by one on each send.
        UserWeatherOptions.instance.reportCount += 1

        //get location
        request.setTimestamp(TimeUtils.now())
        // With automatic location, the coordinates come from the home provider and no location id
        // is sent; otherwise they come from the saved home location, with NaN accuracy and its id.
        if (locationManager().isAutoLocation) {
            val home = locationManager().homeProvider
            request.setLatitude(home.getLatitude())
            request.setLongitude(home.getLongitude())
            request.setAltitude(home.getAltitude())
            request.setAccuracy(home.getAccuracy())
            request.setLocationId(null)
        } else {
            val locationId = locationManager().homeLocationId
            val home = LocationInfoCollection.getByIdOrThrow(locationId)
            request.setLatitude(home.getGeoInfo().getLatitude())
            request.setLongitude(home.getGeoInfo().getLongitude())
            request.setAltitude(home.serverInfo.getAltitude())
            request.setAccuracy(Float.NaN)
            request.setLocationId(locationId)
        }
        // Builds a readable summary of the request's time and position, which is only logged.
        val gmt = TimeUtils.formatGmt(request.getTime()).toString()
        val message = "\ngmt=$gmt" + "\nlat=" + LocationManager2.formatCoordinate(request.getLatitude()) + "\nlon=" + LocationManager2.formatCoordinate(request.getLongitude()) + "\naltitude=" + LocationManager2.formatCoordinate(request.getAltitude()) + "\naccuracy=" + request.getAccuracy() + "\nlocationId=" + request.getLocationId()

        Log2.log(TAG, message)
        SyviDexWorker.enqueue(context, request)
        sent = true
    }

    /**
     * Preselects the current interval; picking one saves its duration in UserWeatherOptions,
     * refreshes the shown label and closes the chooser.
     */
    private fun showIntervalDialog() {
        val builder = android.app.AlertDialog.Builder(activity)
        builder.setSingleChoiceItems(intervalLabels, selectedInterval) { dialog, which ->
            selectedInterval = which
            UserWeatherOptions.instance.setKeepWeatherMs(intervalDurations[which])
            updateIntervalView()
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Reattaches the click listener each time because setupView inflates fresh views.
     */
    private fun updateIntervalView() {
        rootView.findViewById<View>(R.id.keep_weather_section).setOnClickListener { showIntervalDialog() }
        val label = rootView.findViewById<View>(R.id.keep_weather_label) as TextView
        label.text = Localization.translate("Keep the weather for")
        val value = rootView.findViewById<View>(R.id.keep_weather_interval) as TextView
        value.text = intervalLabels[selectedInterval]
    }

    /**
     * Rebuilds the whole dialog content from the fields, so a selection and interval chosen before
     * a rotation survive it.
     */
    private fun setupView() {
        val context: Context = requireActivity()
        orientation = context.resources.configuration.orientation
        // Old content is removed first so that a rebuild does not stack a second layout in
        // rootView.
        rootView.removeAllViews()
        val activity = context
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.report_weather_dialog, null as ViewGroup?, false)
        rootView.addView(view)

        // Starts disabled; the selection restore below re-enables it if an item is already chosen.
        sendButton.isEnabled = false
        sendButton.text = Localization.translate("Send")
        // Sends first, then saves the checkbox state, then closes the dialog.
        sendButton.setOnClickListener {
            sendReport()
            val button = rootView.findViewById<CheckBox>(R.id.show_weather_report_button)
            UserWeatherOptions.instance.setShowReportButton(button.isChecked)
            dialog?.dismiss()
        }

        val titleView = rootView.findViewById<View>(R.id.title) as TextView
        titleView.text = Localization.translate("Help YoWindow.")

        resetDescription()
        // Orientation 1 is portrait: 3 vertical columns give two rows for six items, while in
        // landscape all six items fit in one row.
        if (orientation == 1) {
            recyclerView.layoutManager = StaggeredGridLayoutManager(3, 1)
        } else {
            recyclerView.layoutManager = StaggeredGridLayoutManager(weatherItems.size, 1)
        }

        recyclerView.adapter = WeatherItemAdapter(weatherItems).apply {
            setOnItemClickListener { item ->
                onItemClicked(item)
            }
        }
        if (selectedItem != -1) {
            val _selected = selectedItem
            selectItem(weatherItems[_selected])
        }

        // Read saved interval and translate it into array index
        val ops = UserWeatherOptions.instance
        val keepWeatherMs: Long = ops.getKeepWeatherMs()
        // A saved 1800000 ms matches index 1.
        val index = intervalDurations.indexOf(keepWeatherMs)
        // indexOf returns -1 when the saved duration matches none of the three choices, and then
        // the first choice is used, so intervalMillis and updateIntervalView stay within
        // bounds.
        selectedInterval = if (index == -1) 0 else index
        updateIntervalView()

        val button = rootView.findViewById<CheckBox>(R.id.show_weather_report_button)
        val buttonTitle = Localization.translate("Fix Weather")
        button.text = Localization.format("Show \"{0}\" button", buttonTitle)
        // The checkbox is shown as checked when no preference is stored.
        button.isChecked = ops.isReportButtonVisible(true)
        // The preference is saved on every toggle, not only on send.
        button.setOnCheckedChangeListener { _, _ ->
            UserWeatherOptions.instance.setShowReportButton(button.isChecked)
        }
    }

    /**
     * Writes the chosen key and the interval as expiration age into the shared state holder, then
     * notifies it; this does nothing with no selection.
     */
    private fun recordSelection() {
        val selection = selectedItem
        if (selection == -1) {
            return
        }
        val tracker = WeatherManager.stateHolder
        val item = weatherItems[selection]
        tracker.setExpirationAgeMs(intervalMillis)
        tracker.setWeatherId(item.key)
        tracker.notifyChanged()
    }

    private fun sendAdapterChanged() {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * The order matters: availability and restored selection must be set before setupView builds
     * the grid, and rootView must exist before setupView uses the getters.
     */
    override fun doCreateDialog(savedInstanceState: Bundle?): Dialog {
        Analytics.logEvent("ugc_weather_dialog_open", null)

        for (weatherItem in weatherItems) {
            // The night check runs again on each pass, though it gives the same value for every
            // item.
            weatherItem.setAvailable(isCurrentlyNight())
        }

        // We store selected weather item in weather manager and restore it here.
        val stateHolder = WeatherManager.stateHolder
        // A stored choice is restored only while it has not expired and its key matches one of the
        // items.
        if (!stateHolder.isExpired()) {
            val providerId = stateHolder.weatherId
            if (providerId != null) {
                val item = weatherItems.firstOrNull { it.key.equals(providerId) }
                if (item != null) {
                    selectedItem = weatherItems.indexOf(item)
                }
            }
        }

        reportTracker.copyFrom(stateHolder)
        val activity = requireActivity()
        val builder = AlertDialog.Builder(activity)
        rootView = FrameLayout(activity)

        setupView()

        builder.setView(rootView)
        builder.setCancelable(true)
        val dialog = builder.create()

        dialog.window?.apply {
            // The window behind the dialog is not dimmed.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        return dialog
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log2.log(TAG, "onConfigurationChanged")
        // Only an orientation change triggers a rebuild; other configuration changes keep the
        // current views.
        if (orientation != newConfig.orientation) {
            setupView()
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        Log2.log(TAG, "onDestroy:")
        Handler(Looper.getMainLooper()).post {
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        Log2.log(TAG, "onDestroyView:")
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The parent's handling runs before the external listener is told.
        super.onDismiss(dialog)
        val listener = dismissListener
        listener?.onDismiss(dialog)
        Log2.log(TAG, "onDismiss")
    }

    companion object {
        private const val TAG = "SyviDexDialogFragment"
    }
}
