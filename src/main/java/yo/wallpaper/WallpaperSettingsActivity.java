/*
 * Hosts the wallpaper preference screen and applies landscape picks made in the landscape
 * organizer. Once the host model loads, the fragment fills switches and the sound volume from
 * WallpaperPrefs and WeatherPrefs, and it writes them back on pause only after a load has
 * completed. The landscape item starts the organizer with request code 1. Its result flows through
 * onActivityResult to applyLandscape, which saves the id at once or first opens a content: URI
 * behind a modal progress dialog. saveLandscape writes the choice into the selected location, or
 * into the geo location when the organizer asks for that.
 */
package yo.wallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import base.ScreenHelper;
import settings.SettingsBaseActivity;
import core.AppContext;
import app.config2.Log2;
import app.config.AppRegistry;
import app.config.StoreLinks;
import app.core.HostController;
import app.file.FileUtils;
import app.location.HomeLocationProvider;
import app.i18n.Localization;
import landscape.OpenLandscapeTask;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationManager;
import app.intent.ForecastIntents;
import prefs.WallpaperPrefs;
import prefs.WeatherPrefs;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.task2.Task2;
import settings.BasePreferenceFragment;
import yo.app.R;
import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.SoundPreference;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.model.repository.Options;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

public class WallpaperSettingsActivity extends SettingsBaseActivity<WallpaperSettingsActivity.SettingsFragment> {
	/**
	 * Set from each organizer result before applyLandscape runs; saveLandscape reads it, possibly
	 * later when a download finishes, to pick which location receives the landscape.
	 */
	private boolean selectToGeoLocation;
	private ProgressDialog progressDialog;
	/**
	 * The content-URI open that is running or last ran; downloadListener reads its result, and the
	 * field is not cleared afterwards.
	 */
	private OpenLandscapeTask downloadTask;

	public WallpaperSettingsActivity() {
		super(HostController.getInstance().weatherCallback, android.R.id.content);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setTitle(Localization.translate("Wallpaper"));
	}

	@Override
	protected SettingsFragment createFragment(Bundle savedInstanceState) {
		return new SettingsFragment();
	}

	/**
	 * Does nothing when no dialog is shown; clearing the field lets a later showProgress create a
	 * new dialog.
	 */
	private void hideProgress() {
		if (this.progressDialog == null) return;
		this.progressDialog.cancel();
		this.progressDialog = null;
	}

	@Override
	protected void onDestroy() {
		// The dialog goes with the window. A running download keeps its listener, which still
		// saves the picked landscape and finds no dialog left to hide.
		hideProgress();
		super.onDestroy();
	}

