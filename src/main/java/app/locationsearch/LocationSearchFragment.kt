/*
 * Hosts a location search screen that connects a LocationSearchView to a SearchViewModel in both
 * directions: view events are forwarded to view-model methods, and view-model streams are pushed
 * back into the view. onCreate passes the mode flags from the fragment arguments to the view
 * model. doCreateView inflates the layout and sets rootView, which every findSearchView call
 * needs. onViewCreated subscribes both directions before restoring saved state and calling
 * loadData. The fragment also handles item deletion with undo, item popup menus, swipe and drag
 * reordering, orientation-dependent width, and touches outside the search view.
 */
package app.locationsearch

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import animation.FadeAnimator
import app.alarms.DensityUtils
import app.alarms.DeviceUtils
import app.alarms.IntentFactory
import app.alarms.fillBundle
import app.alarms.getRequiredString
import app.alarms.toMap
import app.banner.SwipeCallback
import app.config.AppRegistry
import app.config2.ErrorReporter
import app.flags.LocationEditState
import app.i18n.Localization
import app.location.LocationManager2
import app.request.IntentParams
import base.BaseFragment
import com.google.android.material.snackbar.Snackbar
import app.device.DeviceInfo
import app.config2.Log2
import yo.app.R
import permissions.ActivityPermissionChecker
import rs.lib.mp.event.fromLambda
import util.timer.SearchViewModel
import util.timer.LocationSearchModel.ViewState
import yo.location.ui.mp.search.view.LocationItem
import yo.location.ui.mp.search.view.LocationSearchView
import yo.location.ui.mp.properties.LocationPropertiesActivity

class LocationSearchFragment : BaseFragment() {
    private lateinit var rootView: View
    private var snackbar: Snackbar? = null
    /**
     * Tracks the last keyboard visibility reported by keyboardShown or read in showDeleteSnackbar.
     * onViewCreated seeds it from settingsStore.isLoggedIn() and passes it to the view model, and
     * shows the keyboard when it is true.
     */
    private var locationEnabled = false
    private var configOrientation = 0
    /**
     * Last orientation seen, written by onConfigurationChanged and by onTouch on ACTION_DOWN. It
     * starts at 0 (ORIENTATION_UNDEFINED), so on a phone the first onConfigurationChanged always
     * counts as a change unless a touch has already set it.
     */
    private var orientation = 0
    /**
     * Filled by getGlobalVisibleRect in onTouch before isOutsideTouch reads its bottom edge, so it
     * must be refreshed on each touch before that check.
     */
    private val visibleRect = Rect()
    /**
     * Popup menu for an item's options. onStop dismisses it and onDestroyView clears its
     * selection.
     */
    private val locationManager = LocationMenuController()
    val viewModel = SearchViewModel()
    private val preferences: LocationManager2
        get() = AppRegistry.billing
    private val settingsStore
        get() = AppRegistry.options

