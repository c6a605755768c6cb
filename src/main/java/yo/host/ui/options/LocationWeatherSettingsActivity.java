/*
 * Shows the weather provider choices for the current location as two rows, one for current weather
 * and one for the forecast. doCreate builds the controller and reloads the location, sets the
 * title from its name, and binds both rows. Each bind sets a localized title and a summary from
 * the controller, then attaches a click that starts a sub-screen with request code 1 or 2. When
 * that sub-screen returns, onActivityResult rebinds the rows to refresh their summaries.
 */
package yo.host.ui.options;

import settings.SettingsBaseActivity;

import app.stations.WeatherSettingsController;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.config2.DebugFlags;
import app.config2.ErrorReporter;
import app.core.HostController;
import app.i18n.Localization;
import app.weather.list.WeatherTextFormatter;

import app.intent.ForecastIntents;

import yo.app.R;
import yo.lib.android.view.PropertyView;
import yo.weather.ui.mp.CurrentWeatherSettingsActivity;

public class LocationWeatherSettingsActivity extends SettingsBaseActivity {
    /**
     * Created in doCreate; every bind method reads the location and provider through it, so binds
     * must not run before doCreate.
     */
    private WeatherSettingsController locationController;

    public LocationWeatherSettingsActivity() {
        super(HostController.getInstance().host);
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    private void launchCurrentWeatherSettings(Intent intent, View v) {
        // Request code 1 is matched in onActivityResult to refresh both rows; 2, below, refreshes
        // only the forecast row.
        startActivityForResult(intent, 1);
    }

    private void launchForecastSettings(Intent intent, View v) {
        startActivityForResult(intent, 2);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_weather_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        locationController = new WeatherSettingsController();
        // Loads the location before getCurrentLocation is read for the title and the bindings.
        locationController.reloadLocation();

        setTitle(locationController.getCurrentLocation().getName());

        bindCurrentWeather();
        bindForecast();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns without touching any view when isReady() is false.
        if (!isReady()) {
            return;
        }
        // Code 1 rebinds both rows and code 2 only the forecast row; any other code goes to the
        // superclass.
        if (requestCode == 1) {
            bindCurrentWeather();
            bindForecast();
        } else if (requestCode == 2) {
            bindForecast();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void bindCurrentWeather() {
        PropertyView currentWeatherPropertyView = (PropertyView) findViewById(R.id.current_provider_property);
        currentWeatherPropertyView.setTitle(Localization.translate("Current weather"));
        currentWeatherPropertyView.setSummary(new WeatherTextFormatter(locationController.getCurrentLocation()).buildTitle());

        String locationId = locationController.getCurrentLocation().getId();

        // With a missing id, strict mode throws; otherwise the error is reported and the row keeps
        // its title and summary but gets no click listener.
        if (locationId == null) {
            if (DebugFlags.strictChecks) {
                throw new IllegalStateException("Location id null");
            } else {
                ErrorReporter.report(new IllegalStateException("Location id null"));
                return;
            }
        }

        Intent currentWeatherIntent = new Intent(this, CurrentWeatherSettingsActivity.class);
        currentWeatherIntent.putExtra("extra_location_id", locationId);
        currentWeatherPropertyView.setOnClickListener((v) -> launchCurrentWeatherSettings(currentWeatherIntent, v));
    }

    private void bindForecast() {
        PropertyView forecastPropertyView = (PropertyView) findViewById(R.id.forecast_provider_property);
        forecastPropertyView.setTitle(Localization.translate("Weather forecast"));
        forecastPropertyView.setSummary(locationController.getForecastProvider());
        // The intent is built from the location id without a null check, unlike in
        // bindCurrentWeather.
        Intent intent = ForecastIntents.forLocation(locationController.getCurrentLocation().getId());
        forecastPropertyView.setOnClickListener((v) -> launchForecastSettings(intent, v));
    }
}