	/**
	 * Attached to OpenLandscapeTask's finish signal. It detaches itself before doing anything
	 * else, so each task's finish leads to at most one save.
	 */
	final EventListener downloadListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (downloadTask == null) return;
			downloadTask.onFinishSignal.remove((EventListener)this);
			final Uri resultUri = downloadTask.getResultUri();
			if (resultUri != null) {
				// Posted to the app handler so the dialog is dismissed and the landscape saved on
				// the thread that owns them. A null result only dismisses the dialog.
				AppContext.getInstance().getHandler().post(() -> openUri(resultUri));
			} else {
				AppContext.getInstance().getHandler().post(() -> hideProgress());
			}
		}

		private  void openUri(Uri resultUri) {
			hideProgress();
			saveLandscape(resultUri.toString());
		}
	};

    private void applyLandscape(String idOrUrl) {
        String id = HostController.getInstance().getResourceHolder().resolveUrl(idOrUrl);
        Uri uri = null;
        if (FileUtils.isAbsoluteUrl(id) && id.startsWith("content:")) {
            uri = Uri.parse(id);
        }
        if (uri != null) {
            downloadTask = new OpenLandscapeTask(uri);
            downloadTask.onFinishSignal.add(downloadListener);
            showProgress();
            downloadTask.start();
        } else {
            // Saves idOrUrl as passed in, not the resolved id.
            saveLandscape(idOrUrl);
			// Re-reads prefs into the screen so the landscape summary shows the new choice.
			getFragment().loadSettings();
        }
    }

	private void saveLandscape(String idOrUri) {
		// The wallpaper's own landscape id is cleared and committed before the choice is written
		// into location data.
		WallpaperPrefs.setLandscapeId(null);
		Options.getWrite().apply();
		LocationManager locationManager = HostController.getInstance().getModel().getLocationManager();
        // The selected id is resolved first, in case it is an alias; getByIdOrThrow throws when no
        // location info exists for the result.
        LocationInfo locationInfo = LocationInfoCollection.getByIdOrThrow(locationManager.resolveId(locationManager.getSelectedId()));
		// With the geo flag set, the selected location is set to "#global" and the picked
		// landscape goes to the geo location instead.
		if (this.selectToGeoLocation) {
			HomeLocationProvider location = locationManager.getGeoLocation();
            locationInfo.setLandscapeId("#global");
			location.setLandscapeId(idOrUri);
		} else {
            locationInfo.setLandscapeId(idOrUri);
		}
		// The location info is committed first, then the manager is invalidated and applied.
		locationInfo.apply();
		locationManager.invalidate();
		locationManager.apply();
	}

	/**
	 * Creates at most one dialog. It cannot be cancelled by the user, so it stays until
	 * hideProgress runs from the download listener or from onDestroy.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(Localization.translate("Please wait..."));
            progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
	}

	/**
	 * Preference screen inflated from R.xml.wallpaper_settings. settingsLoaded is set only at the
	 * end of a complete loadSettings, and onPause checks it before saveSettings writes the widget
	 * states back.
	 */
	public static class SettingsFragment extends BasePreferenceFragment {
        /**
         * The manifest load that is running, if any. While it is non-null, loadSettings starts no
         * second load, and onDestroyView cancels it.
         */
        private Task2 loadTask;
		/**
		 * Read from the launching intent's "inApp" extra. It decides whether set_as_wallpaper
		 * stays and whether vote and about are removed.
		 */
		private boolean inApp = false;
        private boolean settingsLoaded;

        @Override
        protected void onHostReady(final Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.wallpaper_settings);
            inApp = getActivity().getIntent().getBooleanExtra("inApp", false);
            // Titles are filled in by this callback once the host model has loaded.
            HostController.getInstance().loadModelWith(()-> refreshTitles());
        }

        @Override
        public void onDestroyView() {
            if (loadTask != null) loadTask.cancel();
            super.onDestroyView();
        }

        private EventListener loadTaskListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // A local reference is kept because the field is cleared before success is
                // checked. A failed load returns here and leaves the summary as it was.
                Task2 task = loadTask;
                loadTask.onFinishSignal.remove(loadTaskListener);
                loadTask = null;
                if (!task.isSuccess()) return;
                // Rerunning loadSettings shows the landscape name if the manifest is now known.
                // Otherwise a new load can start, because loadTask is null again.
                loadSettings();
            }
        };

        /**
         * Sets the translated titles and removes items that do not fit the launch context.
         * set_as_wallpaper is removed outside inApp, vote is removed when inApp or
         * AppRegistry.loaded is set, about is removed when inApp, and full_screen is removed when
         * ScreenHelper reports -1.
         */
        private void applyTitles() {
            PreferenceScreen root = (PreferenceScreen)findPreference("root");

            String key = "set_as_wallpaper";
            Preference preference = findPreference(key);
            preference.setTitle(Localization.translate("Set As Wallpaper"));
			if (!inApp) {
				root.removePreference(preference);
			}

			preference = findPreference("vote");
            preference.setTitle(Localization.translate("Vote!"));
            preference.setSummary(Localization.translate("Vote for YoWindow, thank you") + " :)");
            preference.setOnPreferenceClickListener(this);
			if (inApp || AppRegistry.loaded) {
				root.removePreference(preference);
			}

			preference = findPreference("about");
			preference.setTitle(Localization.translate("About"));
            preference.setOnPreferenceClickListener(this);
			if (inApp) {
				root.removePreference(preference);
			}

			preference = findPreference("landscape");
			preference.setTitle(Localization.translate("Landscape"));
            preference.setOnPreferenceClickListener(this);

			preference = findPreference("enable_animations");
            preference.setTitle(Localization.translate("Enable animations"));
            preference.setSummary(Localization.translate("No animation - almost no battery power consumed."));
            preference.setOnPreferenceClickListener(this);

			preference = findPreference("parallax_effect");
			preference.setTitle(Localization.translate("Parallax effect"));
            preference.setSummary(Localization.translate("An illusion of 3D space when you tilt the device"));

			preference = findPreference("darkGlass");
			preference.setTitle(Localization.translate("Dark glass"));
            preference.setSummary(Localization.translate("App icons are easy to see"));

			preference = findPreference("darkStatusBarBackground");
			preference.setTitle(Localization.translate("Dark background under Status Bar"));

			preference = findPreference("centered");
			preference.setTitle(Localization.translate("Centered"));

			preference = findPreference("full_screen");
			preference.setTitle(Localization.translate("Full Screen"));
			if (ScreenHelper.getInstance().getFullScreenMode() == -1) {
				root.removePreference(preference);
			}

			preference = findPreference("sound");
			if (preference != null) {
				preference.setTitle(Localization.translate("Sound"));
			}

			preference = findPreference("show_weather");
			preference.setTitle(Localization.translate("Show weather"));
		}

        private void refreshTitles() {
            applyTitles();
        }

        private void refreshSettings() {
            reloadSettings();
		}

        private void reloadSettings() {
            loadSettings();
        }

        /**
         * Copies stored values into the switches and the sound volume, and sets the landscape
         * summary. It stops early, leaving the later switches untouched and settingsLoaded
         * unchanged, when no location info exists for the #home alias or when a manifest load is
         * already running.
         */
        private void loadSettings() {
            SwitchPreferenceCompat preference;
			String key = "enable_animations";
            boolean value = WallpaperPrefs.isAnimationsEnabled();
            preference = (SwitchPreferenceCompat) findPreference(key);
            preference.setChecked(value);

			Preference landscape = findPreference("landscape");
			LocationManager locationManager = HostController.getInstance().getModel().getLocationManager();
			LocationInfo info = LocationInfoCollection.findById(locationManager.resolveAlias("#home"));

			if (info == null) {
				return;
			}

            // The #home landscape id is also used as a manifest URL when it starts with http.
            String landscapeManifestUrl = HostController.getInstance().getResourceHolder().findLandscapeId("#home");
            LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(landscapeManifestUrl);
            LandscapeLoader landscapeLoader = new LandscapeLoader(landscapeManifestUrl, false);

            // The summary stays empty while the manifest is unknown. For example, an http id with
            // no manifest starts LandscapeManifestLoadTask, shows an empty summary, and gets its
            // name when loadTaskListener reruns this method.
            String title = "";
            if (landscapeInfo != null && landscapeInfo.hasManifest) {
				title = Localization.translate(landscapeInfo.getManifest().getName());
            } else if (landscapeManifestUrl != null && (landscapeManifestUrl.startsWith("http") || landscapeManifestUrl.startsWith("https"))) {
                // Returning here also skips the remaining switches, so this call does not set
                // settingsLoaded.
                if (loadTask != null) {
                    return;
                }
                Task2 task = new LandscapeManifestLoadTask(landscapeManifestUrl);
                task.onFinishSignal.add(loadTaskListener);
                loadTask = task;
                task.start();
            }
			landscape.setSummary(title);

			key = "parallax_effect";
			value = WallpaperPrefs.isParallaxEnabled();
            preference = (SwitchPreferenceCompat) findPreference(key);
            preference.setChecked(value);

			key = "darkGlass";
			value = WallpaperPrefs.isDarkGlass();
            preference = (SwitchPreferenceCompat) findPreference(key);
            preference.setChecked(value);

			key = "darkStatusBarBackground";
			value = WallpaperPrefs.isDarkStatusBarBackground();
            preference = (SwitchPreferenceCompat) findPreference(key);
            preference.setChecked(value);

			key = "centered";
			value = WallpaperPrefs.isCentered();
            preference = (SwitchPreferenceCompat) findPreference(key);
            preference.setChecked(value);

			key = "full_screen";
            // full_screen may already be removed by applyTitles, hence the null check. The pref is
            // stored inverted as "disabled", so a checked switch means not disabled.
            preference = (SwitchPreferenceCompat)findPreference(key);
            if (preference != null) {
				preference.setChecked(!WallpaperPrefs.isFullScreenDisabled());
			}

			SoundPreference sound = (SoundPreference) findPreference("sound");
			// The stored volume is a fraction and the preference works in percent, for example
			// 0.35 becomes 35; the int cast truncates.
			sound.setSavedVolume((int) (WallpaperPrefs.getSoundVolume() * 100));

			key = "show_weather";
            preference = (SwitchPreferenceCompat)findPreference(key);
            preference.setChecked(WeatherPrefs.isShowWeather());
            settingsLoaded = true;
        }

		private void saveSettings() {
            SwitchPreferenceCompat preference;

			preference = (SwitchPreferenceCompat) findPreference("enable_animations");
            boolean value = preference.isChecked();
            WallpaperPrefs.setAnimationsEnabled(value);

			preference = (SwitchPreferenceCompat)findPreference("parallax_effect");
            WallpaperPrefs.setParallaxEnabled(preference.isChecked());

			preference = (SwitchPreferenceCompat)findPreference("darkGlass");
            WallpaperPrefs.setDarkGlass(preference.isChecked());

			preference = (SwitchPreferenceCompat)findPreference("darkStatusBarBackground");
            WallpaperPrefs.setDarkStatusBarBackground(preference.isChecked());

			preference = (SwitchPreferenceCompat)findPreference("centered");
            WallpaperPrefs.setCentered(preference.isChecked());

			// Same null check and inversion as in loadSettings, since the item may have been
			// removed.
			preference = (SwitchPreferenceCompat)findPreference("full_screen");
            if (preference != null) WallpaperPrefs.setFullScreenDisabled(!preference.isChecked());

			preference = (SwitchPreferenceCompat)findPreference("show_weather");
			WeatherPrefs.setShowWeather(preference.isChecked());

			SoundPreference sound = (SoundPreference) findPreference("sound");
            // Converts percent back to a fraction, for example 35 becomes 0.35. It then stops any
            // preview that is still playing as the screen is left.
            WallpaperPrefs.setSoundVolume((float) sound.getVolume() / 100);
            sound.stopPreview();

            // One commit covers all the pref writes above.
            Options.getWrite().apply();
        }

		/**
		 * Started on the activity rather than the fragment, so the result reaches the activity's
		 * onActivityResult with request code 1. setPackage limits the intent to this app's own
		 * package.
		 */
		private void openLandscapeOrganizer() {
			Intent intent = ForecastIntents.createLandscapeOrganizerIntent(HostController.getInstance().getModel().getLocationManager().resolveAlias("#home"));
			intent.setPackage(getActivity().getPackageName());
			intent.putExtra("openEnabled", true);
			getActivity().startActivityForResult(intent, 1);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("vote".equalsIgnoreCase(key)) {
				// The store URL is tried first, then a fixed web URL. The first exception is
				// logged only when both have no handler.
				String url = StoreLinks.getDefaultStoreUrl();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Fall back to the store web page
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e2) {
						Log2.error(e);
					}
				}
			} else if ("about".equalsIgnoreCase(key)) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				// CLEAR_TOP brings an existing About screen to the front instead of stacking
				// another one.
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if ("landscape".equalsIgnoreCase(key)) {
				openLandscapeOrganizer();
			}

            if ("set_as_wallpaper".equalsIgnoreCase(key)) {
				getActivity().setResult(7);
				getActivity().finish();
				return true;
			}

            return false;
		}

        private static class LandscapeLoader {
            public LandscapeLoader(String manifestUrl, boolean b) {
            }
        }

        @Override
		public void onPause() {
			// Writing back only after a completed load keeps the widgets' initial states from
			// replacing stored prefs.
			if (settingsLoaded) saveSettings();
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
			Preference preference = findPreference("set_as_wallpaper");
			if (preference == null) return;
			// The click listener for set_as_wallpaper is attached on each resume. The lookup
			// returns null once applyTitles has removed the item.
			preference.setOnPreferenceClickListener(this);
		}

		@Override
		public void onStart() {
			Log2.log("WallpaperSettingsActivity.onStart()");
			super.onStart();
			// Reloads values from prefs on each start, after the host model is ready.
			HostController.getInstance().loadModelWith(()-> refreshSettings());
		}
	}


	/**
	 * A missing intent is logged and ignored, and any result other than RESULT_OK is dropped. The
	 * geo flag is stored before applyLandscape because saveLandscape reads it.
	 */
	public void onLandscapeOrganizerFinish(int resultCode, Intent data) {
		if (data == null) {
			Log2.warning("onLandscapeOrganizerFinish(), intent is null, skipped");
			return;
		}

		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		selectToGeoLocation = data.getBooleanExtra("extra_select_to_geo_location", false);
		String selectedLandscapeId = data.getStringExtra("selectedLandscapeId");
		applyLandscape(selectedLandscapeId);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive before the base activity reports ready are dropped.
		if (!isReady()) {
			return;
		}

		switch (requestCode) {
			case 1:
				onLandscapeOrganizerFinish(resultCode, data);
				break;
		}
	}
}
