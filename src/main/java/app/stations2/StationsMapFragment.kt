/*
 * Shows weather stations as map markers and lets the user pick one, which ends up as an OK result
 * holding the view model's bundle. doCreateView inflates the layout, wires the activity-scoped
 * view model's callbacks and creates the map. Once the map reports ready, initMap places the
 * location marker and asks the view model for stations; these arrive through stationsObserver and
 * become markers. A marker tap goes to the view model, whose callbacks then swap in a highlight
 * marker and expand or collapse the bottom sheet with station details and a child list fragment.
 * The sheet's select button hands the station back to the view model, which produces the result
 * bundle.
 */
package app.stations2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import app.alarms.AlarmIcons
import base.BaseFragment
import app.config.AppRegistry
import app.config2.DebugFlags
import app.i18n.Localization
import app.config2.Log2
import app.map2.GeoPoint
import app.map2.LatLng
import app.map2.MapPoint
import app.map2.MapMarker
import app.map2.MapView
import app.map2.MarkerOptions2
import app.request.AsyncResult
import app.res.DrawableLoader
import app.stations.StationListItem
import app.stations.StationsMapViewModel
import app.storage.AppGlobals
import app.util.view.inflater
import app.util.view.setVisibleOrGone
import app.weather.list.BoolIds
import app.weather.list.DimenIds
import app.config2.Drawables
import app.res.LayoutIds
import app.weather.list.MapStyles
import app.weather.list.ProviderNavigator
import app.weather.list.ViewIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import rs.lib.mp.event.fromLambda
import vellafen.VellaFenFragment

class StationsMapFragment : BaseFragment() {
    private lateinit var viewModel: StationsMapViewModel
    /**
     * Null until doCreateView creates it; map-related methods return early or skip work while it
     * is null.
     */
    private var mapView: MapView? = null
    private var mapLoadRequested = false
    /**
     * Holds only the most recently added highlight marker; deselection hides it rather than
     * removing it from the map.
     */
    private var selectedMarker: MapMarker? = null

    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>
    private lateinit var rootView: View

    // Marker id to station id
    private val markerStationIds = mutableMapOf<String, String>()

    // Station id to its marker
    private val stationMarkers = mutableMapOf<String, MapMarker>()
    /**
     * Looked up on each access, so it is only usable after doCreateView has inflated rootView.
     */
    private val progressBar: ProgressBar get() = rootView.findViewById(ViewIds.progress)
    private val stationDescription: ViewGroup get() = rootView.findViewById(ViewIds.stationDescriptionContainer)

    /**
     * Null when no list fragment sits in the container, for example before showStationDetails has
     * committed one.
     */
    private val stationListFragment: VellaFenFragment? get() = childFragmentManager.findFragmentById(ViewIds.vellaFenContainer) as VellaFenFragment?

    private fun ensureMapService(): Boolean {
        // Returns false only when no map view exists; when the map service is unavailable, the
        // error dialog is shown.
        val mapView = mapView ?: return false
        if (!mapView.isMapServiceAvailable()) {
            mapView.showErrorDialog()
            return true
        }
        return true
    }

    /**
     * Back handling is left entirely to the view model; returning false lets the host process the
     * press.
     */
    override fun consumeBackPress(): Boolean {
        if (viewModel.onBackPressed()) return true
        return false
    }

    /**
     * Reached through the navigate callback; the view model's bundle becomes the extras of an OK
     * result intent.
     */
    private fun setResultBundle(bundle: Bundle) {
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Recenters on the given point but reuses the current zoom, so the user's zoom level survives
     * the move.
     */
    private fun onCameraMove(pos: MapPoint) {
        val mapView = mapView ?: return
        val cp = mapView.cameraPosition
        mapView.moveCamera(LatLng(pos.latitude, pos.longitude), cp.zoom, false)
    }

    override fun doCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflation needs the container for layout params, so a null container fails at once with
        // IllegalStateException.
        checkNotNull(container)
        rootView = container.inflater.inflate(LayoutIds.stationsMapFragment, container, false)
        // bottomSheetBehavior is lateinit, so it must be set up before any view model callback can
        // reach collapseBottomSheet or showStationDetails.
        setupBottomSheet()
        val activity = requireActivity()
        // Scoped to the activity, so the view model and its stations result outlive this view and
        // are shared within that activity.
        val factory = ViewModelProviders.of(activity)
        viewModel = factory[StationsMapViewModel::class.java]
        // Paired with the removal in onDestroyView, so a recreated view registers exactly one
        // observer.
        viewModel.stationsResult.addObserver(stationsObserver)
        viewModel.setWeatherCallback { pos -> onCameraMove(pos) }
        viewModel.setLicenseCallback { show -> updateSheetVisibility(show) }
        viewModel.setStationSelectedCallback { station, selected -> updateStationMarker(station, selected) }
        viewModel.setUpgradeCallback { ProviderNavigator.showUnlockDialog(activity) }
        viewModel.setNavigateCallback { bundle -> setResultBundle(checkNotNull(bundle)) }
        val mapView = AppGlobals.mapFactory.createScreen(activity)
        this.mapView = mapView
        mapView.createMapFragment(ViewIds.mapContainer)
        // initMap runs only when the ready flag is exactly true; false or null events are ignored.
        mapView.onMapReady.add(fromLambda<Boolean> { ready -> if (ready == true) initMap() })
        val arguments = requireArguments()
        // Arguments are passed last, after every callback above is registered.
        viewModel.setArguments(arguments)
        return rootView
    }

