/*
 * Moves weather provider ids stored on the home location under the keys "current" and "forecast"
 * into WeatherManager, one key at a time. After copying a value it clears that key on the home
 * location, so a later run finds null and changes nothing. The task completes synchronously inside
 * doStart.
 */
package app.migration;

import app.core.HostController;
import app.location.HomeLocationProvider;

import rs.lib.task2.Task2;

import weather.WeatherManager;

public class CacheKeysMigrationTask extends Task2 {
    @Override
    protected void doStart() {
        final String WEATHER_CACHE_KEY = "current";
        final String FORECAST_CACHE_KEY = "forecast";

        HomeLocationProvider geoLocationInfo = HostController.getInstance().getModel().getLocationManager().getHomeProvider();
        String providerId;

        if ((providerId = geoLocationInfo.getString(WEATHER_CACHE_KEY)) != null) {
            WeatherManager.setProviderId(WEATHER_CACHE_KEY, providerId);
            geoLocationInfo.setString(WEATHER_CACHE_KEY, null);
        }

        if ((providerId = geoLocationInfo.getString(FORECAST_CACHE_KEY)) != null) {
            WeatherManager.setProviderId(FORECAST_CACHE_KEY, providerId);
            geoLocationInfo.setString(FORECAST_CACHE_KEY, null);
        }

        finish();
    }
}
