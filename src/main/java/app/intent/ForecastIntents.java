package app.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.config.StoreLinks;
import app.config2.AppContextHolder;

/**
 * Intents that open the app's screens: landscape organizer and picker, the weather provider
 * settings of a location, and the store page of the full version. Screens are named by class
 * name, so this class does not depend on them.
 */
public class ForecastIntents {
    public static final String EXTRA_LOCATION_ID = "extra_location_id";
    public static final String EXTRA_SELECTED_LANDSCAPE_ID = "selectedLandscapeId";
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_PURCHASE_DIRECTLY = "purchaseDirectly";

    private static final String LANDSCAPE_ORGANIZER = "yo.host.ui.landscape.LandscapeOrganizerActivity";
    private static final String CURRENT_WEATHER_SETTINGS = "yo.weather.ui.mp.CurrentWeatherSettingsActivity";
    private static final String FORECAST_WEATHER_SETTINGS = "yo.weather.ui.mp.ForecastWeatherSettingsActivity";

    private static Intent createScreenIntent(String className) {
        Context context = AppContextHolder.getContext();
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), className);
        return intent;
    }

    /**
     * The landscape organizer for the location; it returns the chosen landscape id.
     */
    public static Intent createLandscapeOrganizerIntent(String locationId) {
        Intent intent = createScreenIntent(LANDSCAPE_ORGANIZER);
        intent.putExtra(EXTRA_LOCATION_ID, locationId);
        return intent;
    }

    /**
     * The landscape organizer in picker mode for the location.
     */
    public static Intent createLandscapePickerIntent(String locationId) {
        Intent intent = createLandscapeOrganizerIntent(locationId);
        intent.putExtra("is_picker_mode", true);
        return intent;
    }

    /**
     * The current weather provider and station of the location (all locations for null).
     */
    public static Intent currentWeather(String locationId) {
        Intent intent = createScreenIntent(CURRENT_WEATHER_SETTINGS);
        if (locationId != null) {
            intent.putExtra(EXTRA_LOCATION_ID, locationId);
        }
        return intent;
    }

    /**
     * The forecast provider of the location (all locations for null).
     */
    public static Intent forecastWeather(String locationId) {
        Intent intent = createScreenIntent(FORECAST_WEATHER_SETTINGS);
        if (locationId != null) {
            intent.putExtra(EXTRA_LOCATION_ID, locationId);
        }
        return intent;
    }

    public static Intent forLocation(String locationId) {
        return forecastWeather(locationId);
    }

    public static Intent create(String locationId) {
        return forecastWeather(locationId);
    }

    /**
     * The store page of the full version; source names the place of the offer.
     */
    public static Intent createIntent(Context context, int source, boolean newTask, boolean purchaseDirectly) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StoreLinks.getFallbackStoreUrl()));
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_PURCHASE_DIRECTLY, purchaseDirectly);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
