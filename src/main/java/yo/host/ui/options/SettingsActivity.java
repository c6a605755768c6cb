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

/**
 * Top-level settings screen. Most rows open sub-screens. Some instead finish this activity with a
 * result code for the caller to act on.
 */
public class SettingsActivity extends SettingsBaseActivity {

    public SettingsActivity() {
        super(HostController.getInstance().hostContext, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        String title = Localization.translate("Options");
        // If no translation exists, the English label "Settings" is used instead of "Options".
        if (title.equals("Options")) title = "Settings";
        setTitle(title);

        // Hardware volume keys adjust the media stream, which is the stream the sound preview
        // plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

   @Override
   protected Fragment createFragment(Bundle savedInstanceState) {
      return new SettingsFragment();
   }

    public static class SettingsFragment extends BasePreferenceFragment {
        private Preference debugPreference;

        @Override
        protected void onHostReady(Bundle savedInstanceState) {
            l(R.xml.settings);

            PreferenceScreen root = (PreferenceScreen) d("root");

            Preference p = d("download_new_version");
            p.y0(Localization.translate("Download new version!"));
            p.w0(Localization.translate("You need to update YoWindow"));

            p = d("get_full_version");
            p.y0(Localization.translate("Get Full Version"));
            String s1 = Localization.translate("No ads");
            String s2 = Localization.translate("Remove limitations");
            // The joined sentence is itself passed to translate, so a full-sentence translation is
            // used if one exists.
            p.w0(Localization.translate(s1 + ". " + s2 + "."));
            d("units").y0(Localization.translate("Units"));

            p = d("notification");
            p.y0(Localization.translate("Notifications"));
            p.w0(Localization.translate("Temperature in Status Bar"));

            p = d("alarm_clock");
            p.y0(Localization.translate("Alarm Clock"));
            p.w0(Localization.translate("Wake up with YoWindow"));

            d("sound").y0(Localization.translate("Sound"));
            d("view").y0(Localization.translate("View"));
            p = d("parallax_effect");
            p.y0(Localization.translate("Parallax effect"));
            p.w0(Localization.translate("An illusion of 3D space when you tilt the device"));

            p = d("full_screen");
            if (p != null) p.y0(Localization.translate("Full Screen"));
            d("wallpaper").y0("Android " + Localization.translate("Wallpaper"));
            d("more").y0(Localization.translate("More"));
            d("advanced").y0(Localization.translate("Advanced"));
            d("about").y0(Localization.translate("About"));
            d("rate").y0(Localization.translate("Rate YoWindow"));
            d("widgets").y0(Localization.translate("Widgets"));
            p = d("weather");
            p.y0(Localization.translate("Weather"));

            p = d("subscription_settings");
            p.y0(Localization.translate("Subscription"));
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            return true;
        }

        @Override public boolean onPreferenceClick(Preference preference) {
            String key = preference.o();
            if ("download_new_version".equalsIgnoreCase(key)) {
                Activity activity = getActivity();
                // These result codes (9 update, 1 full version, 10 rate) are handled by the caller
                // after this activity finishes.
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
                // Request codes 3, 1 and 4 are matched in onActivityResult. Changing one here
                // means changing the matching case there too.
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
                // Unknown keys are reported as not handled.
                return false;
            }
            return true;
        }

        private void saveSettings() {
            SwitchPreferenceCompat enabledPref = (SwitchPreferenceCompat) d("parallax_effect");
            GeneralOptions.setParallaxEnabled(enabledPref.F0());

            enabledPref = (SwitchPreferenceCompat) d("full_screen");
            if (enabledPref != null) GeneralOptions.setImmersiveMode(enabledPref.F0());

            SoundPreference volumePref = (SoundPreference) d("sound");
            // The seek bar runs from 0 to 100 and is stored as 0..1. For example, a progress of 75
            // is saved as 0.75.
            SoundOptions.setVolume(volumePref.getVolume() / 100f);
            volumePref.stopPreview();

            Options.getWrite().apply();
        }

        @Override
        public void onPause() {
            // Unlike the notification screen, the save here runs after super.onPause. It also
            // stops any running sound preview.
            super.onPause();
            saveSettings();
        }

        private void loadSettings() {
            SwitchPreferenceCompat enabledPref = (SwitchPreferenceCompat) d("parallax_effect");
            enabledPref.G0(GeneralOptions.isParallaxEnabled());

            enabledPref = (SwitchPreferenceCompat) d("full_screen");
            if (enabledPref != null) enabledPref.G0(GeneralOptions.isImmersiveMode());

            SoundPreference volumePref = (SoundPreference) d("sound");
            // setSavedVolume is used instead of setVolume, so loading the value never starts a
            // preview. For example, 0.4 becomes 40.
            volumePref.setSavedVolume((int) (SoundOptions.getVolume() * 100));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Results that arrive before the host is ready are dropped.
            if(!((SettingsBaseActivity) getActivity()).isReady()) {
                return;
            }
            switch (requestCode) {
                case 1:
                    // Result codes 5 and 8 from the advanced screen are passed on unchanged to
                    // this activity's caller.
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
                        // A result of 1 from the weather screen is passed on as 11.
                        getActivity().setResult(11);
                        getActivity().finish();
                    }
                    break;
            }
        }

        /**
         * Visibility and listeners are refreshed on every resume, because trial state, remote
         * config and debug mode can change while sub-screens are open.
         */
        @Override public void onResume() {
            super.onResume();
            RemoteConfigController rc = HostController.getInstance().getSettingsStore();
            PreferenceScreen root = (PreferenceScreen) d("root");

            Preference p = d("download_new_version");
            Log2.log("SettingsActivity.onResume(), remoteConfig.isNewReleaseAvailable()=" + rc.isNewReleaseAvailable() + ", release_version_code=" + rc.getReleaseVersionCode());
            // The update row is never offered for the Huawei store build.
            if (rc.isNewReleaseAvailable() && AppRegistry.store != StoreType.HUAWEI) {
                p.u0(this);
            }
            else if (p != null) {
                p.z0(false);
            }

            p = d("get_full_version");
            AppRegistry registry = AppRegistry.INSTANCE;
            if (registry.getTrialState().isFree()) {
               p.u0(this);
            }
            else if (p != null) {
                p.z0(false);
            }

            boolean debugSkipFullVersion = DebugFlags.skipFullVersion;

            IntentHelper.getDefault();
            boolean isFullVersion = registry.getTrialState().isFullVersion();
            // A full version hides the upgrade row even when isFree was also true, and shows the
            // subscriptions row instead.
            if (isFullVersion) {
               p.z0(false);
            }

            p = d("subscriptions");
            p.u0(this);
            p.z0(isFullVersion);

            p = d("subscription_settings");
            p.u0(this);
            p.z0(false);

            d("units").u0(this);
            d("units").w0(PressureText.getPressureDescription());
            d("notification").u0(this);
            p = d("alarm_clock");
            if (p != null) p.u0(this);

            p = d("full_screen");

            PreferenceCategory androidCategory = (PreferenceCategory) root.H0("android");

            p = d("wallpaper");
            if (p != null) {
                if (AppRegistry.store == StoreType.AMAZON) {
                    p.z0(false);
                } else {
                    p.u0(this);
                }
            }

            d("advanced").u0(this);

            PreferenceCategory more = (PreferenceCategory) d("more");

            // The debug row is looked up once and kept in a field. This keeps it reachable after
            // z0(false) hides it, so it can be shown again when debug settings are turned on.
            if (debugPreference == null) {
                debugPreference = root.H0("debug");
            }
            p = debugPreference;
            p.u0(this);
            p.z0(DebugSettings.isOn());

            p = d("about");
            p.u0(this);

            p = d("rate");
            p.u0(this);

            p = d("widgets");
            if (p != null) {
                if (AppRegistry.store == StoreType.AMAZON) {
                    p.z0(false);
                } else {
                    p.u0(this);
                }
            }

            p = d("weather");
            p.u0(this);

            loadSettings();
        }
    }
}
