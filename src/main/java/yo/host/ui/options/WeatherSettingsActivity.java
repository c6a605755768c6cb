/*
 * Acts as the view for WeatherSettingsViewModel. Listeners are added to the model's event lists in
 * doCreate and the same instances are removed in doDestroy. Model events fill the provider rows,
 * the toggle switches and the report button, open sub-screens, or raise confirm dialogs whose
 * answers call back into the model. Sub-screens are started with their flag as request code. Their
 * results go to handleActivityResult, held in pendingRequestCode if doCreate has not yet run.
 */
package yo.host.ui.options;

import settings.SettingsBaseActivity;

import app.stations.LocationRecord;
import app.stations.WeatherSettingsViewModel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import app.core.HostController;
import app.i18n.Localization;
import app.request.DialogModel;
import app.request.IntentParams;
import app.request.MessageOptions;
import ui.ViewUtil;

import app.log.Log;

import kotlin.Unit;

import app.intent.ForecastIntents;

import rs.lib.mp.event.EventListener;

import app.weather.list.WeatherTextFormatter;

import yo.app.R;
import yo.lib.android.view.PropertyView;
import yo.lib.android.view.YoSwitch;
import yo.weather.ui.mp.CurrentWeatherSettingsActivity;

public class WeatherSettingsActivity extends SettingsBaseActivity {

    /**
     * Held in final fields so doDestroy removes exactly the instances doCreate added.
     */
    private final EventListener<LocationRecord> propertyEvent;
    private final EventListener<MessageOptions> switchEvent;
    private final EventListener<IntentParams> navigationEvent;
    private EventListener<MessageOptions> reportButtonEvent;
    private WeatherSettingsViewModel viewModel;
    /**
     * -1 means no activity result is waiting to be replayed.
     */
    private int pendingRequestCode;
    /**
     * Set first in doCreate; before that viewModel is unset, so results cannot be forwarded.
     */
    private boolean created;

    public WeatherSettingsActivity() {
        super(HostController.getInstance().activityHelper);
        propertyEvent = this::updateProperty;
        switchEvent = this::updateSwitch;
        navigationEvent = this::onNavigationRequested;
        reportButtonEvent = this::updateReportButton;
        pendingRequestCode = -1;
        created = false;
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        created = true;
        setContentView(R.layout.weather_settings_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateUp);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Localization.translate("Weather"));
        viewModel = ViewModelProviders.of(this).get(WeatherSettingsViewModel.class);
        // propertyEvent serves the source, extra and location lists, and switchEvent serves the
        // three switch lists; each row is found by its id.
        viewModel.sourceItems.add(propertyEvent);
        viewModel.extraItems.add(propertyEvent);
        viewModel.propertyClickEvent.add(navigationEvent);
        viewModel.fixWeatherEvent.add(reportButtonEvent);
        viewModel.waterTempItems.add(switchEvent);
        viewModel.uvIndexItems.add(switchEvent);
        viewModel.rainChanceItems.add(switchEvent);
        viewModel.locationItems.add(propertyEvent);
        // These listeners return Unit because they are Kotlin function types.
        viewModel.confirmDialogListener = (dialog -> showCurrentConfirm(dialog));
        viewModel.warningDialogListener = (dialog -> showForecastConfirm(dialog));
        viewModel.onViewCreated();

