/*
 * Deletes stored files at most once per purge interval. onPurgeTime checks and advances a saved
 * next-purge time, then hands one composite task to the shared FilePurgeManager. That task can
 * purge app data, depending on the "purge_appdata" setting. It can also remove landscape folders
 * whose names are absent from a set of short ids of remote landscapes still referenced by
 * locations, the landscape identity, the home geo location and the random landscape scheduler. The
 * folder list is fixed when the task is built, and deletion runs later on a ThreadTask.
 */
package app.core;

import app.config2.ErrorReporter;
import app.datetime.TimeUtils;
import app.landscape.LandscapeIdentity;
import app.location.Location2;
import app.location.LocationIds2;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.HomeLocationProvider;
import app.settings2.GeneralOptions;

import app.io.StreamUtils;

import app.config2.Log2;

import landscape.url.LandscapeUrls;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import rs.lib.file.FilePurgeManager;
import rs.lib.task2.CompositeTask;
import rs.lib.task2.Task2;
import rs.lib.task.ThreadTask;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.appdata.PurgeAppdataFilesTask;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

public class PurgeScheduler {
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	private static long purgeIntervalMs = 1000 * 60 * 60 * 24;

	/**
	 * The app-data purge, when enabled, is added before the landscape purge; the composite holds
	 * nothing if the setting is off and no landscape task is built.
	 */
	private Task2 createPurgeTask() {
		CompositeTask tasks = new CompositeTask();
		if (HostController.getInstance().getSettingsStore().getBoolean("purge_appdata")) {
			tasks.add(new PurgeAppdataFilesTask());
		}
		Task2 photoTask = createUnusedLandscapesTask(LocationInfoCollection.getAllIds());
		if (photoTask != null) {
			tasks.add(photoTask);
		}
		return tasks;
	}

	/**
	 * Returns null when the landscapes base folder does not exist or cannot be listed; otherwise
	 * returns a task that deletes the folders selected here, at build time.
	 */
	private Task2 createUnusedLandscapesTask(Set<String> allLocationIds) {
		final File landscapesDir = new File(LandscapeUrls.getLandscapeBasePath());
		if (!landscapesDir.exists()) {
			return null;
		}

		// Build used set in short form
		Set<String> usedLandscapeSet = new HashSet<>();

		for (String locationId : allLocationIds) {
			LocationInfo info = LocationInfoCollection.getByIdOrThrow(locationId);
			Location2 location = info.getServerInfo();
			// A location with a city must have that city's info loaded; if it doesn't, the problem
			// is reported and the location is skipped, so its landscape id is not added to the
			// used set.
			if (location.hasCity()) {
				String cityId = LocationIds2.toGlobalId(location.getCityId());
				LocationInfo cityInfo = LocationInfoCollection.findById(cityId);
				if (cityInfo == null) {
					ErrorReporter.setCustomKey("locationId", locationId);
					ErrorReporter.setCustomKey("cityId", cityId);
					ErrorReporter.logException(new IllegalStateException("cityInfo missing"));
					continue;
				}
			}
			String lid = info.getResolvedLandscapeId();
			// Only remote ids are collected, in short form, because folder names are compared
			// against short ids.
			if (lid != null && LandscapeInfo.isRemote(lid)) {
				lid = PhotoLandscape.parseShortId(lid);
				usedLandscapeSet.add(lid);
			}
		}
		// A fixed landscape id is always kept whenever it counts as remote.
		if (LandscapeInfo.isRemote("com.yowindow.village")) {
			usedLandscapeSet.add(PhotoLandscape.parseShortId("com.yowindow.village"));
		}
		String blockingLandscapeId = LandscapeIdentity.getLandscapeId();
		if (blockingLandscapeId != null && LandscapeInfo.isRemote(blockingLandscapeId)) {
			usedLandscapeSet.add(PhotoLandscape.parseShortId(blockingLandscapeId));
		}

		HomeLocationProvider g = HostController.getInstance().getModel().getLocationManager().getGeoLocation();
		if (g != null) {
			String videoId = g.getLandscapeId();
			if (videoId != null && LandscapeInfo.isRemote(videoId)) {
				usedLandscapeSet.add(PhotoLandscape.parseShortId(videoId));
			}
		}

		// add the random landscape scheduler's title and subtitle landscapes
		RandomLandscapeScheduler randomLandscapeScheduler = HostController.getInstance().getResourceHolder().getRandomLandscapeScheduler();
		String autoTitle = randomLandscapeScheduler.getTitle();
		if (LandscapeInfo.isRemote(autoTitle)) {
			usedLandscapeSet.add(PhotoLandscape.parseShortId(autoTitle));
		}

		String autoSubtitle = randomLandscapeScheduler.getSubtitle();
		if (autoSubtitle != null && LandscapeInfo.isRemote(autoSubtitle)) {
			usedLandscapeSet.add(PhotoLandscape.parseShortId(autoSubtitle));
		}

		final File[] unusedDirs = landscapesDir.listFiles((d, name) ->
				isUnusedLandscapeDir(usedLandscapeSet, d, name)
		);

		// File.listFiles returns null when the path is not a directory or an I/O error occurs.
		if (unusedDirs == null) {
			return null;
		}

		if (unusedDirs.length > 0) {
			Log2.log("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + unusedDirs.length);
		}

		// Runs later on its own thread and deletes the folders in listing order, logging each
		// path.
		return new ThreadTask() {
			@Override
			protected void doRun() {
				for (File dir : unusedDirs) {
					Log2.log("createPurgeUnusedServerPhotoLandscapesTask: removing " + dir.getAbsolutePath());
					StreamUtils.delete(dir);
				}
			}
		};
	}

	/**
	 * Selects a child of the landscapes folder only if it is a directory whose name is not a used
	 * short id; plain files are never selected.
	 */
	private static boolean isUnusedLandscapeDir(Set<String> usedLandscapeSet, File dir, String name) {
		File file = new File(dir, name);
		if (!file.isDirectory()) {
			return false;
		}

		if (usedLandscapeSet.contains(name)) {
			return false;
		}
		// looks up the landscape info; the result is not used
		LandscapeInfoCollection.get(LandscapeUrls.buildShortUrl(name));

		return true;
	}

	public void onPurgeTime() {
		Log2.log("onPurgeTime()");
		long nextPurgeTime = GeneralOptions.getNextFilesPurgeGmt();
		long t = TimeUtils.now();
		// Waits while a next time is set and not yet passed, equality included: with next time T,
		// a call at T returns, while a call at T+1 stores T+1+86,400,000 and schedules.
		if (!TimeUtils.isUnset(nextPurgeTime) && t <= nextPurgeTime)
			return;

		// The next time is stored before the task is built, so the following purge waits a full
		// interval even if building or running this one fails.
		GeneralOptions.setNextFilesPurgeGmt(t + purgeIntervalMs);
		Task2 task = createPurgeTask();
		FilePurgeManager.INSTANCE.schedulePurge(task);
	}
}
