/*
 * Rewrites stored landscape references from a /YoWindow/ directory to /YoWindowWeather/ in three
 * places: every location entry whose landscape is local, the wallpaper preference, and the home
 * location. Each reference is written back only when the rewrite actually changes it. Location
 * changes are flushed once at the end, before finish(). On finishing, doFinish records the flag
 * that MigrationRunner checks before queuing this task again.
 */
package app.migration;

import app.core.HostController;
import app.device2.Assertions;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import app.location.HomeLocationProvider;
import app.settings2.GeneralOptions;

import app.config2.Log2;

import rs.lib.task2.Task2;
import rs.lib.task2.TaskEvent;

import prefs.WallpaperPrefs;
import yo.lib.model.repository.Options;

import java.util.Map;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;

public class UnlimitedLandscapeReferencesRenameTask extends Task2 {

    private String rewriteWindowPath(String landscapeId) {
        // Replaces every occurrence, e.g. "/sdcard/YoWindow/a.ylw" becomes
        // "/sdcard/YoWindowWeather/a.ylw"; ids without the segment come back unchanged.
        return landscapeId.replace("/YoWindow/", "/YoWindowWeather/");
    }

    @Override
    protected void doFinish(TaskEvent e) {
        GeneralOptions.setBoolean("unlimited_landscape_references_migrated", true);
    }

    @Override
    protected void doStart() {
        Log2.log("UnlimitedLandscapeReferencesRenameTask.doStart()");

        LocationManager2 locationManager;
        for (Map.Entry<String, LocationInfo> entry : LocationInfoCollection.getInfoMap().entrySet()) {
            LocationInfo info = entry.getValue();
            String landscapePath = info.getLandscape();
            // Null and non-local landscape ids are left alone.
            if (landscapePath != null && LandscapeInfo.isLocal(landscapePath)) {
                String newPath = rewriteWindowPath(landscapePath);
                if (!Assertions.areEqual(landscapePath, newPath)) {
                    Log2.log("Migration, location, id=" + info.getId() + ", " + landscapePath + " replaced with " + newPath);
                    info.setLandscapeId(newPath);
                    info.apply();
                }
            }
        }

        String wallpaperPath = WallpaperPrefs.getLandscapeId();
        if (wallpaperPath != null) {
            String newWallpaperPath = rewriteWindowPath(wallpaperPath);
            if (!Assertions.areEqual(wallpaperPath, newWallpaperPath)) {
                Log2.log("Migration, wallpaper, " + wallpaperPath + " replaced with " + newWallpaperPath);
                WallpaperPrefs.setLandscapeId(newWallpaperPath);
                // Commits the options write once the wallpaper id has changed.
                Options.getWrite().apply();
            }
        }

        locationManager = HostController.getInstance().getModel().getLocationManager();

        HomeLocationProvider geoLocationInfo = locationManager.getHomeProvider();
        // The home location may be null here, in which case only locations and the wallpaper are
        // migrated.
        if (geoLocationInfo != null) {
            String id = geoLocationInfo.getLandscapeId();
            if (id != null) {
                String newId = rewriteWindowPath(id);
                if (!Assertions.areEqual(id, newId)) {
                    Log2.log("Migration, geoLocationInfo, " + id + " replaced with " + newId);
                    geoLocationInfo.setLandscapeId(newId);
                    geoLocationInfo.save();
                }
            }
        }

        // Flushes the location edits applied above and any pending home location update in one
        // pass, after all rewrites are done.
        LocationInfoCollection.flushDeltas();
        locationManager.flushPendingUpdate();

        finish();
    }
}
