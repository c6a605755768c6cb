/*
 * Shows a settings screen listing forecast weather providers, with the selection and pending
 * changes held in a view model. doCreate wires the toolbar, binds the view model's dialog, close
 * and title callbacks, loads state from the launch extras, then fills the list adapter. Back and
 * toolbar navigation first ask the view model to apply changes; when it returns true the activity
 * stays open and leaves closing to the view model's onClose or confirm-dialog callbacks.
 */
package yo.weather.ui.mp

import settings.SettingsBaseActivity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.request.DialogModel
import app.i18n.Localization
import app.config.StartupTasks
import app.stations.ForecastSettingsViewModel
import app.weather.list.ProviderItemAdapter
import yo.app.R

class ForecastWeatherSettingsActivity : SettingsBaseActivity<Fragment>(StartupTasks.createStartupTask()) {
    private lateinit var viewModel:ForecastSettingsViewModel
    private lateinit var recyclerView:RecyclerView
    /**
     * Kept as a field so the very same instance can be removed in doDestroy; a new lambda there
     * would not match the registered one.
     */
    private val titleListener:(String)->Unit = { title:String-> setTitle(title) }

    override fun doCreate(bundle:Bundle?) {
        setContentView(R.layout.forecast_weather_settings_activity)
        val toolbar:Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProviders.of(this).get(ForecastSettingsViewModel::class.java)
        viewModel.onConfirmDialog = this::handleState
        viewModel.onClose = { finish() }
        viewModel.title.add(titleListener)
        // Must run before getProviderItems below so the list reflects the loaded state;
        // intent.extras may be null.
        viewModel.loadFromBundle(intent.extras)
        recyclerView = findViewById(R.id.list)
        recyclerView.setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, false))
        val adapter = ProviderItemAdapter()
        recyclerView.setAdapter(adapter)
        adapter.setItems(viewModel.getProviderItems())
        adapter.onPositionSelected = { viewModel.onProviderSelected(it) }
    }

    override fun doDestroy() {
        viewModel.title.remove(titleListener)
    }

    override fun onBackPressed() {
        // True means the view model took over the exit, so the default back handling that would
        // finish the activity is skipped.
        if (viewModel.tryApplyChanges()) return
        super.onBackPressed()
    }

    private fun handleState(dialog:DialogModel) {
        showConfirmDialog(dialog)
    }

    private fun onNavigationClick(item:View) {
        // Routes toolbar navigation through the same apply-changes check as the back button.
        this.onBackPressed()
    }

    private fun showConfirmDialog(dialog:DialogModel) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(dialog.message)
        // Positive answer resets and closes, negative answer saves and closes; either way the view
        // model drives the exit.
        builder.setPositiveButton(Localization.translate("Yes")){_,_->viewModel.resetAndClose() }
        builder.setNegativeButton(Localization.translate("No")){_,_->viewModel.saveAndClose() }
        val confirmDialog = builder.create()
        confirmDialog.show()
    }

}
