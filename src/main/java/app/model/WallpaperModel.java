package app.model;

import app.core.HostController;
import app.location.LocationController;
import app.moment.MomentModel;
import app.timeline.WeatherUpdater;
import kotlin.Unit;
import rs.lib.thread.ThreadControllers;

/**
 * The live wallpaper's own location and moment: it follows the home location until the wallpaper
 * selects another one, independently of the app's main screen. Built after the host model has
 * loaded (the location controller needs the location manager), on the thread it lives on (the GL
 * thread); the location is selected on the main thread.
 */
public class WallpaperModel {
    private final String name;
    private LocationController location;
    private MomentModel momentModel;

    public WallpaperModel(String name) {
        this.name = name;
        LocationController location = new LocationController(HostController.getInstance().getModel().getLocationManager(), name);
        this.location = location;
        ThreadControllers.getMainController().execute(() -> {
            // The wallpaper keeps its location's current weather up to date, as the app's screens,
            // the widgets and the notification do for theirs; the cache's updater runs on the main
            // thread.
            WeatherUpdater updater = location.updater.weatherCache.getWeatherUpdater();
            updater.setEnabled(true);
            updater.postRunning(true);
            location.selectLocation("#home");
            return Unit.INSTANCE;
        });
        momentModel = new MomentModel(location, name + " moment model");
    }

    public String getName() {
        return name;
    }

    public LocationController getLocation() {
        return location;
    }

    public LocationController getLocationController() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    /**
     * The inspector shows the moment the landscape shows.
     */
    public MomentModel getInspectorModel() {
        return momentModel;
    }

    /**
     * Disposes the moment model before the location controller it was built on.
     */
    public void dispose() {
        momentModel.dispose();
        location.dispose();
    }
}