        // Replays a result that arrived before creation; only the latest request code is kept.
        if (pendingRequestCode != -1) {
            applyProvider(pendingRequestCode);
        }
    }

    @Override
    protected void doDestroy() {
        viewModel.sourceItems.remove(propertyEvent);
        viewModel.extraItems.remove(propertyEvent);
        viewModel.locationItems.remove(propertyEvent);
        viewModel.waterTempItems.remove(switchEvent);
        viewModel.uvIndexItems.remove(switchEvent);
        viewModel.rainChanceItems.remove(switchEvent);
        viewModel.propertyClickEvent.remove(navigationEvent);
        viewModel.fixWeatherEvent.remove(reportButtonEvent);
        viewModel.onViewDestroyed();

        super.doDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before the activity is ready are dropped, not deferred.
        if (!isReady()) return;

        if (!created) {
            this.pendingRequestCode = requestCode;
        } else {
            applyProvider(requestCode);
        }
    }

    private void applyProvider(int requestCode) {
        viewModel.handleActivityResult(requestCode);
    }

    private void onNavigateUp(View view) {
        onBackPressed();
    }

    private Unit showCurrentConfirm(DialogModel dialog) {
        showCurrentDialog(dialog.message);
        return Unit.INSTANCE;
    }

    private Unit showForecastConfirm(DialogModel dialog) {
        showForecastDialog(dialog.message);
        return Unit.INSTANCE;
    }

    private void updateSwitch(MessageOptions message) {
        // The message priority carries the property id, which getPropertyViewId maps to a switch
        // (2 to 4).
        YoSwitch button = findViewById(getPropertyViewId(message.getPriority()));
        // The listener is detached before text and checked state change, so programmatic updates
        // do not reach onSwitchChanged; it is reattached at the end.
        button.setOnCheckedChangeListener(null);
        button.setText(message.getText());
        button.setEnabled(message.getEnabled());
        button.setOnCheckedChangeListener(null);
        // Checked is the inverse of enabled: an enabled message shows the switch unchecked.
        button.setChecked(!message.getEnabled());
        button.setOnCheckedChangeListener((b, cheked) -> onSwitchChanged(message, b, cheked));
    }

    private void updateReportButton(MessageOptions message) {
        Button button = findViewById(R.id.report_weather_button);
        button.setText(message.getText());
        button.setEnabled(message.getEnabled());
        // The button is shown only when the message is cancelable, otherwise gone.
        ViewUtil.setVisibleOrGone(button, message.getCancelable());
        button.setOnClickListener(this::onReportClicked);
    }

    private void onForecastYes(DialogInterface dialog, int which) {
        viewModel.checkSourceMismatch();
    }

    private void onForecastNo(DialogInterface dialog, int which) {
        viewModel.refreshDetailItems();
    }

    private void onForecastCancel(DialogInterface dialog) {
        viewModel.refreshDetailItems();
    }

    private void onCurrentNo(DialogInterface dialog, int which) {
        viewModel.refreshDetailItems();
    }

    private void onCurrentCancel(DialogInterface dialog) {
        viewModel.refreshDetailItems();
    }

    private void onCurrentYes(DialogInterface dialog, int which) {
        viewModel.resetToDefaults();
    }

    private void onSwitchChanged(MessageOptions message, CompoundButton button, boolean checked) {
        // isPressed filters out programmatic changes, so only a user touch raises the property
        // warning.
        if (!button.isPressed()) return;

        viewModel.showPropertyWarning(checked, message);
    }

    private void updateProperty(LocationRecord property) {
        Log.d("WeatherSettingsActivity", "updateProperty: %d", property.id);
        PropertyView view = findViewById(getPropertyViewId(property.id));
        view.setTitle(property.title);
        view.setSummary(property.summary);
        view.getSummary().setMaxLines(3);
        // An empty summary falls back to formatter text, which getPropertySummary supports only
        // for ids 0 and 5; any other id with an empty summary throws.
        if (TextUtils.isEmpty(property.summary)) {
            view.setSummary(getPropertySummary(property.id));
        }
        ViewUtil.setVisibleOrGone(view, property.visible);

        view.setOnClickListener(v -> onPropertyClicked(property, v));
    }

    private CharSequence getPropertySummary(int id) {
        switch (id) {
            case 0:
                return new WeatherTextFormatter(viewModel.requireLocation()).buildSummary();
            case 5:
                return new WeatherTextFormatter(viewModel.requireLocation()).buildFullTitle();
        }

        throw new IllegalArgumentException("Unexpected id");
    }

    private void onPropertyClicked(LocationRecord property, View view) {
        viewModel.onPropertyClick(property.id);
    }

    private void onReportClicked(View view) {
        finishWithResult();
    }

    /**
     * Maps model property ids 0 to 5 to layout views; these ids must match what the model sends.
     */
    private int getPropertyViewId(int id) {
        switch (id) {
            case 0:
                return R.id.current_provider_property;
            case 1:
                return R.id.forecast_provider_property;
            case 2:
                return R.id.show_water_temperature;
            case 3:
                return R.id.show_uv_index;
            case 4:
                return R.id.show_rain_chance;
            case 5:
                return R.id.location_provider_property;
            default:
                throw new IllegalArgumentException("Unknown id " + id);
        }
    }

    private void onNavigationRequested(IntentParams params) {
        Intent intent = null;
        // Flag 1 opens current weather settings, 2 the forecast screen, 3 location settings; the
        // flag doubles as request code so handleActivityResult can tell which screen returned.
        if (params.getFlags() == 1) {
            intent = new Intent(this, CurrentWeatherSettingsActivity.class);
        } else if (params.getFlags() == 2) {
            intent = ForecastIntents.create(null);
        } else if (params.getFlags() == 3) {
            intent = new Intent(this, LocationWeatherSettingsActivity.class);
        }

        startActivityForResult(intent, params.getFlags());
    }

    private void finishWithResult() {
        // RESULT_FIRST_USER tells the caller the report action was chosen.
        setResult(RESULT_FIRST_USER);
        finish();
    }

    private void showForecastDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message);
        // Yes asks the model to check for a source mismatch; No or cancel refreshes the detail
        // items to restore what was shown.
        dialog.setPositiveButton(Localization.translate("Yes"), (d, w) -> onForecastYes(d, w));
        dialog.setNegativeButton(Localization.translate("No"), (d, w) -> onForecastNo(d, w));
        dialog.setOnCancelListener(d -> onForecastCancel(d));
        dialog.create().show();
    }

    private void showCurrentDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message);
        // Yes resets to defaults; No or cancel refreshes the detail items. The cancel listener is
        // attached to the built dialog rather than the builder.
        dialog.setPositiveButton(Localization.translate("Yes"), (d, w) -> onCurrentYes(d, w));
        dialog.setNegativeButton(Localization.translate("No"), (d, w) -> onCurrentNo(d, w));
        AlertDialog alertDialog = dialog.create();
        alertDialog.setOnCancelListener(d -> onCurrentCancel(d));
        alertDialog.show();
    }
}