    /**
     * Keeps at most one snackbar: any previous one is dismissed first. The item is removed from
     * the view at once, and Undo hands the same position and item back to onItemDeleteUndo.
     */
    private fun showDeleteSnackbar(position: Int, item: LocationItem) {
        val previousVisible = snackbar != null
        snackbar?.dismiss()
        snackbar = null
        Log2.log(getLogTag(), "showSnackbar: ${item.locationId}, previous visible $previousVisible")
        findSearchView().removeItem(position)
        // Read before hideKeyboard so locationEnabled keeps the visibility from before the
        // snackbar appeared.
        val visible = findSearchView().keyboardShown.value
        findSearchView().hideKeyboard(true)
        locationEnabled = visible
        val callback = object : Snackbar.Callback() {
            private var handled = false

            override fun onShown(snackbar: Snackbar?) {
                Log2.log(getLogTag(), "showSnackbar: shown ${item.locationId}")
                // Stores the instance that is actually shown so onStop or the next delete can
                // dismiss it.
                this@LocationSearchFragment.snackbar = snackbar
            }

            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                // DISMISS_EVENT_ACTION means the Undo action was tapped, and that path returns
                // early. A timeout, swipe or a dismiss from onStop continues past this check.
                val cancelled = event == DISMISS_EVENT_ACTION
                Log2.log(getLogTag(), "showSnackbar: dismiss for ${item.locationId}, cancelled $cancelled, event=$event")
                this@LocationSearchFragment.snackbar = null
                if (cancelled) {
                    return
                }
                if (handled) {
                    return
                }
                handled = true
            }
        }
        val snackbar = Snackbar.make(findSearchView(), Localization.translate("Delete"), Snackbar.LENGTH_SHORT)
        snackbar.setAction(Localization.translate("Undo")) {
            viewModel.onItemDeleteUndo(position, item)
        }
        snackbar.addCallback(callback)
        snackbar.show()
        // Stored right away, before onShown fires, so an onStop or a second delete that comes in
        // between still finds and dismisses it.
        this.snackbar = snackbar
    }

    /**
     * Builds a dialog with only a positive button, which calls viewModel.openSettings. The dialog
     * keeps the builder's default cancelable behaviour.
     */
    private fun showPermissionDeniedDialog() {
        val builder = AlertDialog.Builder(
            activity,
        )
        builder.setMessage(
            Localization.translate("YoWindow was denied location access.") + " " +
                Localization.translate("Enable location access in YoWindow system settings."),
        )
        builder.setPositiveButton(
            Localization.format(
                "Open {0}",
                Localization.settingsLabel,
            ),
        ) { dialog: DialogInterface?, which: Int ->
            viewModel.openSettings()
        }
        builder.create().show()
    }

    /**
     * Returns 0 when there are no arguments or the key is absent, and doCreateView then falls back
     * to R.layout.location_search. newPickerInstance sets R.layout.picker_search.
     */
    private val customLayout: Int
        get() = arguments?.getInt("custom_layout", 0) ?: 0

    /**
     * The elvis fallback covers null arguments. A missing key already yields false from
     * getBoolean.
     */
    private fun isInitialHomeSearch(): Boolean = arguments?.getBoolean("initial_home_search") ?: false

    private fun isPickerMode(): Boolean = arguments?.getBoolean("is_picker_mode") ?: false

    private fun isGdprEnabled(): Boolean = arguments?.getBoolean("gdpr_enabled") ?: false

    /**
     * Looks up the view on every call, so rootView must already be set by doCreateView. Before
     * that, the lateinit access throws.
     */
    private fun findSearchView(): LocationSearchView = rootView.findViewById(R.id.search_view_root)

    private fun findSuggestionsSection(): View = rootView.findViewById(R.id.suggestions_section)

    /**
     * Flag values other than 11 and 12 are ignored. The properties activity is started with
     * request code 12, the same as the flag, and any extras are copied onto the intent.
     */
    private fun handleLocationEvent(params: IntentParams) {
        // 11 requests the system location settings, 12 the properties of a location
        if (params.flags == 11) {
            DeviceUtils.openLocationSettings(requireActivity())
        } else if (params.flags == 12) {
            val intent = Intent(requireActivity(), LocationPropertiesActivity::class.java)
            params.extras?.let { intent.putExtras(it) }
            startActivityForResult(intent, 12)
        }
    }

    private fun scrollSearchView(position: Int) {
        findSearchView().scrollToItem(position)
    }

    /**
     * Pushes each view-model stream into the search view. Most handlers drop null values, but
     * errorMessage and hintMessage are passed through unchecked.
     */
    private fun bindViewModel() {
        viewModel.locationEnabledState.subscribe {
            settingsStore.isPremium = locationEnabled
        }

        viewModel.suggestions.subscribe { items ->
            if (items != null) {
                findSearchView().showItems(items)
            }
        }

        viewModel.searchCount.subscribe { itemCount ->
            if (itemCount != null) {
                findSearchView().insertItem(itemCount)
            }
        }

        viewModel.scrollPosition.subscribe { position ->
            if (position != null) {
                scrollSearchView(position)
            }
        }

        viewModel.selectionPosition.subscribe { position ->
            if (position != null) {
                findSearchView().removeItem(position)
            }
        }

        // The range holds two entries, passed in order. For example, [2, 5] becomes moveItem(2,
        // 5).
        viewModel.moveRange.subscribe { range ->
            if (range != null) {
                findSearchView().moveItem(range[0], range[1])
            }
        }

        viewModel.swapRange.subscribe { range ->
            if (range != null) {
                findSearchView().swapItems(range[0], range[1])
            }
        }

        viewModel.state.subscribe { state ->
            if (state != null) {
                findSearchView().setState(state)
            }
        }

        viewModel.noResults.subscribe { locationQuery ->
            if (locationQuery != null) {
                findSearchView().showNoResults(locationQuery)
            }
        }

        // The state is reset to STATE_DEFAULT even when the list is null, and only a non-null list
        // is shown, as a copied List.
        viewModel.suggestionsLoaded.subscribe { list ->
            findSearchView().setState(ViewState.STATE_DEFAULT)
            if (list != null) {
                findSearchView().showItems(list.toList())
            }
        }

        viewModel.errorMessage.subscribe { errorMessage ->
            findSearchView().showError(errorMessage)
        }

        viewModel.hintMessage.subscribe { hint ->
            findSearchView().showHint(hint)
        }

        viewModel.resetAllEvent.subscribe {
            findSearchView().resetAll()
        }

        viewModel.showKeyboardEvent.subscribe {
            findSearchView().showKeyboard()
        }

        viewModel.hideKeyboardEvent.subscribe {
            findSearchView().hideKeyboard(true)
        }

        viewModel.intentEvent.subscribe { params ->
            if (params != null) {
                handleLocationEvent(params)
            }
        }

        viewModel.permissionDenied.subscribe {
            showPermissionDeniedDialog()
        }

        viewModel.textSet.subscribe { text ->
            if (text != null) {
                findSearchView().setText(text)
            }
        }

        // The listener gets a position and an item, and both are handed to showDeleteSnackbar.
        viewModel.setItemClickListener { position, item ->
            showDeleteSnackbar(position, item)
        }
    }

    /**
     * Forwards search view events to the view model. initialize runs only while isStarted()
     * reports false, so a view that is already started is not initialized again.
     */
    private fun bindSearchView() {
        findSearchView().setPersonalizedAdsEnabled(isGdprEnabled())
        if (!findSearchView().isStarted()) {
            findSearchView().initialize()
        }
        // Keeps locationEnabled in step with keyboard visibility. Null emissions are ignored.
        findSearchView().keyboardShown.subscribe {
            if (it != null) {
                locationEnabled = it
            }
        }

        findSearchView().currentLocationClicked.add(
            fromLambda {
                viewModel.onCurrentLocationClicked()
            },
        )

        findSearchView().backClicked.subscribe {
            viewModel.onBackClicked()
        }

        findSearchView().textChanged.subscribe { text ->
            if (text != null) {
                viewModel.onTextChanged(text)
            }
        }

        findSearchView().resetRequested.subscribe {
            viewModel.onResetRequested()
        }

        findSearchView().voiceClicked.subscribe {
            viewModel.onVoiceClicked()
        }

        val voiceAvailable = IntentFactory.isVoiceAvailable(requireActivity())

        findSearchView().searchViewItemCallback.itemTapped.subscribe { item ->
            viewModel.onItemTapped(item as LocationItem)
        }

        // The one-shot itemsLoaded subscription is registered before onItemMenuOpened is called,
        // so an itemsLoaded emission made during that call is still caught. checkNotNull throws
        // IllegalStateException on a null request or null options.
        findSearchView().searchViewItemCallback.menuRequested.subscribe { menuItemRequest ->
            checkNotNull(menuItemRequest)
            viewModel.itemsLoaded.subscribeOnce { options ->
                checkNotNull(options)
                val activity = requireActivity()

                locationManager.dismissEvent.subscribeOnce {
                    // The position is looked up in the current list when the menu closes, so it
                    // reflects moves or removals made since the menu opened. indexOf returns -1
                    // for an item that is gone, and then nothing scrolls.
                    val position = viewModel.suggestions.value.indexOf(
                        menuItemRequest.item,
                    )
                    if (position >= 0) {
                        findSearchView().scrollToItem(position)
                    }
                }
                locationManager.show(activity, menuItemRequest.anchor, options)
                // addOnce forwards only the first selected option, together with the item the menu
                // was opened for.
                locationManager.selectedOption.addOnce(
                    fromLambda { option ->
                        viewModel.onMenuItemSelected(checkNotNull(option), menuItemRequest.item as LocationItem)
                    },
                )
            }
            viewModel.onItemMenuOpened(menuItemRequest.item)
        }

        findSearchView().searchViewItemCallback.itemSelected.subscribe { item ->
            if (item != null) {
                viewModel.onItemSelected(item)
            }
        }

        findSearchView().searchViewItemCallback.removeRequested.subscribe { item ->
            if (item != null) {
                viewModel.onItemRemoveRequested(item)
            }
        }

        findSearchView().retryClicked.subscribe {
            viewModel.onRetryClicked()
        }

        findSearchView().setVoiceEnabled(voiceAvailable)

        // One SwipeCallback drives the ItemTouchHelper: drags go to onItemMove and swipes go to
        // onItemSwipe.
        val callback = SwipeCallback()
        val touchHelper = ItemTouchHelper(callback)
        callback.setMoveListener { position0, position1 ->
            viewModel.onItemMove(position0, position1)
        }

        callback.setSwipeListener { position ->
            val items = viewModel.suggestions.value
            Log2.log(getLogTag(), "onItemSwipe: list items=${viewModel.suggestions.value}")
            // With 3 items, position 3 is past the last index 2. In that case the state, view
            // count and list size are recorded with ErrorReporter, and the swipe is still
            // forwarded.
            if (position > items.size - 1) {
                ErrorReporter.put("searchState", viewModel.state.value.ordinal)
                ErrorReporter.put("searchViewItemsCount", findSearchView().itemCount)
                ErrorReporter.put("listItemCount", viewModel.suggestions.value.size)
            }
            viewModel.onItemSwipe(position)
        }

        findSearchView().setTouchHelper(touchHelper)
    }

    /**
     * Whether the back press was consumed is decided by viewModel.onBackClicked.
     */
    override fun handleBackPressed(): Boolean = viewModel.onBackClicked()

    /**
     * A positive customLayout wins over the default layout. The view is inflated without attaching
     * it to container, and it is stored in rootView for every later findSearchView.
     */
    override fun doCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        Log2.log(getLogTag(), "doCreateView")
        val view = inflater.inflate(
            if (customLayout > 0) {
                customLayout
            } else {
                R.layout.location_search
            },
            container,
            false,
        )
        rootView = view
        return view
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        Log2.log(getLogTag(), "onViewCreated")
        // On tablets, or in landscape at creation, the search view is narrowed to 420 dp.
        // Otherwise it keeps the width from its layout.
        val isTablet = resources.getBoolean(R.bool.tablet)
        configOrientation = resources.configuration.orientation
        val isLandscape = configOrientation == Configuration.ORIENTATION_LANDSCAPE
        if (isTablet || isLandscape) {
            val params = findSearchView().layoutParams
            params.width = DensityUtils.dpToPx(context, 420)
            findSearchView().layoutParams = params
        }
        rootView.setOnTouchListener(touchListener)

        // Both bindings are in place before restoreState and loadData run, so whatever those calls
        // emit reaches the view.
        bindSearchView()
        bindViewModel()
        locationEnabled = settingsStore.isLoggedIn()
        viewModel.setLocationEnabled(locationEnabled)

        if (savedInstanceState != null) {
            // Mirrors onSaveInstanceState: the bundle is turned back into the map that saveState
            // filled.
            viewModel.restoreState(savedInstanceState.toMap())
        }
        viewModel.loadData()
        findSearchView().focusEditor(true)
        if (locationEnabled) {
            findSearchView().showKeyboard()
        }

        // This comes after loadData, so if loadData sets a state synchronously, this geolocation
        // state replaces it.
        if (isInitialHomeSearch() && !preferences.isAutoLocation()) {
            findSearchView().setState(ViewState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION)
        }
        // The root is made visible, and the suggestions section fades in over 300 ms.
        rootView.visibility = View.VISIBLE
        val animator = FadeAnimator(findSuggestionsSection())
        animator.setDuration(300L)
        animator.start()
    }

    /**
     * The permission checker and the mode flags are given to the view model here, before any view
     * exists, so they are set before the first loadData in onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.setPermissionChecker(ActivityPermissionChecker(requireActivity()))
        Log2.log(getLogTag(), "onCreate: isInitialHomeSearch=${isInitialHomeSearch()}")
        viewModel.setInitialHomeSearch(isInitialHomeSearch())
        viewModel.setPickerMode(isPickerMode())
    }

    /**
     * Releases the view model, menu, touch listener and search view before super.onDestroyView.
     * rootView is still set here, so findSearchView still works.
     */
    override fun onDestroyView() {
        Log2.log(getLogTag(), "onDestroyView")
        viewModel.onViewDestroyed()
        viewModel.release()
        locationManager.clearSelection()
        rootView.setOnTouchListener(null)
        findSearchView().release()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onSaveInstanceState(
        outState: Bundle,
    ) {
        // The view model writes its state into a plain map, and fillBundle copies it into
        // outState. onViewCreated reads it back with toMap.
        val map = mutableMapOf<String, Any>()
        viewModel.saveState(map)
        fillBundle(map, outState)
    }

    override fun onConfigurationChanged(
        newConfig: Configuration,
    ) {
        super.onConfigurationChanged(newConfig)
        val isTablet = resources.getBoolean(R.bool.tablet)
        val newOrientation = resources.configuration.orientation
        // Phones only: the width is narrowed on a switch to landscape and widened again on a
        // switch back to portrait.
        if (!isTablet && orientation != newOrientation) {
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                val params = findSearchView().layoutParams
                params.width = DensityUtils.dpToPx(context, 420)
                findSearchView().layoutParams = params
            } else {
                val params = findSearchView().layoutParams
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                findSearchView().layoutParams = params
            }
            viewModel.onOrientationChanged(newOrientation)
        }
        // Updated on every call, tablets included, so the next comparison uses the latest
        // orientation.
        orientation = newOrientation
    }

    /**
     * The snackbar is dismissed without the Undo action, so a pending delete is not undone. The
     * item menu is closed too.
     */
    override fun onStop() {
        snackbar?.dismiss()
        snackbar = null
        locationManager.dismiss()
        super.onStop()
    }

    /**
     * Handles ACTION_DOWN only while the search view is visible, and only after refreshing
     * visibleRect and orientation. It reports onOutsideTouch and consumes the event when the touch
     * is outside, on a large screen in landscape, or on a foldable. Otherwise it returns false.
     */
    private val touchListener = object : View.OnTouchListener {

        // A touch below the search view that is not near the side edges of the screen
        private fun isOutsideTouch(
            event: MotionEvent,
        ): Boolean {
            // Below Android Q (API 29), any touch below the search view counts as outside, and the
            // side margins are not checked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (event.rawY > visibleRect.bottom) {
                    return true
                }
            }
            // A touch within 48 dp of either screen edge is excluded. For example, with a 144 px
            // margin on a 1080 px wide screen, x=100 or x=1000 falls in a margin, while x=500
            // counts.
            val margin = DensityUtils.dpToPx(activity, 48)
            val deviceSize = DeviceUtils.getRealScreenSize(checkNotNull(activity))
            val leftMargin = event.rawX < margin
            val rightMargin = event.rawX > deviceSize.x - margin
            val isOutside = event.rawY > visibleRect.bottom
            return isOutside && !(leftMargin || rightMargin)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            val searchVisible = findSearchView().getGlobalVisibleRect(visibleRect)
            if (searchVisible && motionEvent.action == MotionEvent.ACTION_DOWN) {
                orientation = resources.configuration.orientation
                val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
                if (!isOutsideTouch(motionEvent) && (!DeviceInfo.isLargeScreen || !landscape) && !DeviceInfo.isFoldable) {
                    return false
                }
                viewModel.onOutsideTouch()
                return true
            }
            return false
        }
    }

    companion object {
        /**
         * Arguments read back by isInitialHomeSearch and isGdprEnabled. The default layout is
         * used.
         */
        fun newInstance(
            isInitialHomeSearch: Boolean,
            gdprEnabled: Boolean,
        ): LocationSearchFragment {
            val args = Bundle()
            args.putBoolean("initial_home_search", isInitialHomeSearch)
            args.putBoolean("gdpr_enabled", gdprEnabled)
            val fragment = LocationSearchFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Picker mode with the picker_search layout. The initial-home and GDPR flags stay false.
         */
        fun newPickerInstance(): LocationSearchFragment {
            val args = Bundle()
            args.putBoolean("is_picker_mode", true)
            args.putInt("custom_layout", R.layout.picker_search)
            val fragment = LocationSearchFragment()
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun parseLocation(
            bundle: Bundle,
        ): LocationEditState {
            // Builds a LocationEditState from a result bundle. The id is read with
            // getRequiredString, and both flags default to false when their keys are absent.
            val state = LocationEditState()
            state.id = bundle.getRequiredString("extra_location_id")
            state.homeChanged = bundle.getBoolean("exta_location_changed", false)
            state.renamed = bundle.getBoolean("extra_location_renamed", false)
            return state
        }
    }

    init {
        // Set at construction, so every Log2 call in this class, including the one in
        // doCreateView, uses this tag.
        setLogTag("LocationSearchFragment")
    }
}
