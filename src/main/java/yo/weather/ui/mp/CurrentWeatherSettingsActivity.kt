/*
 * Settings screen that shows a list of weather providers and stations and is driven by
 * CurrentWeatherSettingsViewModel. doCreate sets up the toolbar and registers the title and items
 * listeners. It then assigns the callbacks through which the view model asks the activity to show
 * dialogs, open links, start the map screen, scroll or finish. Next it builds the adapter, whose
 * clicks go back into the view model. init runs last, after everything it might call already
 * exists. Results from the map screen come back through onActivityResult, and doDestroy removes
 * the listeners.
 */
package yo.weather.ui.mp

import base.BaseFragment
import settings.SettingsBaseActivity
import app.stations.CurrentWeatherSettingsViewModel
import app.stations.ListItem
import app.stations.StationListItem
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.StartupTasks
import qc.UriLauncher
import app.request.DialogModel
import app.request.IntentParams
import app.res.LayoutIds
import app.weather.list.ProviderItemAdapter
import app.weather.list.ProviderNavigator
import app.weather.list.ViewIds
import app.i18n.Localization
import yo.weather.ui.mp.map.StationsMapActivity

class CurrentWeatherSettingsActivity : SettingsBaseActivity<BaseFragment>(StartupTasks.createStartupTask()) {

    /**
     * The view is looked up again on each access rather than cached.
     */
    private val recyclerView: RecyclerView
        get() = findViewById(ViewIds.list)

    /**
     * The cast only works after doCreate has set the adapter, so any earlier access throws.
     */
    private val providerAdapter: ProviderItemAdapter
        get() = recyclerView.adapter as ProviderItemAdapter

    private lateinit var viewModel: CurrentWeatherSettingsViewModel
    /**
     * Both observers are kept in fields so that doDestroy can remove the same references it added.
     */
    private val titleObserver: (String?) -> Unit = { title ->
        setTitle(title)
    }
    /**
     * checkNotNull throws if the view model ever publishes a null list.
     */
    private val stationsObserver: (List<ListItem>?) -> Unit = { stations ->
        providerAdapter.setItems(checkNotNull(stations))
    }

    private fun openStationsMap(params: IntentParams) {
        // Only requests whose flags equal 11 start the map, and the flags value doubles as the
        // request code that onActivityResult gets back.
        if (params.flags != 11) return
        val intent = Intent(this, StationsMapActivity::class.java)
        params.extras?.let { intent.putExtras(it) }
        startActivityForResult(intent, params.flags)
    }

    private fun scrollToItem(item: ListItem) {
        // A negative index means the item is not in the adapter, so nothing scrolls. Offset 0 puts
        // the row at the top.
        val position = providerAdapter.indexOf(item)
        if (position < 0) return
        (recyclerView.layoutManager as LinearLayoutManager)
            .scrollToPositionWithOffset(position, 0)
    }

    private fun showStateDialog(dialog: DialogModel) {
        // Each button calls its optional callback, and a null callback makes that button do
        // nothing.
        ProviderNavigator.showConfirmDialog(
            this,
            dialog.message,
            { dialog.onConfirm?.invoke() },
            { dialog.onDecline?.invoke() },
            { dialog.onSkip?.invoke() }
        )
    }

    private fun showMessageDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        // Yes confirms and No declines. Dismissing the dialog any other way calls neither.
        builder.setPositiveButton(Localization.translate("Yes")) { _, _ ->
            viewModel.onConfirmProvider()
        }
        builder.setNegativeButton(Localization.translate("No")) { _, _ ->
            viewModel.onDeclineProvider()
        }
        builder.create().show()
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.activity_current_weather_settings)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The view model outlives configuration changes, which is why doDestroy must detach this
        // activity's listeners.
        viewModel = ViewModelProviders.of(this).get(CurrentWeatherSettingsViewModel::class.java)
        viewModel.title.addListener(titleObserver)
        viewModel.items.addListener(stationsObserver)
        viewModel.onItemChange = { item ->
            providerAdapter.refreshItem(item)
        }
        viewModel.onOpenDialog = { state ->
            showStateDialog(state)
        }
        viewModel.onShowConfirmation = { text ->
            showMessageDialog(text)
        }
        viewModel.onOpenLink = { url ->
            val uri = Uri.parse(url)
            UriLauncher.launch(this, uri)
        }
        viewModel.onStartActivity = { params ->
            openStationsMap(params)
        }
        viewModel.onStationChosen = { item ->
            scrollToItem(item)
        }
        viewModel.onPremiumRequired = {
            ProviderNavigator.showUnlockDialog(this)
        }
        viewModel.onOpenSecondaryDialog = { dialog ->
            ProviderNavigator.showWarningDialog(this, dialog.message, { dialog.onConfirm?.invoke() })
        }
        viewModel.onFinish = {
            finish()
        }

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = ProviderItemAdapter()
        adapter.onPositionSelected = { position ->
            viewModel.selectItemAt(position)
        }
        adapter.onStationClick = { position ->
            viewModel.onItemClick(position)
        }
        // A bound station row asks for its station's weather; other row types are ignored.
        adapter.onStationBound = { item ->
            if (item is StationListItem) viewModel.deleteStation(item)
        }
        adapter.onRetryButtonClick = {
            viewModel.refreshStations()
        }
        adapter.onLinkClick = {
            viewModel.onLinkClick()
        }
        adapter.onHeaderClick = {
            viewModel.onHeaderButtonClick()
        }
        recyclerView.adapter = adapter

        // Called after all callbacks and the adapter are in place, so anything it emits right away
        // has somewhere to go.
        viewModel.init(intent.extras)
    }

    override fun doDestroy() {
        viewModel.title.removeListener(titleObserver)
        viewModel.items.removeListener(stationsObserver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Non-OK results never reach the view model, and they also skip the superclass handler.
        if (resultCode != RESULT_OK) return
        viewModel.onActivityResult(requestCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // A true return means the view model handled back itself, so the activity stays open.
        if (viewModel.onBackPressed()) return
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()

        // Until the startup task reports ready, the premium check is skipped on this start.
        if (!isReady) return
        viewModel.refreshIfPremiumChanged()
    }
}
