/*
 * Shows the notification options screen: the activity hosts a single preference fragment that does
 * all the work. The fragment inflates and localizes its rows once in onHostReady. On every onStart
 * it loads the stored NotificationOptions into the switches and the theme list, then compares them
 * with the system notification state. Every switch click, theme change and pause writes the whole
 * screen back through saveSettings. The alertKeyMap ties each notification channel to its switch
 * and to the hidden alert row named "alert_" plus that switch's key.
 */
package yo.host.ui.options;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.alarms.DeviceUtils;
import app.config.AppRegistry;
import app.core.HostController;
import app.i18n.Localization;
import app.settings2.NotificationOptions;
import settings.SettingsBaseActivity;
import settings.BasePreferenceFragment;

import yo.app.R;
import yo.lib.model.repository.Options;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NotificationSettingsActivity extends SettingsBaseActivity {

    /**
     * Hands the base activity the shared host context from HostController and the content view id.
     */
    public NotificationSettingsActivity() {
        super(HostController.getInstance().hostContext, android.R.id.content);
    }

    /**
     * Nothing extra is needed at creation; the fragment sets the title in onStart.
     */
    @Override
    protected void doCreate(Bundle savedInstanceState) {
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new NotificationSettingsFragment();
    }

    /**
     * Fragment that binds the notification switches and theme list to NotificationOptions and
     * reflects system and per-channel blocking on the screen.
     */
    public static class NotificationSettingsFragment extends BasePreferenceFragment {
        // notification channel id -> preference key
        private final Map<String, String> alertKeyMap;

        /**
         * Fills alertKeyMap with four channels. The keys are passed to DeviceUtils as channel ids,
         * and the values are preference keys. For example, "warnings" maps to the "umbrella"
         * switch, whose alert row is "alert_umbrella". Both loadSettings and syncAlertStates
         * expect each mapped key and its alert row to exist in the XML.
         */
        public NotificationSettingsFragment() {
            Map<String, String> m = new HashMap<String, String>();
            m.put("landscapes", "enable_landscape_notification");
            m.put("temperature_notification", "temperature_leap");
            m.put("warnings", "umbrella");
            m.put("prima", "show");
            alertKeyMap = m;
        }

        /**
         * Reads every switch back into NotificationOptions. Only "show" is cast without a null
         * check. The other rows are checked because onHostReady may remove lock screen and status
         * bar rows on some API levels.
         */
        private void saveSettings() {
            SwitchPreferenceCompat enabledPref = (SwitchPreferenceCompat) findPreference("show");
            NotificationOptions.setNotificationsEnabled(enabledPref.isChecked());

            enabledPref = (SwitchPreferenceCompat) findPreference("show_on_lock_screen");
            if (enabledPref != null) {
                NotificationOptions.setLockScreenEnabled(enabledPref.isChecked());
            }

            enabledPref = (SwitchPreferenceCompat) findPreference("umbrella");
            if (enabledPref != null) {
                NotificationOptions.setRainEnabled(enabledPref.isChecked());
            }

            enabledPref = (SwitchPreferenceCompat) findPreference("temperature_leap");
            if (enabledPref != null) {
                NotificationOptions.setValreFenEnabled(enabledPref.isChecked());
            }

            enabledPref = (SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar");
            if (enabledPref != null) {
                NotificationOptions.setTemperatureEnabled(enabledPref.isChecked());
            }

            enabledPref = (SwitchPreferenceCompat) findPreference("show_forecast");
            if (enabledPref != null) {
                NotificationOptions.setForecastEnabled(enabledPref.isChecked());
            }

            enabledPref = (SwitchPreferenceCompat) findPreference("enable_landscape_notification");
            if (enabledPref != null) {
                NotificationOptions.setLandscapeNotificationsEnabled(enabledPref.isChecked());
            }

            // The theme is only written when a value is selected, so a null value leaves the
            // stored theme unchanged.
            ListPreference themePref = (ListPreference) findPreference("theme");
            if (themePref != null && themePref.getValue() != null) {
                NotificationOptions.setTheme(themePref.getValue());
            }
            // Apply settings.
            Options.getWrite().apply();
        }

        /**
         * Matches the screen to what the system allows. It first checks whether notifications are
         * allowed for the app as a whole, then checks each channel in turn. Alert rows are shown
         * only where something is blocked, and each has a button that opens the matching system
         * settings page.
         */
        private void syncAlertStates() {
            Context context = getActivity();
            boolean isNotificationSystemEnabled = DeviceUtils.areNotificationsEnabled(context);
            AlertPreference systemAlert = (AlertPreference) findPreference("notifications_disabled");
            systemAlert.setVisible(!isNotificationSystemEnabled);
            if (!isNotificationSystemEnabled) {
                systemAlert.onButtonClickListener = () -> {
                    DeviceUtils.openAppNotificationSettings(getActivity());
                    return null;
                };
            }

            // With system notifications off, all four mapped switches and the dependent rows are
            // disabled. The early return then skips the per-channel checks.
            Collection<String> keys = alertKeyMap.values();
            for (String k : keys) {
                Preference p = findPreference(k);
                p.setEnabled(isNotificationSystemEnabled);
            }
            // When the system allows notifications this first enables the dependents; the "show"
            // check in the loop below may turn them off again.
            setDependentPrefsEnabled(isNotificationSystemEnabled);
            if (!isNotificationSystemEnabled) return;

            // check notification channel settings
            Set<String> channelIds = alertKeyMap.keySet();
            for (String channelId : channelIds) {
                boolean isChannelEnabled = DeviceUtils.isNotificationChannelEnabled(context, channelId);
                String key = alertKeyMap.get(channelId);
                String alertKey = "alert_" + key;
                AlertPreference channelAlert = (AlertPreference) findPreference(alertKey);
                channelAlert.setVisible(!isChannelEnabled);
                if (!isChannelEnabled) {
                    channelAlert.onButtonClickListener = () -> {
                        DeviceUtils.openChannelSettings(getActivity(), channelId);
                        return null;
                    };
                }
                // A switch whose channel is blocked is disabled, but its checked value is kept and
                // still saved.
                findPreference(key).setEnabled(isChannelEnabled);
                // The dependents follow the channel mapped to "show" and that switch's state. For
                // example, if the channel is enabled but "show" is unchecked, lock screen,
                // forecast and status bar rows end up disabled.
                if (key.equals("show")) {
                    setDependentPrefsEnabled(isChannelEnabled && ((SwitchPreferenceCompat) findPreference(key)).isChecked());
                }
            }
        }

        /**
         * Must run before syncAlertStates. It hides every alert row and sets its text, and
         * syncAlertStates then reveals only the blocked ones. It also registers this fragment as
         * click listener on each switch and change listener on the theme list.
         */
        private void loadSettings() {
            AlertPreference systemAlert = (AlertPreference) findPreference("notifications_disabled");
            systemAlert.setVisible(false);
            systemAlert.setAlertText(Localization.translate("Notifications disabled"));

            Collection<String> keys = alertKeyMap.values();
            // Despite the variable name, these are the map's values, the preference keys, so the
            // lookups find the "alert_" rows.
            for (String channelId : keys) {
                AlertPreference channelAlert = (AlertPreference) findPreference("alert_" + channelId);
                channelAlert.setVisible(false);
                channelAlert.setAlertText(Localization.translate("Notification disabled"));
            }

            SwitchPreferenceCompat enabledPref = (SwitchPreferenceCompat) findPreference("show");
            enabledPref.setChecked(NotificationOptions.isNotificationsEnabled());
            enabledPref.setOnPreferenceClickListener(this);

            enabledPref = (SwitchPreferenceCompat) findPreference("show_on_lock_screen");
            if (enabledPref != null) {
                enabledPref.setChecked(NotificationOptions.isLockScreenEnabled());
                enabledPref.setOnPreferenceClickListener(this);
            }

            enabledPref = (SwitchPreferenceCompat) findPreference("show_temperature_in_status_bar");
            if (enabledPref != null) {
                enabledPref.setChecked(NotificationOptions.isTemperatureNotificationEnabled());
                enabledPref.setOnPreferenceClickListener(this);
            }

            enabledPref = (SwitchPreferenceCompat) findPreference("show_forecast");
            if (enabledPref != null) {
                enabledPref.setChecked(NotificationOptions.isForecastEnabled());
                enabledPref.setOnPreferenceClickListener(this);
            }

            enabledPref = (SwitchPreferenceCompat) findPreference("umbrella");
            if (enabledPref != null) {
                enabledPref.setChecked(NotificationOptions.isRainNotificationEnabled());
                enabledPref.setOnPreferenceClickListener(this);
            }

            enabledPref = (SwitchPreferenceCompat) findPreference("temperature_leap");
            if (enabledPref != null) {
                enabledPref.setChecked(NotificationOptions.isValreFenNotificationEnabled());
                enabledPref.setOnPreferenceClickListener(this);
            }

            ListPreference themePref = (ListPreference) findPreference("theme");
            if (themePref != null) {
                themePref.setValue(NotificationOptions.getTheme());
                themePref.setOnPreferenceChangeListener(this);
                // The summary shows the label of the stored theme; if the stored value matches no
                // entry, the summary is cleared.
                themePref.setSummary(themePref.getEntry());
            }

            enabledPref = (SwitchPreferenceCompat) findPreference("enable_landscape_notification");
            if (enabledPref != null) {
                enabledPref.setChecked(NotificationOptions.isLandscapeNotificationsEnabled());
                enabledPref.setOnPreferenceClickListener(this);
            }
        }

        /**
         * Gives the theme list three localized labels in Default, Day, Night order, with "default"
         * as the fallback value.
         */
        private void initThemePreference() {
            ListPreference p = (ListPreference) findPreference("theme");
            p.setTitle(Localization.translate("Theme"));
            p.setEntries(new CharSequence[]{Localization.translate("Default"), Localization.translate("Day"), Localization.translate("Night")});
            p.setDialogTitle(Localization.translate("Theme"));
            p.setDefaultValue("default");
        }

        /**
         * Enables or disables the rows that only make sense while the ongoing notification is on.
         * Keys removed in onHostReady are skipped.
         */
        private void setDependentPrefsEnabled(boolean isEnabled) {
            String[] depPrefKeys = new String[] { "show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar" };
            for (String key: depPrefKeys) {
                Preference p =  findPreference(key);
                if(p == null) continue;
                p.setEnabled(isEnabled);
            }
        }

        /**
         * Inflates the screen and sets localized texts. Rows that the running Android version
         * cannot use are removed here, so later code must tolerate their absence.
         */
        @Override
        protected void onHostReady(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.notification_settings);
            PreferenceScreen root = (PreferenceScreen) findPreference("root");

            // OK, lets define all texts
            Preference p = findPreference("show");
            p.setTitle(Localization.translate("Ongoing notification"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                p.setSummary(Localization.translate("Temperature in Status Bar"));
            }
            p = findPreference("show_forecast");
            p.setTitle(Localization.translate("Weather forecast"));
            // Free builds get a hint on the forecast row that it needs the full version.
            if (AppRegistry.isFree()) {
                p.setSummary(Localization.translate("Available in Full Version"));
            }

            p = findPreference("show_on_lock_screen");
            p.setTitle(Localization.translate("Show on Lock Screen"));
            // The lock screen row is dropped below API 21.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                root.removePreference(p);
            }

			p = findPreference("show_temperature_in_status_bar");
            p.setTitle(Localization.translate("Temperature in Status Bar"));
			p.setSummary(Localization.translate("Show temperature for \"Home\" location"));

            // The status bar temperature row exists only from Jelly Bean up to, but not including,
            // O. On O and later the "show" row's summary covers it instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Not shown below Android 4.1 or from Android 8.0 on
                p.getParent().removePreference(p);
            }

            p = findPreference("warnings");
            p.setTitle(Localization.translate("Warnings"));
            p = findPreference("umbrella");
            p.setTitle(Localization.translate("Umbrella reminder"));
            p.setSummary(Localization.translate("Rain warning in the morning"));
            findPreference("temperature_leap").setTitle(Localization.translate("Sudden warming or cooling"));
            findPreference("enable_landscape_notification").setTitle(Localization.translate("New landscapes added"));
            findPreference("view").setTitle(Localization.translate("View"));
            initThemePreference();
        }

        /**
         * Only the theme list registers for changes. The new value is set before reading getEntry
         * so the summary and saveSettings see it, not the old one. Returning true accepts the
         * change.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                //set the summary of the preference to the current mode
                listPreference.setValue((String) newValue);
                listPreference.setSummary(listPreference.getEntry());
                saveSettings();
            }
            return true;
        }

        /**
         * The switch has already toggled when this listener runs, so isChecked gives the new
         * state. Turning "show" off at once disables its dependent rows before everything is
         * saved.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("show".equalsIgnoreCase(key)) {
                boolean isEnabled = ((SwitchPreferenceCompat) preference).isChecked();
                setDependentPrefsEnabled(isEnabled);
            }
            saveSettings();
            return true;
        }

        /**
         * Saves before the base pause, so leaving the screen never loses a change.
         */
        @Override
        public void onPause() {
			saveSettings();
            super.onPause();
        }

        /**
         * Runs on every start, so coming back from system notification settings rechecks the alert
         * rows and enabled states.
         */
        @Override public void onStart() {
            super.onStart();
            Activity activity = getActivity();
            activity.setTitle(Localization.translate("Notifications"));
            loadSettings();
            syncAlertStates();
        }
    }
}
