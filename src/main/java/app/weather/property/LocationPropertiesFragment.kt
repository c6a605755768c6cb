/*
 * Shows and edits the properties of one location as a screen whose contents are driven by a
 * LocationPropertiesViewModel. The fragment registers observers on the view model's events, and
 * each event becomes a view update, a dialog, a permission request or a result. User actions such
 * as menu taps, switches and dialog choices go straight back to view model methods. The view model
 * is created in onCreate before doCreateView attaches observers to it, and onViewCreated then
 * hands it the station built from the arguments. A landscape picked in another activity returns
 * through onActivityResult, and the edit outcome leaves through setResult.
 */
package app.weather.property
import app.stations.StationFactory

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders

import base.BaseFragment

import app.alarms.DeviceUtils
import app.alarms.ToastDuration
import app.config2.DebugFlags
import app.config2.Log2
import app.flags.LocationEditState
import app.flags.LocationPropertiesViewModel
import app.flags.TextToggleState
import app.i18n.Localization
import app.input.TextInputDialog
import app.intent.ForecastIntents
import app.location.LocationIds2
import core.Logger
import app.request.IntentParams
import app.request.PermissionRequest
import app.res.LayoutIds
import app.res.MenuIds
import app.weather.list.ViewIds
import app.season.SeasonSequence
import app.util.view.setVisibleOrGone
import permissions.ActivityPermissionChecker
import permissions.PermissionUiController
import yo.lib.android.view.YoSwitch

class LocationPropertiesFragment : BaseFragment() {
    /**
     * Inflated once in doCreateView; every update method looks up its views under this root.
     */
    private lateinit var rootView: ViewGroup
    private lateinit var viewModel: LocationPropertiesViewModel
    /**
     * Keeps the permission callbacks; onRequestPermissionsResult routes results back to it.
     */
    private val permissionHelper = PermissionUiController(this)
    /**
     * Holds the open rename dialog so onStop can dismiss it; it is cleared when that dialog's
     * positive action runs.
     */
    private var dialog: AlertDialog? = null

    init {
        setLogTag("LocationPropertiesFragment")
    }

    /**
     * Always returns true, so the back press is consumed here and the view model decides what
     * happens next.
     */
    override fun onBackPressed(): Boolean {
        viewModel.onBackPressed()
        return true
    }

    override fun doCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container; the caller adds the returned view.
        rootView = inflater.inflate(LayoutIds.location_properties_fragment, container, false) as ViewGroup
        val activity = activity as AppCompatActivity
        val toolbar = rootView.findViewById<Toolbar>(ViewIds.toolbar)
        activity.setSupportActionBar(toolbar)
        // Routes the toolbar's up arrow through onBackPressed, so both paths reach
        // viewModel.onBackPressed.
        toolbar.setNavigationOnClickListener { onBackPressed() }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Observers are registered here, so viewModel must already be set, which onCreate does
        // before this runs; most handlers below drop null values.
        viewModel.nameEvent.observe() { text -> activity.title = text }
        viewModel.stateEvent.observe { refreshHomeSection() }
        viewModel.dialogEvent.observe { action -> if (action != null) handleAction(action) }
        viewModel.messageEvent.observe { message ->
            if (message != null) {
                Toast.makeText(activity, message.message, ToastDuration.toToastLength(message.longDuration)).show()
            }
        }
        viewModel.permissionsEvent.observe { requested -> if (requested != null) handlePermissionRequest(requested) }
        viewModel.permissionRequestEvent.observe { showLocationRestrictedDialog() }
        viewModel.loadEvent.observe { state -> if (state != null) sendResult(state) }
        // Rebuilding the menu makes onCreateOptionsMenu re-read formEvent and update which items
        // are visible.
        viewModel.formEvent.observe { requireActivity().invalidateOptionsMenu() }
        viewModel.renameEvent.observe { name -> if (name != null) showRenameDialogFor(name) }
        viewModel.titleEvent.observe { title -> if (title != null) updateLandscapeName(title) }
        viewModel.seasonStateEvent.observe { state -> if (state != null) updateOverrideSection(state) }
        viewModel.seasonEvent.observe { selected -> if (selected != null) showSeasonChoicesFor(selected) }
        viewModel.nameChangeEvent.observe { name -> if (name != null) showOverrideConfirmFor(name) }
        viewModel.useCurrentLocationEvent.observe { updateCaption() }
        viewModel.currentNameEvent.observe { updateLocationIdBlock(it) }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The advanced section is shown only while DebugFlags.advancedEnabled is set.
        rootView.findViewById<View>(ViewIds.advanced_section).visibility =
            if (DebugFlags.advancedEnabled) View.VISIBLE else View.GONE
        rootView.findViewById<TextView>(ViewIds.advanced_caption).text= Localization.translate("Advanced")
        // With no arguments bundle the view model never receives onViewCreated.
        arguments?.let { viewModel.onViewCreated(StationFactory.fromArguments(it)) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(LocationPropertiesViewModel::class.java)
        // Gives the view model a permission checker bound to the hosting activity.
        viewModel.setPermissionChecker(ActivityPermissionChecker(requireActivity()))
        setHasOptionsMenu(true)
    }