    private fun handleStationsUpdate(result: AsyncResult<List<StationListItem>>) {
        Log2.log("StationsMapFragment", "handleStationsUpdate: $result")
        // The progress bar follows the loading state on every update; an error shows a toast, and
        // only non-null data reaches showStations.
        setVisibleOrGone(progressBar, result.isLoading())
        if (result.isError()) {
            Toast.makeText(activity, Localization.translate("Error"), Toast.LENGTH_LONG).show()
        } else if (result.hasData()) {
            val items = result.data ?: return
            showStations(items)
        }
    }

    private fun collapseBottomSheet() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun setupBottomSheet() {
        stationDescription.setOnClickListener { v -> onDescriptionClick(v) }
        val bottomSheet = stationDescription
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }
        }
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback)
        this.bottomSheetBehavior = bottomSheetBehavior
        collapseBottomSheet()
    }

    private fun onDescriptionClick(v: View) {
    }

    /**
     * With true, details appear only if the view model currently has a selected station; with
     * false, the sheet collapses and the child list fragment is dropped.
     */
    private fun updateSheetVisibility(show: Boolean) {
        if (show) {
            val station = viewModel.getSelectedStation()
            if (station != null) {
                showStationDetails(station)
            }
        } else {
            collapseBottomSheet()
            removeStationListFragment()
        }
    }

    override fun onStart() {
        super.onStart()
        // The async map load is skipped when ensureMapService returns false, which happens only
        // when there is no map view.
        val valid = ensureMapService()
        if (!mapLoadRequested && valid) {
            mapView?.loadMapAsync()
        }
        mapView?.onStart()
        viewModel.checkLicenseChange()
    }

    private fun initMap() {
        // Coordinates come from the host activity's intent; the literals are only fallbacks for
        // when the extras are absent.
        val locationLatitude = requireActivity().intent.getDoubleExtra("extra_lat", 40.705311)
        val locationLongitude = requireActivity().intent.getDoubleExtra("extra_long", -74.2581954)
        val point = GeoPoint(locationLatitude, locationLongitude)
        val mapView = mapView ?: return
        val resources = resources
        // The night style is loaded only when the darkMode resource is true; otherwise the map
        // keeps its default style.
        val isDarkMode = resources.getBoolean(BoolIds.darkMode)
        if (isDarkMode) {
            mapView.loadStyle(MapStyles.nightStyle)
        }
        mapView.setOnMapClickListener { viewModel.closeSelection() }
        // Opens at a fixed zoom of 10.57 on the intent point, where the location marker is also
        // drawn.
        mapView.moveCamera(point.toLatLng(), 10.57F, false)
        val currentPos = LatLng(point.latitude, point.longitude)
        val mo = MarkerOptions2(Drawables.locationMarker, currentPos, 0.9F)
        mapView.addMarkerFromResource(mo)
        mapView.uiSettings.setZoomControlsEnabled(true)
        // Returning true consumes taps on station markers; the location marker or any id not in
        // markerStationIds returns false and leaves the map's default handling.
        mapView.setOnMarkerClickListener { marker ->
            val stationId = markerStationIds[marker.id]
            if (stationId != null) {
                viewModel.selectStation(stationId)
                true
            } else {
                false
            }
        }
        // Stations are requested only once the map is ready, so the markers built in showStations
        // have a map to attach to.
        viewModel.fetchStations()
    }

    private fun updateStationMarker(
        station: StationListItem,
        selected: Boolean,
    ) {
        Log2.log("StationsMapFragment", "onStationSelectionChange: ${station.itemId}, selected=$selected")
        // Selection draws a separate highlighted marker at the station and hides the regular one;
        // deselection hides only the highlight and shows the regular marker again.
        if (selected) {
            val mapView = mapView ?: return
            val position = LatLng(station.latitude, station.longitude)
            // Without a context the method returns here, before the regular marker is hidden.
            val icon = context?.let { AlarmIcons.loadBitmap(it, Drawables.stationMarkerSelected) } ?: return
            val markerOptions = MarkerOptions2(icon, position, 1.0F)
            selectedMarker = mapView.addMarkerFromBitmap(markerOptions)
        } else {
            selectedMarker?.setVisible(false)
        }
        val marker = stationMarkers[station.itemId]
        marker?.setVisible(!selected)
    }

    private fun removeStationListFragment() {
        // Removal happens only when a list fragment is present; commit is asynchronous, so the
        // fragment leaves the container later.
        val stationListFragment = stationListFragment
        if (stationListFragment != null) {
            val childFragmentManager = childFragmentManager
            val fragmentManager = childFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction().remove(stationListFragment)
            val transaction = fragmentTransaction
            transaction.commit()
        }
    }

    override fun onDestroyView() {
        // Removed here rather than in onDestroy, matching the add in doCreateView.
        viewModel.stationsResult.removeObserver(stationsObserver)
        super.onDestroyView()
    }

    private fun showStationDetails(station: StationListItem) {
        // The sheet is expanded every time details are shown, including when it is already showing
        // another station.
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        val context = requireActivity()

        val nameTextView = stationDescription.findViewById<TextView>(ViewIds.stationName)
        // The name is followed by the label in parentheses, for example "Central (ABC)".
        nameTextView.text = "${station.nameText} (${station.label})"
        val drawable = DrawableLoader.getDrawable(context, Drawables.stationIcon)
        nameTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        val drawablePadding = context.resources.getDimensionPixelSize(DimenIds.drawablePadding)
        nameTextView.setCompoundDrawablePadding(drawablePadding)

        val distanceTextView = stationDescription.findViewById<TextView>(ViewIds.stationDistance)
        distanceTextView.text = station.distanceText
        val selectButton = stationDescription.findViewById<Button>(ViewIds.selectButton)
        selectButton.text = Localization.translate("Select")
        // The listener captures this station, so the button acts on the station whose details were
        // shown last.
        selectButton.setOnClickListener { viewModel.onStationClick(station) }

        // Each call builds a new list fragment with this fragment's arguments and replaces
        // whatever is in the container, so only one instance remains.
        val f = VellaFenFragment()
        f.arguments = this.arguments

        val fm = childFragmentManager
        fm.beginTransaction().replace(ViewIds.vellaFenContainer, f).commit()
    }

    private fun showStations(list: List<StationListItem>) {
        Log2.log("StationsMapFragment", "showStations: count=${list.size}")
        // Both icons are loaded before the loop; if either fails to load, no markers are added at
        // all.
        val icon100 = (context?.let { AlarmIcons.loadBitmap(it, Drawables.stationMarker) }) ?: return
        val iconAeris = (context?.let { AlarmIcons.loadBitmap(it, Drawables.stationMarkerAeris) }) ?: return
        for (station in list) {
            val trialState = AppRegistry.trialState
            // The Aeris icon needs the debug flag, an Aeris station and an unlocked trial; for
            // example, an Aeris station during a locked trial gets the default icon.
            val useAeris = DebugFlags.aerisEnabled && station.isAeris && !trialState.isLocked
            val icon = if (useAeris) iconAeris else icon100
            val position = LatLng(station.latitude, station.longitude)
            val options = MarkerOptions2(icon, position, 1.0F)
            // With no map view or a null marker, the station is skipped without being recorded, so
            // it cannot be selected by tapping.
            val mapView = mapView ?: continue
            val marker = mapView.addMarkerFromBitmap(options)
            if (marker == null) continue
            // Both maps are written together, so a tap resolves a marker to a station and a
            // selection change finds the marker to hide. A repeated itemId overwrites
            // stationMarkers but leaves the older marker in markerStationIds.
            stationMarkers[station.itemId] = marker

            val markerId = marker.id

            markerStationIds[markerId] = station.itemId
        }
    }

    /**
     * A null result throws IllegalStateException. The lambda is kept as a property so the same
     * instance can be removed in onDestroyView.
     */
    private val stationsObserver: (AsyncResult<List<StationListItem>>?) -> Unit = { event ->
        handleStationsUpdate(checkNotNull(event))
    }
}
