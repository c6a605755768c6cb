/*
 * Builds, shows and handles an overflow popup menu for a MainFragment, and tracks whether the
 * current sky counts as cloudy. open() rebuilds the shared items list from debug flags, remote
 * config, store type, trial state and device capabilities. It hands that list to an
 * OverflowMenuAdapter, sizes the list to its widest row, and shows a PopupWindow over the main
 * content. Row taps go to itemClickListener, which matches item ids, and most paths end in
 * closePopup. init registers a listener that closes the popup on orientation change. attach must
 * run before taps reach the surprise or debug menus, since it creates them; detach unregisters
 * listeners and clears pendingTask so cloudiness updates stop.
 */
package app.backstack

import android.annotation.SuppressLint
import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import app.alarms.DeviceUtils
import app.base.AnalyticsCategory.CATEGORY_ACTION
import core.AppContext
import app.device.DeviceInfo
import app.config2.Log2
import app.config.AppRegistry
import app.config.StoreType
import app.config2.Analytics
import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.core.HostController
import app.datetime.TimeUtils
import app.dialogs.PaidFeatureDialog
import app.i18n.Localization
import app.landscape.LandscapeTourController
import app.location.CountryCodes
import app.location.LocationIds2
import app.random.RandomUtils
import app.settings2.DebugSettings
import app.settings2.GeneralOptions
import app.settings2.PromoState
import app.ui.model.EdgeToEdgeHelper
import app.upsell.StoreLauncher
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.thread.ThreadControllerBase
import app.backstack.ConfigurationChangeEvent
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity

@SuppressLint("RtlHardcoded")
class OverflowMenuController(val fragment: MainFragment) : View.OnClickListener {
    /**
     * Non-null only while a popup is shown; open() refuses to create a second one while it is set,
     * and closePopup resets it.
     */
    private var popup: PopupWindow? = null
    /**
     * Shared by buildItems, the adapter and itemClickListener, so a click position indexes the
     * same rows the adapter drew.
     */
    private val items = ArrayList<ListItem>()
    /**
     * Last orientation seen by configListener; it starts at 0, so the first configuration event
     * with a real orientation counts as a change.
     */
    private var orientation = 0
    /**
     * True only after attach's block subscribed updateListener, so detach removes that listener
     * only if it was added.
     */
    private var listening = false
    private lateinit var surpriseMenuController: SurpriseMenu
    private var cloudy: Boolean = false
    /**
     * The thread controller stored by attach; it is null before attach and after detach, which
     * makes updateCloudiness return at once.
     */
    private var pendingTask: thread.ThreadController? = null
    private lateinit var debugMenuController: DebugMenu

    /**
     * Clears and refills items in display order; each ListItem carries a numeric id that
     * itemClickListener matches, so a new row needs a matching branch there.
     */
    private fun buildItems() {
        val orientation = fragment.requireActivity().resources.configuration.orientation
        val remoteConfig = HostController.getInstance().settingsStore
        items.clear()

        // The Test and Debug rows share the same condition, so they always appear together.
        if (DebugFlags.isTestMode || DebugSettings.isOn()) {
            val item = ListItem(101, -1, "Test")
            item.emoji = "🚀"
            items.add(item)
        }

        if (DebugSettings.isOn() || DebugFlags.isTestMode) {
            val item = ListItem(102, -1, "Debug")
            item.emoji = "🍞"
            items.add(item)
        }

        if (DebugFlags.isDebugMode) {
            if (DebugFlags.isStoreShots) {
                items.add(ListItem(14, -1, Localization.translate("Store shots")))
            }
            if (DebugFlags.isVideoCapture) {
                items.add(ListItem(15, -1, Localization.translate("Video capture")))
            }
        }

        // Locations appears only on tablets held in landscape, judged by the orientation read at
        // build time.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && DeviceInfo.isTablet) {
            items.add(ListItem(21, yo.app.R.drawable.ic_location_city_grey_24dp, Localization.translate("Locations")))
        }

        if (remoteConfig.getFlag("show_landscape_menu_item")) {
            items.add(ListItem(17, yo.app.R.drawable.ic_landscape_gray600_24dp, Localization.translate("Landscape")))
        }