    override fun onDestroyView() {
        // Notifies the view model before the base class tears the view down.
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    override fun onStop() {
        // Dismisses a rename dialog that is still open, so it does not stay tied to a stopped
        // fragment.
        dialog?.dismiss()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request codes with a callback registered through permissionHelper are handled here;
        // the rest go to the base class.
        if (permissionHelper.hasCallback(requestCode)) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log2.info(logTag, "onActivityResult: request=$requestCode, result=$resultCode")
        // Request code 12 matches the one openLandscapePicker passes to startActivityForResult.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            // When data or the extra is missing, the function returns here and
            // super.onActivityResult is not called for this result.
            viewModel.onLandscapeSelected(data?.getStringExtra("selectedLandscapeId") ?: return)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        // formEvent must already hold a value when the menu is built, otherwise the !! throws;
        // running controls Rename and paused controls Set as Home.
        val state = viewModel.formEvent.value!!
        inflater.inflate(MenuIds.location_properties, menu)
        val rename = menu.findItem(ViewIds.action_rename)
        rename.title = Localization.translate("Rename")
        rename.isVisible = state.running
        val home = menu.findItem(ViewIds.action_make_home)
        home.title = Localization.translate("Set as Home")
        home.isVisible = state.paused
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            ViewIds.action_make_home -> {
                viewModel.onMakeHomeClick()
                true
            }
            ViewIds.action_rename -> {
                viewModel.onRenameClick()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    private fun updateLandscapeName(name: String) {
        rootView.findViewById<TextView>(ViewIds.landscape_title).text = Localization.translate("Landscape")
        rootView.findViewById<TextView>(ViewIds.landscape_name).text = name
        rootView.findViewById<View>(ViewIds.landscape_section).setOnClickListener {
            viewModel.onLandscapeClick()
        }
    }

    /**
     * A null id hides the whole block; a non-null id shows it with the text
     * LocationIds2.requireIdPart returns.
     */
    private fun updateLocationIdBlock(id: String?) {
        val visible = id != null
        val block = rootView.findViewById<View>(ViewIds.locationIdBlock)
        setVisibleOrGone(block, visible)
        if (visible) {
            val locationId = checkNotNull(id)
            rootView.findViewById<TextView>(ViewIds.location_id_title).text = Localization.translate("Location ID")
            val pref = rootView.findViewById<TextView>(ViewIds.location_id)
            pref.text = LocationIds2.requireIdPart(locationId)
            setVisibleOrGone(pref, visible)
        }
    }

    private fun refreshHomeSection() {
        // The state is read from the event rather than passed in, so it must be non-null when the
        // observer fires, or checkNotNull throws IllegalStateException.
        val state = checkNotNull(viewModel.stateEvent.value)
        Logger.debug(logTag, "updateHomeSection: " + state)
        val icon = rootView.findViewById<View>(ViewIds.home_properties)
        setVisibleOrGone(icon, state.isVisible)
        // When hidden, the inner views are left untouched.
        if (!state.isVisible) return

        val iconSign = icon.findViewById<ImageView>(ViewIds.image_home)
        iconSign.setImageResource(state.level)
        val chbx = icon.findViewById<YoSwitch>(ViewIds.use_current)
        chbx.setText(Localization.translate("Use current location"))
        // The listener is removed before setChecked so setting the state from code does not call
        // viewModel.onUseCurrentLocation back.
        chbx.setOnCheckedChangeListener(null)
        chbx.setChecked(state.isChecked)
        chbx.setOnCheckedChangeListener { view, checked -> viewModel.onUseCurrentLocation(checked) }

        val text = icon.findViewById<TextView>(ViewIds.home_location_name)
        text.text = state.label
    }

    private fun updateOverrideSection(state: TextToggleState) {
        // Section visibility follows DebugFlags.seasonOverrideEnabled on every update, whatever
        // the state holds.
        rootView.findViewById<View>(ViewIds.season_section).visibility =
            if (DebugFlags.seasonOverrideEnabled) View.VISIBLE else View.GONE
        val overrideLabel = rootView.findViewById<TextView>(ViewIds.override_season_label)
        overrideLabel.text = Localization.translate("Override current season")
        overrideLabel.setOnClickListener { viewModel.requestSeasonPicker() }
        val clear = rootView.findViewById<TextView>(ViewIds.season_name)
        clear.setOnClickListener { viewModel.onSeasonDialogOpen() }
        clear.text = state.text
        val toggle = getOverrideSwitch()
        // As in refreshHomeSection, detaching first keeps the programmatic isChecked from firing
        // onSeasonToggle.
        toggle.setOnCheckedChangeListener(null)
        toggle.isChecked = state.isEnabled
        toggle.setOnCheckedChangeListener { view, checked -> viewModel.onSeasonToggle(checked) }
        // The label and season name are enabled only while the toggle is on.
        setOverrideEnabled(state.isEnabled)
    }

    private fun showLocationRestrictedDialog() {
        val activity = activity
        val builder = AlertDialog.Builder(activity)
        // The message joins two translated sentences with a single space.
        builder.setMessage(
            Localization.translate("Location access restricted for YoWindow.") + " " +
                    Localization.translate("Enable location access in YoWindow system settings.")
        )
        // The button label fills the {0} placeholder with Localization.settingsLabel; tapping it
        // starts the intent from DeviceUtils.createAppDetailsIntent.
        builder.setPositiveButton(Localization.format("Open {0}", Localization.settingsLabel))  {  dialog: DialogInterface?, which: Int ->
            startActivity(DeviceUtils.createAppDetailsIntent(requireContext()))
        }
        builder.create().show()
    }

    private fun getOverrideSwitch(): SwitchCompat = rootView.findViewById(ViewIds.override_season)

    private fun setOverrideEnabled(enabled: Boolean) {
        rootView.findViewById<View>(ViewIds.override_season_label).isEnabled = enabled
        rootView.findViewById<View>(ViewIds.season_name).isEnabled = enabled
    }

    // 11: location settings are needed, 12: a landscape has to be picked
    private fun handleAction(action: IntentParams) {
        val value = action.flags
        when (value) {
            11 -> {
                DeviceUtils.openLocationSettings(requireActivity())
            }

            12 -> openLandscapePicker()
        }
    }


    private fun handlePermissionRequest(requested: PermissionRequest) {
        // The request's handler must be non-null; checkNotNull throws IllegalStateException
        // otherwise.
        permissionHelper.requestPermissionsWithCallback(requested.requestCode, requested.permissions, checkNotNull(requested.handler))
    }

    private fun showRenameDialogFor(name: String) {
        val dialog = TextInputDialog(requireActivity())
        // Clearing the field on the positive action keeps onStop from dismissing a dialog that is
        // already gone.
        dialog.positiveAction = {this.dialog = null}
        dialog.textCallback = {text -> viewModel.onNameChanged(text)}
        // The current name is passed in as the initial text of the dialog.
        this.dialog = dialog.create(Localization.translate("Rename"), Localization.translate("Name"), name, 1)
        this.dialog?.show()
    }


    private fun showOverrideConfirmFor(name: String) {
        val overrideTitle = Localization.translate("Warning").uppercase()
        val overrideWarning =
            Localization.format("Do you really want to override the season for {0}?", name)
        // Calling cancel() rather than dismiss makes the Cancel button run the cancel listener
        // below.
        val cancel = DialogInterface.OnClickListener { dialogInterface, which -> dialogInterface.cancel() }
        // Cancelling through the button or back unchecks the override switch, and since its
        // listener is attached this calls viewModel.onSeasonToggle(false); OK only dismisses, so
        // the switch stays on.
        val dialogBuilder = AlertDialog.Builder(activity)
                .setMessage(overrideWarning)
                .setTitle(overrideTitle)
                .setPositiveButton("OK") {dialogInterface, which -> viewModel.onSeasonDialogOpen()}
                .setNegativeButton(Localization.translate("Cancel"), cancel)
                .setOnCancelListener {  getOverrideSwitch().isChecked = false}
        dialogBuilder.create().show()
    }


    private fun showSeasonChoicesFor(selected: Int) {
        // The array has one entry per seasonLabels entry, so seasonIds needs at least that many
        // ids; an id with no label gives an empty string that is then translated.
        val choices = Array(SeasonSequence.seasonLabels.size) { i ->
            val id = SeasonSequence.seasonIds[i]
            val label = SeasonSequence.seasonLabels[id] ?: ""
            Localization.translate(label)
        }
        val dialogBuilder =
            AlertDialog.Builder(activity)
                .setTitle(Localization.translate("Override current season"))
                .setSingleChoiceItems(choices, selected) { dialog, which ->
                    dialog.dismiss()
                    viewModel.onSeasonSelected(which)
                }
                .setOnCancelListener {  getOverrideSwitch().isChecked = false}
        dialogBuilder.create().show()
    }


    private fun updateCaption() {
        // The cast throws if the event has no value yet.
        val current = viewModel.useCurrentLocationEvent.value as Boolean
        val caption = rootView.findViewById<TextView>(ViewIds.weather_caption)
        setVisibleOrGone(caption, current)
        // Turning current location off removes the child weather fragment if one is attached and
        // leaves the caption hidden.
        if (!current) {
            val existing = childFragmentManager.findFragmentById(ViewIds.weather_container)
            existing?.let {
                childFragmentManager.beginTransaction().remove(it).commit()
            }
            return
        }

        caption.text = Localization.translate("Weather")
        // Each event replaces the child fragment with a new one that gets this fragment's own
        // arguments bundle.
        val fragment = WeatherPropertiesFragment.newInstance(viewModel.locationId)
            .also { it.arguments = arguments }
        childFragmentManager.beginTransaction().replace(ViewIds.weather_container, fragment).commit()
    }

    private fun sendResult(state: LocationEditState) {
        val data = Intent()
        data.putExtra("extra_location_id", state.id)
        // Whoever reads this result must use these exact extra keys, spelling included.
        data.putExtra("exta_location_changed", state.isHomeChanged)
        data.putExtra("extra_location_renamed", state.isRenamed)
        Logger.debug(logTag, "onResult: $state")
        // The result is always sent as RESULT_OK, and each loadEvent sends it again with the
        // newest state.
        setResult(Activity.RESULT_OK, data)
    }

    private fun openLandscapePicker() {
        // The picker is built from resolvedLocationId, while updateCaption uses locationId.
        val intent = ForecastIntents.createLandscapePickerIntent(viewModel.resolvedLocationId)
        startActivityForResult(intent, 12)
    }
}
