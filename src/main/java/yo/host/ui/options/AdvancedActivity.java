/*
 * Hosts a preference fragment for the advanced options. The fragment inflates advanced_settings
 * and sets the localized titles in onHostReady, loads the stored values into the switches on each
 * onStart, and writes the switch states back on each onPause followed by one
 * Options.getWrite().apply(). Which items are visible depends on the trial unlock state and on
 * remote config flags. Tapping send_report or advertising finishes the activity with a result
 * code, so the launching screen decides what to do next.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import settings.SettingsBaseActivity;

import app.config.TrialState;
import app.config.AppRegistry;
import app.core.HostController;
import app.i18n.Localization;
import app.remoteconfig.RemoteConfigController;
import app.settings2.GeneralOptions;
import app.settings2.DebugSettings;

import settings.BasePreferenceFragment;

import yo.app.R;
import yo.lib.model.repository.Options;

public class AdvancedActivity extends SettingsBaseActivity {

    public AdvancedActivity() {
        // android.R.id.content is the container that receives the fragment from createFragment.
        super(HostController.getInstance().host, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(Localization.translate("Advanced"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new AdvancedSettingsFragment();
    }

    public static class AdvancedSettingsFragment extends BasePreferenceFragment {

        @Override
        protected void onHostReady(Bundle savedInstanceState) {
            // Titles are set once, right after inflation; the checked states and visibility are
            // filled later by loadSettings in onStart.
            addPreferencesFromResource(R.xml.advanced_settings);
            PreferenceScreen root = (PreferenceScreen) findPreference("root");

            // findPreference gives null for a key that is missing from advanced_settings, and
            // these calls assume every key is present.
            Preference funPreference = findPreference("fun");

            funPreference.setTitle(Localization.translate("I want to have fun"));
            funPreference.setSummary(Localization.translate("Enable surprises"));

            Preference exitConfirmationPreference = findPreference("exit_confirmation");
            exitConfirmationPreference.setTitle(Localization.translate("Exit confirmation"));

            Preference skipPsi = findPreference("no_ads_on_launch");
            skipPsi.setTitle(Localization.translate("Disable ads on app launch"));

            Preference animatePhotoLandscapes = findPreference("animate_photo_landscapes");
            animatePhotoLandscapes.setTitle(Localization.translate("Animate photo-landscapes"));

            Preference advertisingPreference = findPreference("advertising");
            advertisingPreference.setTitle(Localization.translate("Advertising"));

            Preference sendReportPreference = findPreference("send_report");
            sendReportPreference.setTitle(Localization.translate("Send report"));
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Accepts every change without storing it; values are saved from the switch states in
            // onPause instead.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            // Keys are compared ignoring case; the result code tells the caller which action was
            // chosen, and returning true marks the click as handled.
            if ("send_report".equalsIgnoreCase(key)) {
                getActivity().setResult(5);
                getActivity().finish();
                return true;
            }
            if ("advertising".equalsIgnoreCase(key)) {
                getActivity().setResult(8);
                getActivity().finish();
                return true;
            }
            // Other keys return false so that the default click handling still runs.
            return false;
        }

        @Override
        public void onPause() {
            // Saving before super.onPause means values persist whenever the screen is left,
            // including right after the finish() calls in onPreferenceClick.
            saveSettings();
            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Loading after super.onStart means that returning to the screen overwrites the
            // switches with the stored values.
            loadSettings();
        }

        private void saveSettings() {
            SwitchPreferenceCompat funPreference = (SwitchPreferenceCompat) findPreference("fun");
            GeneralOptions.setFunEnabled(funPreference.isChecked());
            SwitchPreferenceCompat exitConfirmationPreference = (SwitchPreferenceCompat) findPreference("exit_confirmation");
            GeneralOptions.setShowExitConfirmation(exitConfirmationPreference.isChecked());
            SwitchPreferenceCompat skipPsi = (SwitchPreferenceCompat) findPreference("no_ads_on_launch");
            GeneralOptions.setSkipPsi(skipPsi.isChecked());
            SwitchPreferenceCompat animatePhotoLandscapes = (SwitchPreferenceCompat) findPreference("animate_photo_landscapes");
            GeneralOptions.setAnimatePhotoLandscapes(animatePhotoLandscapes.isChecked());
            // tomorrow_visible is stored through DebugSettings, unlike the other switches here,
            // which go to GeneralOptions.
            SwitchPreferenceCompat tomorrowVisible = (SwitchPreferenceCompat) findPreference("tomorrow_visible");
            DebugSettings.setTomorrowVisible(tomorrowVisible.isChecked());

            // Runs once, after all five setters, to apply the batch of option writes.
            Options.getWrite().apply();
        }

        private void loadSettings() {
            // Both the trial state and remote config are read once here and reused for every
            // visibility check below.
            TrialState trial = AppRegistry.INSTANCE.getTrialState();
            RemoteConfigController remoteConfig = HostController.getInstance().getSettingsStore();

            SwitchPreferenceCompat funPreference = (SwitchPreferenceCompat) findPreference("fun");
            funPreference.setChecked(GeneralOptions.isFunEnabled());

            SwitchPreferenceCompat exitConfirmationPreference = (SwitchPreferenceCompat) findPreference("exit_confirmation");
            exitConfirmationPreference.setChecked(GeneralOptions.isShowExitConfirmation());
            // Hiding does not skip saving: the checked state loaded above is still written back in
            // onPause.
            if (!trial.isUnlocked()) {
                exitConfirmationPreference.setVisible(false);
            }

            SwitchPreferenceCompat skipPsi = (SwitchPreferenceCompat) findPreference("no_ads_on_launch");
            skipPsi.setChecked(GeneralOptions.isSkipPsi());
            // Hidden when either check fails; for example, an unlocked trial whose remote config
            // does not allow the post-splash interstitial still hides this switch.
            if (!trial.isUnlocked() || !remoteConfig.shouldShowPostSplashInterstitial()) {
                skipPsi.setVisible(false);
            }

            Preference advertisingPreference = findPreference("advertising");
            // The click listener is attached only when the item is shown, so a hidden advertising
            // item never reaches onPreferenceClick.
            boolean showAdvertising = trial.isUnlocked() && remoteConfig.getFlag("support_gdpr");
            if (showAdvertising) {
                advertisingPreference.setOnPreferenceClickListener(this);
            } else {
                advertisingPreference.setVisible(false);
            }

            SwitchPreferenceCompat tomorrowVisible = (SwitchPreferenceCompat) findPreference("tomorrow_visible");
            tomorrowVisible.setChecked(DebugSettings.isTomorrowVisible());
            // Unlike the other switches, this one is always made visible.
            tomorrowVisible.setVisible(true);

            SwitchPreferenceCompat animatePhotoLandscapes = (SwitchPreferenceCompat) findPreference("animate_photo_landscapes");
            animatePhotoLandscapes.setChecked(GeneralOptions.isAnimatePhotoLandscapes());
            // Hidden unless the photo_landscape_magic_parallax remote flag is on; its stored value
            // is still loaded and saved.
            if (!remoteConfig.getFlag("photo_landscape_magic_parallax")) {
                animatePhotoLandscapes.setVisible(false);
            }

            Preference sendReportPreference = findPreference("send_report");
            // Only send_report is null-checked, so a layout without it still loads; its listener
            // is what routes taps into onPreferenceClick.
            if (sendReportPreference != null) {
                sendReportPreference.setOnPreferenceClickListener(this);
            }
        }
    }
}
