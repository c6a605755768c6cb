/*
 * Hosts a preference fragment for debug options, following the same pattern as the advanced
 * screen. Stored DebugSettings values are loaded into the switches on each onStart and written
 * back on each onPause before Options are applied. Two list preferences are filled in code. One
 * chooses the location service and is shown in debug mode or in Huawei store builds; it saves as
 * soon as a choice is made. The other offers minimal hours from 6 to 24 in debug mode only and is
 * saved with the switches in onPause.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import settings.SettingsBaseActivity;

import app.config.AppRegistry;
import app.config.StoreType;
import app.config2.DebugFlags;
import app.core.HostController;
import app.i18n.Localization;
import app.settings2.DebugSettings;

import settings.BasePreferenceFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import yo.app.R;
import yo.lib.model.repository.Options;

public class DebugSettingsActivity extends SettingsBaseActivity {

    public DebugSettingsActivity() {
        // android.R.id.content is the container that receives the fragment from createFragment.
        super(HostController.getInstance().host, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(Localization.translate("Debug"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static class DebugSettingsFragment extends BasePreferenceFragment {

        @Override
        protected void onHostReady(Bundle savedInstanceState) {
            // Inflates debug_settings; values and visibility are filled later by loadSettings in
            // onStart.
            addPreferencesFromResource(R.xml.debug_settings);
            setupDebugExtras();
        }

        private void setupDebugExtras() {

        }

        @Override
        public void onPause() {
            saveSettings();
            super.onPause();
        }

        @Override
        public void onStart() {
            super.onStart();
            loadSettings();
        }

        private void saveSettings() {
            // Each switch maps to one DebugSettings setter; switches hidden in loadSettings are
            // still saved with the checked state they were given, so hiding one does not reset its
            // value.
            SwitchPreferenceCompat nanoMonitorPreference = (SwitchPreferenceCompat) findPreference("nano_monitor");
            DebugSettings.setNanoMonitor(nanoMonitorPreference.isChecked());

            SwitchPreferenceCompat fpsCounterPreference = (SwitchPreferenceCompat) findPreference("fps_counter");
            DebugSettings.setFpsCounterOn(fpsCounterPreference.isChecked());

            SwitchPreferenceCompat debugPanelPreference = (SwitchPreferenceCompat) findPreference("debug_panel");
            DebugSettings.setPanel(debugPanelPreference.isChecked());

            SwitchPreferenceCompat parallaxDebugPanelPreference = (SwitchPreferenceCompat) findPreference("parallax_panel");
            DebugSettings.ParallaxSettings.setParallaxPanel(parallaxDebugPanelPreference.isChecked());

            SwitchPreferenceCompat visibilityPreference = (SwitchPreferenceCompat) findPreference("debug_visibility");
            DebugSettings.setVisibility(visibilityPreference.isChecked());

            SwitchPreferenceCompat doNotLockLandscapesPref = (SwitchPreferenceCompat) findPreference("do_not_lock_landscapes");
            DebugSettings.setLandscapesLockingDisabled(doNotLockLandscapesPref.isChecked());

            SwitchPreferenceCompat splashAdsDisabledPreference = (SwitchPreferenceCompat) findPreference("disable_splash_ads");
            DebugSettings.setSplashAdsDisabled(splashAdsDisabledPreference.isChecked());

            // Skipped when the preference is missing or has no selected value; otherwise the entry
            // string is parsed, for example "12" becomes 12.
            ListPreference minimalHoursPref = (ListPreference) findPreference("minimal_hours_to_fill_screen");
            if (minimalHoursPref != null && minimalHoursPref.getValue() != null) {
                DebugSettings.setMinimalHoursToFillScreen(Integer.parseInt(minimalHoursPref.getValue()));
            }

            Options.getWrite().apply();
            Options.getWrite().apply();
        }

        private void loadSettings() {
            SwitchPreferenceCompat nanoMonitorPreference = (SwitchPreferenceCompat) findPreference("nano_monitor");
            nanoMonitorPreference.setChecked(DebugSettings.isNanoMonitor());

            SwitchPreferenceCompat fpsCounterPreference = (SwitchPreferenceCompat) findPreference("fps_counter");
            fpsCounterPreference.setChecked(DebugSettings.isFpsCounterOn());

            SwitchPreferenceCompat debugPanelPreference = (SwitchPreferenceCompat) findPreference("debug_panel");
            // The debug panel switch is shown only in debug mode, but its checked state is loaded
            // either way.
            debugPanelPreference.setVisible(DebugFlags.debugMode);
            debugPanelPreference.setChecked(DebugSettings.isPanel());

            SwitchPreferenceCompat parallaxDebugPanelPreference = (SwitchPreferenceCompat) findPreference("parallax_panel");
            parallaxDebugPanelPreference.setChecked(DebugSettings.ParallaxSettings.isParallaxPanel());

            SwitchPreferenceCompat visibilityPreference = (SwitchPreferenceCompat) findPreference("debug_visibility");
            visibilityPreference.setChecked(DebugSettings.isVisibility());

            SwitchPreferenceCompat doNotLockLandscapesPreference = (SwitchPreferenceCompat) findPreference("do_not_lock_landscapes");
            doNotLockLandscapesPreference.setChecked(DebugSettings.isLandscapesLockingDisabled());
            // Like the switch below, this one is visible only when DebugFlags.debugMode is set.
            doNotLockLandscapesPreference.setVisible(DebugFlags.debugMode);

            SwitchPreferenceCompat splashAdsDisabledPreference = (SwitchPreferenceCompat) findPreference("disable_splash_ads");
            splashAdsDisabledPreference.setChecked(DebugSettings.isSplashAdsDisabled());
            splashAdsDisabledPreference.setVisible(DebugFlags.debugMode);

            // The two list preferences are rebuilt on every onStart, so their entries, values and
            // summaries come from the current stored settings each time the screen becomes
            // visible.
            setupGeoLocationMonitor();
            setupMinimalHoursPreference();
        }

        private void setupGeoLocationMonitor() {
            // Read before the visibility check, although it is only used when the list is shown.
            String currentService = DebugSettings.getLocationService();

            // Assigned without a cast, since findPreference infers the CustomListPreference type
            // from the variable.
            CustomListPreference monitor = findPreference("geo_location_monitor");
            // Hidden unless in debug mode or a Huawei store build; for example, a non-debug Google
            // store build hides it and returns before any entries are set.
            if (!DebugFlags.debugMode && !AppRegistry.store.equals(StoreType.HUAWEI)) {
                monitor.setVisible(false);
                return;
            }

            // Wrapped in ArrayList because singletonList gives a fixed-size list, and the add
            // calls below would throw on it.
            List<String> entries = new ArrayList<>(Collections.singletonList("Pure Android"));
            List<String> values = new ArrayList<>(Collections.singletonList("pure_android"));

            // The list always holds two options: pure_android plus exactly one fused provider
            // chosen by the store type.
            if (AppRegistry.store.equals(StoreType.HUAWEI)) {
                entries.add("Huawei Fused");
                values.add("huawei_fused");
            } else {
                entries.add("Google Fused");
                values.add("google_fused");
            }

            // Entries are display labels and values are stored keys; the two arrays are
            // index-aligned, which the summary lookups below rely on.
            monitor.setEntries(entries.toArray(new String[0]));
            monitor.setEntryValues(values.toArray(new String[0]));

            monitor.setDialogTitle(Localization.translate("GeoLocation monitor"));
            monitor.setValue(currentService);
            // This listener saves straight to DebugSettings when the user picks, independently of
            // saveSettings in onPause.
            monitor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    DebugSettings.setLocationService((String) newValue);

                    // Update the summary to show the selected value's display text.
                    int selectedIndex = Arrays.asList(monitor.getEntryValues()).indexOf(newValue);
                    // An index of -1 means the value is not among the entry values, in which case
                    // the summary is left as it was.
                    if (selectedIndex != -1) {
                        monitor.setSummary(monitor.getEntries()[selectedIndex]);
                    }

                    return true; // Indicates the value was saved/updated.
                }
            });

            // Set the initial summary based on the current service
            int initialIndex = Arrays.asList(monitor.getEntryValues()).indexOf(currentService);
            // If the stored service is not one of the two offered values, for example a Google
            // value on a Huawei build, no summary is set.
            if (initialIndex != -1) {
                monitor.setSummary(monitor.getEntries()[initialIndex]);
            }
        }

        private void setupMinimalHoursPreference() {
            CustomListPreference monitor = findPreference("minimal_hours_to_fill_screen");
            // Outside debug mode the list is hidden before any entries are set, so its value may
            // stay null, which is why saveSettings checks it.
            if (!DebugFlags.debugMode) {
                monitor.setVisible(false);
                return;
            }

            // The stored int is turned into a string so that setValue can match it against the
            // string entry values.
            String currentHoursString = "" + DebugSettings.getMinimalHoursToFillScreen();
            String[] entries = new String[19];
            // i runs from 0 to 18, giving "6" through "24" (19 entries); the same strings serve as
            // labels and values, so a stored value outside 6 to 24 selects nothing.
            for (int i = 0; i < 19; i++) {
                entries[i] = "" + (i + 6);
            }
            monitor.setEntries(entries);
            monitor.setEntryValues(entries);
            monitor.setDialogTitle(Localization.translate("Minimal hours to fill screen"));
            monitor.setValue(currentHoursString);
        }
    }
}
