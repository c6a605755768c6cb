/*
 * Shows the top-level settings screen. Its rows either open sub-screens or close the screen with a
 * result code for the caller to handle. The fragment localizes titles once in onHostReady. On
 * every onResume it wires click listeners, shows or hides rows by remote config, store type, trial
 * state and debug setting, and reloads parallax, full screen and volume. Results from the
 * advanced, wallpaper and weather screens may be passed on as this screen's own result. onPause
 * writes the switches and volume back.
 */
package yo.host.ui.options;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.config.AppRegistry;
import app.config.StoreType;
import app.config2.DebugFlags;
import app.core.HostController;
import app.i18n.Localization;
import app.intent.IntentHelper;
import app.main.PressureText;
import app.remoteconfig.RemoteConfigController;
import app.settings2.DebugSettings;
import app.settings2.GeneralOptions;
import app.settings2.SoundOptions;
import app.upsell.StoreLauncher;
import settings.SettingsBaseActivity;
import settings.BasePreferenceFragment;

import app.config2.Log2;

import yo.app.R;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.model.repository.Options;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends SettingsBaseActivity {

    public SettingsActivity() {
        super(HostController.getInstance().hostContext, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        // If translate returns "Options" unchanged, the title becomes "Settings"; any other
        // translation is kept as is.
        String title = Localization.translate("Options");
        if (title.equals("Options")) title = "Settings";
        setTitle(title);

        // Makes the hardware volume keys adjust the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

   @Override
   protected Fragment createFragment(Bundle savedInstanceState) {
      return new SettingsFragment();
   }

    /**
     * Fragment that maps each row key to a sub-screen or to a result code returned to the caller.
     */
    public static class SettingsFragment extends BasePreferenceFragment {
        /**
         * The debug row, looked up on the root once in onResume and reused on later resumes.
         */
        private Preference debugPreference;

        @Override
        protected void onHostReady(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.settings);

            PreferenceScreen root = (PreferenceScreen) findPreference("root");

            Preference p = findPreference("download_new_version");
            p.setTitle(Localization.translate("Download new version!"));
            p.setSummary(Localization.translate("You need to update YoWindow"));

            p = findPreference("get_full_version");
            p.setTitle(Localization.translate("Get Full Version"));
            String s1 = Localization.translate("No ads");
            String s2 = Localization.translate("Remove limitations");
            // The two translated pieces are joined and the whole sentence is translated again as
            // one string, for example "No ads. Remove limitations.".
            p.setSummary(Localization.translate(s1 + ". " + s2 + "."));
            findPreference("units").setTitle(Localization.translate("Units"));

            p = findPreference("notification");
            p.setTitle(Localization.translate("Notifications"));
            p.setSummary(Localization.translate("Temperature in Status Bar"));

            p = findPreference("alarm_clock");
            p.setTitle(Localization.translate("Alarm Clock"));
            p.setSummary(Localization.translate("Wake up with YoWindow"));

            findPreference("sound").setTitle(Localization.translate("Sound"));
            findPreference("view").setTitle(Localization.translate("View"));
            p = findPreference("parallax_effect");
            p.setTitle(Localization.translate("Parallax effect"));
            p.setSummary(Localization.translate("An illusion of 3D space when you tilt the device"));

            p = findPreference("full_screen");
            if (p != null) p.setTitle(Localization.translate("Full Screen"));
            // The "Android " prefix stays untranslated; only "Wallpaper" is localized.
            findPreference("wallpaper").setTitle("Android " + Localization.translate("Wallpaper"));
            findPreference("more").setTitle(Localization.translate("More"));
            findPreference("advanced").setTitle(Localization.translate("Advanced"));
            findPreference("about").setTitle(Localization.translate("About"));
            findPreference("rate").setTitle(Localization.translate("Rate YoWindow"));
            findPreference("widgets").setTitle(Localization.translate("Widgets"));
            p = findPreference("weather");
            p.setTitle(Localization.translate("Weather"));

            p = findPreference("subscription_settings");
            p.setTitle(Localization.translate("Subscription"));
        }

        /**
         * Accepts every change; the values themselves are read in saveSettings.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            return true;
        }

        /**
         * Handles clicks on the rows wired in onResume. "download_new_version", "get_full_version"
         * and "rate" finish with results 9, 1 and 10 for the caller. Advanced, wallpaper and
         * weather start with request codes 1, 3 and 4, which onActivityResult matches. Any other
         * key returns false so the click is not consumed.
         */
        @Override public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("download_new_version".equalsIgnoreCase(key)) {
                Activity activity = getActivity();
                activity.setResult(9);
                getActivity().finish();
            } else if ("get_full_version".equalsIgnoreCase(key)) {
                Activity activity = getActivity();
                activity.setResult(1);
                getActivity().finish();
            } else if ("subscriptions".equalsIgnoreCase(key)) {
                Intent intent = StoreLauncher.createIntent(getActivity(), 0);
                startActivity(intent);
            } else if ("subscription_settings".equalsIgnoreCase(key)) {
                Intent intent = IntentHelper.createIntent(getActivity());
                startActivity(intent);
            } else if ("units".equalsIgnoreCase(key)) {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, UnitsSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("notification".equalsIgnoreCase(key)) {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, NotificationSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("alarm_clock".equalsIgnoreCase(key)) {
                AlarmListActivity.launch(getActivity());
            } else if ("wallpaper".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
                intent.putExtra("inApp", true);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 3);
            } else if ("widgets".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WidgetSettingsActivity.class);
                startActivity(intent);
            } else if ("debug".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("about".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if ("rate".equalsIgnoreCase(key)) {
                Activity a = getActivity();
                a.setResult(10);
                a.finish();
            } else if ("advanced".equalsIgnoreCase(key)) {
                Activity a = getActivity();
                Intent intent = new Intent(a, AdvancedActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
            } else if ("weather".equalsIgnoreCase(key)) {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, WeatherSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 4);
            } else {
                return false;
            }
            return true;
        }

        /**
         * Stores the seek bar progress as a fraction, for example 75 becomes 0.75. It stops any
         * running preview so sound does not continue after leaving. The full screen row may be
         * absent from the XML.
         */
        private void saveSettings() {
            SwitchPreferenceCompat enabledPref = (SwitchPreferenceCompat) findPreference("parallax_effect");
            GeneralOptions.setParallaxEnabled(enabledPref.isChecked());

            enabledPref = (SwitchPreferenceCompat) findPreference("full_screen");
            if (enabledPref != null) GeneralOptions.setImmersiveMode(enabledPref.isChecked());

            SoundPreference volumePref = (SoundPreference) findPreference("sound");
            SoundOptions.setVolume(volumePref.getVolume() / 100f);
            volumePref.stopPreview();

            Options.getWrite().apply();
        }

        @Override
        public void onPause() {
            super.onPause();
            saveSettings();
        }

        /**
         * Fills the rows from stored options. The volume is scaled by 100 and truncated, so 0.755
         * becomes 75. It uses setSavedVolume rather than setVolume, so loading never starts a
         * preview.
         */
        private void loadSettings() {
            SwitchPreferenceCompat enabledPref = (SwitchPreferenceCompat) findPreference("parallax_effect");
            enabledPref.setChecked(GeneralOptions.isParallaxEnabled());

            enabledPref = (SwitchPreferenceCompat) findPreference("full_screen");
            if (enabledPref != null) enabledPref.setChecked(GeneralOptions.isImmersiveMode());

            SoundPreference volumePref = (SoundPreference) findPreference("sound");
            volumePref.setSavedVolume((int) (SoundOptions.getVolume() * 100));
        }

        /**
         * Results arriving before the activity is ready are dropped. Advanced results 5 and 8 and
         * wallpaper result 7 are passed on unchanged and close this screen. A weather result of 1
         * is passed on as 11. Any other pair is ignored.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            if(!((SettingsBaseActivity) getActivity()).isReady()) {
                return;
            }
            switch (requestCode) {
                case 1:
                    if (resultCode == 5 || resultCode == 8) {
                        getActivity().setResult(resultCode);
                        getActivity().finish();
                    }
                    break;

                case 3:
                    if (resultCode == 7) {
                        getActivity().setResult(resultCode);
                        getActivity().finish();
                    }
                    break;

                case 4:
                    if (resultCode == 1) {
                        getActivity().setResult(11);
                        getActivity().finish();
                    }
                    break;
            }
        }

        /**
         * Refreshes visibility and listeners each time the screen returns. It ends with
         * loadSettings so values changed in sub-screens show up.
         */
        @Override public void onResume() {
            super.onResume();
            RemoteConfigController rc = HostController.getInstance().getSettingsStore();
            PreferenceScreen root = (PreferenceScreen) findPreference("root");

            Preference p = findPreference("download_new_version");
            Log2.log("SettingsActivity.onResume(), remoteConfig.isNewReleaseAvailable()=" + rc.isNewReleaseAvailable() + ", release_version_code=" + rc.getReleaseVersionCode());
            // The download row is active only when remote config reports a newer release and the
            // store is not Huawei; otherwise it is hidden.
            if (rc.isNewReleaseAvailable() && AppRegistry.store != StoreType.HUAWEI) {
                p.setOnPreferenceClickListener(this);
            }
            else if (p != null) {
                p.setVisible(false);
            }

            // The full version row is clickable only for free users; otherwise it is hidden.
            p = findPreference("get_full_version");
            AppRegistry registry = AppRegistry.INSTANCE;
            if (registry.getTrialState().isFree()) {
               p.setOnPreferenceClickListener(this);
            }
            else if (p != null) {
                p.setVisible(false);
            }

            boolean debugSkipFullVersion = DebugFlags.skipFullVersion;

            IntentHelper.getDefault();
            boolean isFullVersion = registry.getTrialState().isFullVersion();
            // Even a free state hides the full version row once the trial state reports a full
            // version.
            if (isFullVersion) {
               p.setVisible(false);
            }

            // The subscriptions row is visible only to full-version users.
            p = findPreference("subscriptions");
            p.setOnPreferenceClickListener(this);
            p.setVisible(isFullVersion);

            // The subscription settings row is wired for clicks but always hidden here.
            p = findPreference("subscription_settings");
            p.setOnPreferenceClickListener(this);
            p.setVisible(false);

            findPreference("units").setOnPreferenceClickListener(this);
            // The units summary shows the current pressure description.
            findPreference("units").setSummary(PressureText.getPressureDescription());
            findPreference("notification").setOnPreferenceClickListener(this);
            p = findPreference("alarm_clock");
            if (p != null) p.setOnPreferenceClickListener(this);

            p = findPreference("full_screen");

            PreferenceCategory androidCategory = (PreferenceCategory) root.findPreference("android");

            // The wallpaper row is hidden for the Amazon store; elsewhere it opens the wallpaper
            // settings screen.
            p = findPreference("wallpaper");
            if (p != null) {
                if (AppRegistry.store == StoreType.AMAZON) {
                    p.setVisible(false);
                } else {
                    p.setOnPreferenceClickListener(this);
                }
            }

            findPreference("advanced").setOnPreferenceClickListener(this);

            PreferenceCategory more = (PreferenceCategory) findPreference("more");

            // The debug row is looked up once and kept in the field, then shown only while
            // DebugSettings is on.
            if (debugPreference == null) {
                debugPreference = root.findPreference("debug");
            }
            p = debugPreference;
            p.setOnPreferenceClickListener(this);
            p.setVisible(DebugSettings.isOn());

            p = findPreference("about");
            p.setOnPreferenceClickListener(this);

            p = findPreference("rate");
            p.setOnPreferenceClickListener(this);

            // The widgets row follows the same Amazon rule as the wallpaper row.
            p = findPreference("widgets");
            if (p != null) {
                if (AppRegistry.store == StoreType.AMAZON) {
                    p.setVisible(false);
                } else {
                    p.setOnPreferenceClickListener(this);
                }
            }

            p = findPreference("weather");
            p.setOnPreferenceClickListener(this);

            loadSettings();
        }
    }
}