        items.add(ListItem(20, yo.app.R.drawable.ic_cloud_queue_grey_24dp, Localization.translate("Weather")))

        val locationInfo = fragment.selectedLocation
        val informerSpecialLandscape = locationInfo != null && locationInfo.isSpecialLandscapeB
        // The radar row is enabled by a remote flag or by a special landscape at the selected
        // location, but the Amazon store always turns it off.
        var radarEnabled = remoteConfig.getFlag("foreca_radar_enabled") || informerSpecialLandscape
        if (AppRegistry.store == StoreType.AMAZON) {
            radarEnabled = false
        }

        var mapIcon = yo.app.R.drawable.ic_map_grey600_24dp
        var mapText = Localization.translate("Map")
        // For special landscapes or special countries, the same row (id 12) is labelled Radar with
        // a radar icon instead of Map.
        val special = informerSpecialLandscape || CountryCodes.isSpecialCountry(locationInfo!!.getCountryId())
        if (special) {
            mapIcon = yo.app.R.drawable.ic_radar_grey600_24dp
            mapText = Localization.translate("Radar")
        }

        if (radarEnabled) {
            items.add(ListItem(12, mapIcon, mapText))
        }

        var optionsText = Localization.translate("Options")
        // When translation returns the English word unchanged, the label shows "Settings" instead.
        if (optionsText == "Options") {
            optionsText = "Settings"
        }
        items.add(ListItem(1, R.drawable.ic_settings_vector_grey600_24dp, optionsText))
        items.add(ListItem.createSeparator())
        items.add(ListItem(2, R.drawable.ic_share_grey600_24dp, Localization.translate("Share")))

