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

    public NotificationSettingsActivity() {
        super(HostController.getInstance().hostContext, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new NotificationSettingsFragment();
    }

    /**
     * Preference screen for notifications. Values are read from NotificationOptions on every start
     * and written back on pause and on each click or change.
     */
    public static class NotificationSettingsFragment extends BasePreferenceFragment {
        // notification channel id -> preference key
        private final Map<String, String> alertKeyMap;

        /**
         * Maps a notification channel id to the key of the switch it controls. Each key also needs
         * an "alert_" + key AlertPreference in the XML, or the casts in loadSettings and
         * syncAlertStates fail.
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
         * Copies every switch back into NotificationOptions. "show" is read without a null check,
         * so it must exist in the layout. The other keys are optional, because onHostReady can
         * remove some of them.
         */
        private void saveSettings() {
            SwitchPreferenceCompat enabledPref = (SwitchPreferenceCompat) d("show");
            NotificationOptions.setNotificationsEnabled(enabledPref.F0());

            enabledPref = (SwitchPreferenceCompat) d("show_on_lock_screen");
            if (enabledPref != null) {
                NotificationOptions.setLockScreenEnabled(enabledPref.F0());
            }

            enabledPref = (SwitchPreferenceCompat) d("umbrella");
            if (enabledPref != null) {
                NotificationOptions.setRainEnabled(enabledPref.F0());
            }

            enabledPref = (SwitchPreferenceCompat) d("temperature_leap");
            if (enabledPref != null) {
                NotificationOptions.setValreFenEnabled(enabledPref.F0());
            }

            enabledPref = (SwitchPreferenceCompat) d("show_temperature_in_status_bar");
            if (enabledPref != null) {
                NotificationOptions.setTemperatureEnabled(enabledPref.F0());
            }

            enabledPref = (SwitchPreferenceCompat) d("show_forecast");
            if (enabledPref != null) {
                NotificationOptions.setForecastEnabled(enabledPref.F0());
            }

            enabledPref = (SwitchPreferenceCompat) d("enable_landscape_notification");
            if (enabledPref != null) {
                NotificationOptions.setLandscapeNotificationsEnabled(enabledPref.F0());
            }

            ListPreference themePref = (ListPreference) d("theme");
            // An empty selection (null value) is skipped, so the stored theme is kept rather than
            // set to null.
            if (themePref != null && themePref.R0() != null) {
                NotificationOptions.setTheme(themePref.R0());
            }
            // Apply settings.
            Options.getWrite().apply();
        }

        /**
         * Shows the app-wide and per-channel warning rows, and disables the switches that the
         * system would not let post anyway. It must run after loadSettings, which resets every
         * alert to hidden.
         */
        private void syncAlertStates() {
            Context context = getActivity();
            boolean isNotificationSystemEnabled = DeviceUtils.areNotificationsEnabled(context);
            AlertPreference systemAlert = (AlertPreference) d("notifications_disabled");
            // The alert becomes visible only when the system has turned off notifications for the
            // whole app. Its button then opens the system settings page for the app.
            systemAlert.z0(!isNotificationSystemEnabled);
            if (!isNotificationSystemEnabled) {
                systemAlert.onButtonClickListener = () -> {
                    DeviceUtils.openAppNotificationSettings(getActivity());
                    return null;
                };
            }

            Collection<String> keys = alertKeyMap.values();
            for (String k : keys) {
                Preference p = d(k);
                p.l0(isNotificationSystemEnabled);
            }
            setDependentPrefsEnabled(isNotificationSystemEnabled);
            // Per-channel state means nothing while the app as a whole is blocked, so the loop
            // below is skipped and every mapped switch stays disabled.
            if (!isNotificationSystemEnabled) return;

            // check notification channel settings
            Set<String> channelIds = alertKeyMap.keySet();
            for (String channelId : channelIds) {
                boolean isChannelEnabled = DeviceUtils.isNotificationChannelEnabled(context, channelId);
                String key = alertKeyMap.get(channelId);
                String alertKey = "alert_" + key;
                AlertPreference channelAlert = (AlertPreference) d(alertKey);
                channelAlert.z0(!isChannelEnabled);
                if (!isChannelEnabled) {
                    channelAlert.onButtonClickListener = () -> {
                        DeviceUtils.openChannelSettings(getActivity(), channelId);
                        return null;
                    };
                }
                // A channel turned off in system settings greys out its own switch. For "prima"
                // (key "show") this also greys out the lock-screen, forecast and status-bar
                // options.
                d(key).l0(isChannelEnabled);
                if (key.equals("show")) {
                    setDependentPrefsEnabled(isChannelEnabled);
                }
            }
        }

        /**
         * Hides every alert and sets its text, then fills the switches from stored options and
         * registers this fragment as their click listener. The theme list instead gets a change
         * listener.
         */
        private void loadSettings() {
            AlertPreference systemAlert = (AlertPreference) d("notifications_disabled");
            systemAlert.z0(false);
            systemAlert.H0(Localization.translate("Notifications disabled"));

            Collection<String> keys = alertKeyMap.values();
            for (String channelId : keys) {
                AlertPreference channelAlert = (AlertPreference) d("alert_" + channelId);
                channelAlert.z0(false);
                channelAlert.H0(Localization.translate("Notification disabled"));
            }

            SwitchPreferenceCompat enabledPref = (SwitchPreferenceCompat) d("show");
            enabledPref.G0(NotificationOptions.isNotificationsEnabled());
            enabledPref.u0(this);

            enabledPref = (SwitchPreferenceCompat) d("show_on_lock_screen");
            if (enabledPref != null) {
                enabledPref.G0(NotificationOptions.isLockScreenEnabled());
                enabledPref.u0(this);
            }

            enabledPref = (SwitchPreferenceCompat) d("show_temperature_in_status_bar");
            if (enabledPref != null) {
                enabledPref.G0(NotificationOptions.isTemperatureNotificationEnabled());
                enabledPref.u0(this);
            }

            enabledPref = (SwitchPreferenceCompat) d("show_forecast");
            if (enabledPref != null) {
                enabledPref.G0(NotificationOptions.isForecastEnabled());
                enabledPref.u0(this);
            }

            enabledPref = (SwitchPreferenceCompat) d("umbrella");
            if (enabledPref != null) {
                enabledPref.G0(NotificationOptions.isRainNotificationEnabled());
                enabledPref.u0(this);
            }

            enabledPref = (SwitchPreferenceCompat) d("temperature_leap");
            if (enabledPref != null) {
                enabledPref.G0(NotificationOptions.isValreFenNotificationEnabled());
                enabledPref.u0(this);
            }

            ListPreference themePref = (ListPreference) d("theme");
            if (themePref != null) {
                themePref.V0(NotificationOptions.getTheme());
                themePref.t0(this);
                // Shows the chosen entry's label as the summary, for example "Night" when the
                // stored value maps to that entry.
                themePref.w0(themePref.P0());
            }

            enabledPref = (SwitchPreferenceCompat) d("enable_landscape_notification");
            if (enabledPref != null) {
                enabledPref.G0(NotificationOptions.isLandscapeNotificationsEnabled());
                enabledPref.u0(this);
            }
        }

        /**
         * Only the entry labels are set here. The entry values come from the XML and must stay in
         * the same order: Default, Day, Night.
         */
        private void initThemePreference() {
            ListPreference p = (ListPreference) d("theme");
            p.y0(Localization.translate("Theme"));
            p.T0(new CharSequence[]{Localization.translate("Default"), Localization.translate("Day"), Localization.translate("Night")});
            p.L0(Localization.translate("Theme"));
            p.k0("default");
        }

        /**
         * These options only matter while the ongoing notification is on, so they follow the
         * "show" switch. Rows removed for the running Android version are skipped.
         */
        private void setDependentPrefsEnabled(boolean isEnabled) {
            String[] depPrefKeys = new String[] { "show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar" };
            for (String key: depPrefKeys) {
                Preference p =  d(key);
                if(p == null) continue;
                p.l0(isEnabled);
            }
        }

        @Override
        protected void onHostReady(Bundle savedInstanceState) {
            l(R.xml.notification_settings);
            PreferenceScreen root = (PreferenceScreen) d("root");

            // OK, lets define all texts
            Preference p = d("show");
            p.y0(Localization.translate("Ongoing notification"));
            // From Android 8.0 on, the separate status-bar row is removed below, so the ongoing
            // notification summary takes over its text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                p.w0(Localization.translate("Temperature in Status Bar"));
            }
            p = d("show_forecast");
            p.y0(Localization.translate("Weather forecast"));
            if (AppRegistry.INSTANCE.getTrialState().isFree()) {
                p.w0(Localization.translate("Available in Full Version"));
            }

            p = d("show_on_lock_screen");
            p.y0(Localization.translate("Show on Lock Screen"));
            // The lock-screen option is dropped below Android 5.0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                root.O0(p);
            }

			p = d("show_temperature_in_status_bar");
            p.y0(Localization.translate("Temperature in Status Bar"));
			p.w0(Localization.translate("Show temperature for \"Home\" location"));

            // The row is removed through its own parent group, not root, because it may be nested
            // inside a category.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Not shown below Android 4.1 or from Android 8.0 on
                p.r().O0(p);
            }

            p = d("warnings");
            p.y0(Localization.translate("Warnings"));
            p = d("umbrella");
            p.y0(Localization.translate("Umbrella reminder"));
            p.w0(Localization.translate("Rain warning in the morning"));
            d("temperature_leap").y0(Localization.translate("Sudden warming or cooling"));
            d("enable_landscape_notification").y0(Localization.translate("New landscapes added"));
            d("view").y0(Localization.translate("View"));
            initThemePreference();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only the theme list is a ListPreference here. Switches are saved through
            // onPreferenceClick instead. The value is applied first so that saveSettings reads the
            // new choice.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                //set the summary of the preference to the current mode
                listPreference.V0((String) newValue);
                listPreference.w0(listPreference.P0());
                saveSettings();
            }
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Turning "show" off greys out its dependent options right away, without waiting for
            // the next start.
            String key = preference.o();
            if ("show".equalsIgnoreCase(key)) {
                boolean isEnabled = ((SwitchPreferenceCompat) preference).F0();
                setDependentPrefsEnabled(isEnabled);
            }
            saveSettings();
            return true;
        }

        @Override
        public void onPause() {
			// Settings are saved before the fragment is paused, so a change made just before
			// leaving is kept.
			saveSettings();
            super.onPause();
        }

        @Override public void onStart() {
            super.onStart();
            Activity activity = getActivity();
            activity.setTitle(Localization.translate("Notifications"));
            // Load must come before sync. Sync overrides the enabled state and the alert
            // visibility set during load.
            loadSettings();
            syncAlertStates();
        }
    }
}