        // The wallpaper row needs API 16+ and a non-Amazon store, then passes several checks that
        // can each hide it.
        if(Build.VERSION.SDK_INT >= 16 && AppRegistry.store != StoreType.AMAZON) {
            val wallpaperManager = WallpaperManager.getInstance(fragment.getActivity())
            if (wallpaperManager != null) {
                var wallpaperInfo: WallpaperInfo? = null
                // Reading the current wallpaper can throw; the failure is ignored and treated as
                // no live wallpaper.
                try {
                    wallpaperInfo = wallpaperManager.wallpaperInfo
                } catch (e: Exception) {
                }

                var showWallpaperOption = true
                // Hidden when the live wallpaper service with this name is already active and the
                // host reports active work.
                if (wallpaperInfo != null
                        && "yo.wallpaper.Wallpaper" == wallpaperInfo.serviceName
                        && HostController.getInstance().hasActiveWork()) {
                    showWallpaperOption = false
                }

                // The row is shown only if some activity can resolve a change-live-wallpaper
                // intent for this package's wallpaper component.
                val component = ComponentName(fragment.requireActivity().packageName, "yo.wallpaper.Wallpaper")
                val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component)

                val activity = fragment.requireActivity();
                val isResolvable = DeviceUtils.isIntentResolvable(activity, intent)
                showWallpaperOption = showWallpaperOption && isResolvable;

                try {
                    // These checks run only on API levels that have them; any exception from them
                    // also hides the row.
                    if(Build.VERSION.SDK_INT >= 24 && !wallpaperManager.isSetWallpaperAllowed) showWallpaperOption = false
                    if(Build.VERSION.SDK_INT >= 23 && !wallpaperManager.isWallpaperSupported) showWallpaperOption = false
                }
                catch(e:Exception) {
                    showWallpaperOption = false
                }

                if (showWallpaperOption) {
                    items.add(ListItem(5, R.drawable.ic_now_wallpaper_grey600_24dp, Localization.translate("Set As Wallpaper")))
                }
            }
        }
        // The rate row shows only when AppRegistry.loaded is false and either a rating is due or
        // the rate click happened within the last day.
        if (!AppRegistry.loaded && (PromoState.isRateDue || !GeneralOptions.isRateClickedOlderThanDay())) {
            items.add(ListItem(10, R.drawable.ic_heart_outline_grey600_24dp, Localization.translate("Rate YoWindow")))
        }

        items.add(ListItem(11, R.drawable.ic_ambulance, Localization.translate("Problem?")))

        var alb = AppRegistry.trialState
        // The upgrade row is offered only when trialState is unlocked with no active trial, and
        // never during store shots or video capture.
        if (alb.isUnlocked && !alb.isTrialActive) {
            if (!DebugFlags.isStoreShots && !DebugFlags.isVideoCapture) {
                val labels = arrayOf(
                        "YoWindow Unlimited",
                        "No limits!",
                        "Remove limitations",
                        "Remove ads",
                        "Get Full Version"
                )
                // One label is picked at random; the untranslated label is kept as the tag, so
                // analytics in the click handler records the source text, not the translation.
                val tag = labels[RandomUtils.randomIndex(labels)]
                val localizedLabel = Localization.translate(tag)
                val item = ListItem(18, 2, R.drawable.ic_yowindow_circle_icon, localizedLabel)
                item.setTag(tag)

                val percent = remoteConfig.discountPercent
                // A non-zero discount recolours the row with green background and white text;
                // itemClickListener also checks this value to pick the store call.
                if (percent != 0L) {
                    Localization.format("Sale! {0}% off", percent.toString())
                    item.setBackgroundColor(0xff2fa900)
                    item.setTextColor(0xffffffff)
                    item.isEnabled = true
                }

                items.add(item)
            }
        }

        val notificationText = remoteConfig.getStringValue("overflow_notification_text")
        // The remote notification row needs a non-empty text.
        if ("" != notificationText && notificationText != null) {
            val isBanner = !remoteConfig.getFlag("overflow_notification_not_ad")

            // Banners show only when trialState is unlocked; non-ad rows always show. For example,
            // flag off and unlocked gives isBanner true and type 2; flag on gives type 0.
            if (!isBanner || alb.isUnlocked) {
                val type = if (isBanner) 2 else 0
                items.add(ListItem(16, type, yo.app.R.drawable.ic_yowindow_24, Localization.translate(notificationText)))
            }
        }
    }

    /**
     * buildItems runs before the already-open check, so items is refilled even when the call then
     * returns early.
     */
    fun open() {
        Log2.log("OverflowMenuController.open()")
        buildItems()
        if (popup != null) {
            Log2.warn("Popup menu is already open")
            return
        }

        // Touches the activity monitor before building the view.
        AppContext.getInstance().getActivityMonitor().touch()

        val overflowMenu = fragment.getLayoutInflater().inflate(yo.app.R.layout.overflow_menu_layout, null)
        overflowMenu.findViewById<View>(yo.app.R.id.refresh).setOnClickListener(this)
        overflowMenu.findViewById<View>(yo.app.R.id.alarm).setOnClickListener(this)

        val surpriseButton: View = overflowMenu.findViewById(yo.app.R.id.surprise)
        surpriseButton.setOnClickListener(this)

        val listView = overflowMenu.findViewById<ListView>(yo.app.R.id.overflow_menu_list)

        val menuAdapter = OverflowMenuAdapter(mainActivity, items)
        listView.adapter = menuAdapter
        listView.setOnItemClickListener(itemClickListener)

        // fit width of list to the item view
        val activity = fragment.requireActivity()
        // Measures every row unconstrained and widens the list by 5 percent, e.g. a widest row of
        // 400 px gives a list width of 420 px.
        val width = measureMaxWidth(activity, menuAdapter)
        val lp = listView.layoutParams
        lp.width = (width * 1.05f).toInt()// +5 percent

        // The fixed 500 size is followed by WRAP_CONTENT layout mode, so the popup wraps its
        // content; dismissal by outside touch runs closePopup.
        val window = PopupWindow(fragment.getActivity()).apply {
            contentView = overflowMenu
            setWidth(500)
            setHeight(500)
            isFocusable = true
            setBackgroundDrawable(fragment.requireActivity().resources.getDrawable(yo.app.R.drawable.overflow_rect))
            setOutsideTouchable(true)
            EdgeToEdgeHelper.setElevation(this, 8f)
            setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setOnDismissListener { closePopup() }
        }

        var parent = fragment.requireActivity().findViewById<View>(R.id.main_content)
        // The margin scales with the UI scale, e.g. a scale of 2.5 gives a 10 px offset from the
        // top corner.
        var margin = (4 * fragment.app.glHost.getStage().uiManager.scale).toInt()
        window.animationStyle = yo.app.R.style.PopupAnimation

        try {
            // RTL layouts anchor the popup top-left, otherwise top-right; a failure is only
            // logged, and popup is still set afterwards.
            window.showAtLocation(parent, Gravity.TOP or (if (Localization.isRtl) Gravity.LEFT else Gravity.RIGHT), margin, margin)
        } catch (error: Exception) {
            Log2.error(error)
        }

        popup = window

        LandscapeTourController.onMenuOpened()
    }

    /**
     * Recomputes cloudiness on each moment change; it is subscribed in attach and removed in
     * detach.
     */
    private val updateListener = object: EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            updateCloudiness()
        }
    }

    private fun share() {
        val eventProperties = HashMap<String, String>()
        eventProperties["name"] = "menu_share"
        Analytics.logEvent(CATEGORY_ACTION, eventProperties)

        fragment.shareController.share();
    }

    /**
     * Safe to call when no popup is open; dismissing also fires the dismiss listener, which calls
     * this again and finds popup already null. System UI flags are reapplied each time.
     */
    private fun closePopup() {
        popup?.dismiss()
        popup = null

        fragment.applySystemUiFlags()
    }

    /**
     * Logs the action, then asks the app to refresh the location UI; it is reached from the
     * refresh header button.
     */
    private fun updateWeather() {
        Log2.log("OverflowMenuController.onUpdateWeather()")
        val eventProperties = HashMap<String, String>()
        eventProperties["name"] = "menu_update_weather"
        Analytics.logEvent(CATEGORY_ACTION, eventProperties)

        val app = fragment.app
        app.refreshLocationUi()
    }

    /**
     * Closes an open popup when orientation changes, so the popup never outlives a rotation; an
     * event that is not a ConfigurationChangeEvent makes the cast throw.
     */
    private val configListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val configEvent = event as ConfigurationChangeEvent
            if (orientation != configEvent.newConfig.orientation) {
                orientation = configEvent.newConfig.orientation
                if (popup != null) closePopup()
            }
        }
    }

    /**
     * Registered once per instance; detach removes it.
     */
    init {
        fragment.mainActivity.configurationEvents.add(configListener)
    }

    /**
     * Looks up the row by position in items and runs every branch whose id matches; all ids are
     * checked in turn, and closePopup runs at the end.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        var remoteConfig = HostController.getInstance().settingsStore;

        var item = items[position]
        // Rows of type 1 do nothing and leave the popup open.
        if(item.type == 1) return@OnItemClickListener

        var alb = AppRegistry.trialState
        val itemId = item.itemId

        val controller = fragment.app

        if(itemId == 12) {
            // Radar opens directly when trialState is locked, a trial is active or debug mode is
            // on; otherwise it goes through the paid-feature dialog.
            if(alb.isLocked || alb.isTrialActive || DebugFlags.isDebugMode) {
                fragment.openRadar()
            }
            else {
                val now = TimeUtils.now()
                var radarLastUseTimestamp = GeneralOptions.getRadarLastUseTimestamp()
                if (DebugFlags.isTestMode) {
                    GeneralOptions.setRadarTrialDaysLeft(0)
                }
                var daysLeft = GeneralOptions.getRadarTrialDaysLeft()
                // One trial day is used per new calendar day of use: with 3 days left and a last
                // use yesterday, daysLeft becomes 2. A zero timestamp (never used) does not use a
                // day.
                if (daysLeft != 0 && TimeUtils.daysBetween(radarLastUseTimestamp, now) != 0L && radarLastUseTimestamp != 0L) {
                    daysLeft--
                    GeneralOptions.setRadarTrialDaysLeft(daysLeft)
                }

                val feature = PaidFeatureDialog(fragment,
                        Localization.translate("Radar") + "/" + Localization.translate("Map"),
                        Localization.translate("See where rain and clouds are moving."),
                        3
                )
                feature.imageResId = R.drawable.radar_preview
                feature.setImageSource("http://images.example/img/forever/radar_preview", "ru")
                feature.setNotNowVisible(false)
                feature.trialDaysLeft = daysLeft

                if (daysLeft < 0) {
                    ErrorReporter.setExtra("daysLeft", daysLeft)
                    ErrorReporter.report(Exception("daysLeft < 0"))
                }

                val isDebug = DebugFlags.isTestMode
                if (isDebug) {
                    radarLastUseTimestamp = 0L
                }
                // The trial is open if days remain (outside test mode) or the last use was not
                // today; test mode zeroes the timestamp first.
                val isTrialOpen = (daysLeft > 0 && !isDebug) || !TimeUtils.isToday(radarLastUseTimestamp)
                // last use was more than 30 minutes ago
                if (!isTrialOpen || now - radarLastUseTimestamp > (1000 * 60 * 30)) {
                    feature.createRewardController()
                }
                // The last-use time is saved only when the dialog's action runs, just before the
                // radar opens.
                feature.show {
                    GeneralOptions.setRadarLastUseTimestamp(now)
                    fragment.openRadar()
                }
            }
        }

        if(itemId == 14) {
            controller.getScreenshotManager().showShotMenu()
        }

        if(itemId == 15) {
            // Video capture acts only while attach's thread controller is held, and restarts
            // capture from the cancelTask callback.
            if(pendingTask != null) {
                pendingTask!!.cancelTask { controller.getVideoCaptureController().restart() }
            }
        }


        if (itemId == 1) {
            fragment.openOptions()
        }

        if(itemId == 16) {
            var url = remoteConfig.getStringValue("overflow_notification_url")
            // Opens the configured URL in a viewer; with no handler installed, a short error toast
            // is shown instead.
            if(url != null) {
                val intent = Intent("android.intent.action.VIEW")
                intent.data = Uri.parse(url)
                try {
                    mainActivity.startActivity(intent)
                }
                catch(error: ActivityNotFoundException) {
                    Toast.makeText(mainActivity, Localization.translate("Error"), Toast.LENGTH_SHORT).show()
                }
            }
        }

        if(itemId == 17) {
            val eventProperties = HashMap<String, String>()
            eventProperties["name"] = "menu_open_landscape"
            Analytics.logEvent(CATEGORY_ACTION, eventProperties)

            fragment.landscapeController.open(null, null)
        }

        if(itemId == 18) {
            // With a discount active, the store opens directly; otherwise the click is logged with
            // the row's tag and the store is launched.
            if(remoteConfig.discountPercent != 0L) {
                var activity = fragment.requireActivity()
                StoreLauncher.openStore(activity, false)
            }
            else {
                val eventProperties = HashMap<String, String>()
                eventProperties["label"] = item.getTag() ?: ""
                Analytics.logEvent("menu_buy_unlimited_click", eventProperties)

                var activity = fragment.requireActivity()
                StoreLauncher.launchStore(activity, 0)
            }
        }

        if(itemId == 20) {
            fragment.openWeatherSettings()
        }

        if(itemId == 21) {
            fragment.openLocationSearch()
        }

        if(itemId == 22) {
            openChat()
        }

        if (itemId == 2) {
            share()
        }

        if (itemId == 5) {
            val eventProperties = HashMap<String, String>()
            eventProperties["name"] = "menu_open_wallpaper"
            Analytics.logEvent(CATEGORY_ACTION, eventProperties)

            fragment.openWallpaper()
        }


        if (itemId == 10) {
            val eventProperties = HashMap<String, String>()
            eventProperties["name"] = "menu_rate"
            Analytics.logEvent(CATEGORY_ACTION, eventProperties)

            GeneralOptions.markRateClicked()
            // Without the remote five_star_trick flag, rateApp runs and the handler returns before
            // the closing closePopup call.
            if (!remoteConfig.getFlag("five_star_trick")) {
                fragment.rateApp()
                return@OnItemClickListener
            }
            else {
                fragment.rateController.show()
            }
        }

        if (itemId == 11) {
            fragment.openProblemReport()
        }

        if (itemId == 4) {
            updateWeather()
        }

        if(itemId == 101) {
            fragment.testController.noop()
        }

        if(itemId == 102) {
            debugMenuController.show2()
        }

        closePopup()
    }

    /**
     * Reports an error and does nothing when the selected location has no chat URL.
     */
    private fun openChat() {
        var url = chatUrl
        if(url == null) {
            ErrorReporter.report(IllegalStateException("chat url is null"))
            return
        }
        DeviceUtils.openUrl(url)
    }

    /**
     * Resolves the selected location id, strips its prefix and maps only three fixed ids to a chat
     * URL; any other id gives null.
     */
    private val chatUrl: String?
        get() {
            var controller = fragment.app
            var locationId = controller.model.getLocation().getSelectedId()
            var info = HostController.getInstance().model.getLocationManager().resolveId(locationId)
            var id = LocationIds2.stripIdPrefix(info)

            if ("498817" == id) return "https://t.me/joinchat/ExampleGroupOne"
            if ("524901" == id) return "https://t.me/joinchat/ExampleGroupTwo"
            if ("703448" == id) return "https://t.me/joinchat/ExampleGroupThree"
            return null
        }

    /**
     * Each header button closes the popup before its action runs.
     */
    override fun onClick(view: View) {
        when(view.id) {
            yo.app.R.id.alarm -> {
                closePopup()
                openAlarmSettings()
            }

            yo.app.R.id.refresh -> {
                closePopup()
                updateWeather()
            }

            yo.app.R.id.surprise -> {
                closePopup()
                surpriseMenuController.showMenu()
            }
        }
    }

    /**
     * Creates the debug and surprise menus that the click handlers need, then passes a block to
     * the thread controller's cancelTask.
     */
    fun attach() {
        val rootController = fragment.app
        debugMenuController = DebugMenu(rootController)
        surpriseMenuController = SurpriseMenu(this)

        val controller = rootController.threadController
        controller.cancelTask({
            // The block subscribes to moment changes only when no busy pendingTask is held;
            // pendingTask is assigned right after the call.
            if (pendingTask == null || !pendingTask!!.isBusy) {
                updateCloudiness()
                listening = true
                rootController.model.momentModel.changeEvent.add(updateListener)
            }
        })
        pendingTask = controller
    }

    /**
     * Runs only while pendingTask is set and not busy. Partly cloudy, fair and mostly cloudy count
     * as cloudy; the result is posted to the main thread, which writes cloudy.
     */
    private fun updateCloudiness() {
        val task = pendingTask ?: return
        if (task.isBusy) {
            return
        }
        val glController = fragment.app
        val weatherCondition = glController.getModel().momentModel.getWeather().sky.clouds.get()
        val isCloudy = weatherCondition == "partlyCloudy" || weatherCondition == "fair" || weatherCondition == "mostlyCloudy"
        Dispatcher.getMainThread().post({ this.setCloudy(isCloudy) })
    }

    /**
     * Undoes init and attach: removes the configuration listener, unsubscribes the moment listener
     * if it was added, and drops pendingTask.
     */
    fun detach() {
        fragment.mainActivity.configurationEvents.remove(configListener)
        if (listening) {
            listening = false
            fragment.app.model.momentModel.changeEvent.removeListener(updateListener)
        }
        this.pendingTask = null
    }

    val mainActivity: MainActivity
        get() = fragment.mainActivity

    fun openAlarmSettings() {
        Log2.log("OverflowMenuController.onAlarmSettings()")

        AlarmListActivity.launch(mainActivity)
    }

    fun setCloudy(value: Boolean) {
        cloudy = value
    }

    fun isCloudy(): Boolean {
        return cloudy
    }

    companion object {
        /**
         * Reuses each returned view as the convert view for the next row, measuring under
         * unconstrained specs; it returns 0 for an empty adapter.
         */
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            var mMaxWidth = 0
            val parent = FrameLayout(context)
            var itemView: View? = null

            // Compute the width of the menu when the columns are at their widest
            for (i in 0 until adapter.getCount()) {
                itemView = adapter.getView(i, itemView, parent)
                itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                val itemWidth = itemView.getMeasuredWidth()

                if (itemWidth > mMaxWidth) {
                    mMaxWidth = itemWidth
                }
            }

            return mMaxWidth
        }
    }
}
