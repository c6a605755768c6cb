/*
 * Builds a preference screen where the user picks a named unit system or overrides single
 * measurement units, and any single override turns the selection into the "custom" system.
 * onHostReady inflates the XML, titles the unit-system row and fills each aspect list from the
 * unit registry. onStart then writes the current system's units into those lists, and choosing a
 * system in the dialog reloads them. The first single-aspect edit copies the shown lists into the
 * custom set. The chosen id is held in unitSystem and is committed together with the custom set in
 * onPause.
 */
package yo.host.ui.options;

import settings.SettingsBaseActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import app.core.HostController;
import app.device2.Assertions;
import app.i18n.Localization;
import data.UnitAspects;
import data.UnitFormatter;
import data.UnitLabel;
import data.UnitRegistry;
import data.WeatherVariableSet;
import java.util.Map;
import org.apache.commons.lang3.ArrayUtils;
import settings.BasePreferenceFragment;
import yo.app.R;

public class UnitsSettingsActivity extends SettingsBaseActivity {

	public UnitsSettingsActivity() {
		super(HostController.getInstance().activityHelper, android.R.id.content);
	}

	/**
	 * The dialog's row position indexes this array, so unitSystemLabels must produce labels in
	 * exactly this order.
	 */
	private static final String[] UNIT_SYSTEMS = new String[]{
		"us", "metric", "uk", "finland", "russia",
	};

	/**
	 * Translates each system's name in UNIT_SYSTEMS order, so dialog row i always names
	 * UNIT_SYSTEMS[i].
	 */
	private static String[] unitSystemLabels() {
		String[] result = new String[UNIT_SYSTEMS.length];
		int i = 0;
		for(String name:UNIT_SYSTEMS) {
			result[i] = Localization.translate(UnitFormatter.getVariables(UNIT_SYSTEMS[i]).getSystemName());
			i++;
		}
		return result;
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setTitle(Localization.translate("Units"));
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new UnitsSettingsFragment();
	}

	public static class UnitsSettingsFragment extends BasePreferenceFragment {

		/**
		 * Id of the system currently shown; it becomes "custom" on the first aspect edit and is
		 * what saveCustomUnits passes to setSystem.
		 */
		private String unitSystem;

		@Override
		protected void onHostReady(Bundle savedInstanceState) {
			// Remove a "temperature" value that is stored as a Boolean
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Reads the raw map rather than a typed getter, so a value of the wrong type can be
			// detected and dropped instead of failing when read.
			Object v = sp.getAll().get("temperature");
			if (v instanceof Boolean) {
				sp.edit().remove("temperature").apply();
			}

			addPreferencesFromResource(R.xml.units_settings);
            Preference p = findPreference("unit_system");
            String sTitle = Localization.translate("Unit system:");
            // Cuts from the last colon onward, so "Unit system:" becomes "Unit system"; a
            // translation without a colon is only trimmed.
            int colonIdx = sTitle.lastIndexOf(":");
            if (colonIdx != -1) {
                sTitle = sTitle.substring(0, colonIdx);
            }
            sTitle = sTitle.trim();
            p.setTitle(sTitle);
			WeatherVariableSet variables = UnitFormatter.getCurrent();
			unitSystem = variables.getSystemId();
			p.setSummary(Localization.translate(variables.getSystemName()));
			p.setOnPreferenceClickListener(this::onUnitSystemClicked);
            populateAspects();
		}

        /**
         * Index i selects both the aspect id and its label in UnitAspects.labels, so the two
         * arrays must line up; pressureLevel gets fixed sea/location choices instead of registry
         * units.
         */
        private void populateAspects() {
            PreferenceCategory aspects = (PreferenceCategory)findPreference("aspects");
            aspects.setTitle(Localization.translate("Units"));
            for(int i=0; i<UnitAspects.ids.length; i++) {
                String key = UnitAspects.ids[i];
                ListPreference p = (ListPreference)aspects.findPreference(key);
                if (Assertions.equal(key, "pressureLevel")) {
                    setupPressurePreference(p);
                    continue;
                }
                Map<String, Object> units = UnitRegistry.getInstance().getUnits(key);
                int n = units.size();
                String[] ids = new String[n];
                // Entry values and entries come from the same key order, so position j in both
                // arrays names the same unit.
                units.keySet().toArray(ids);
                String[] values = new String[units.size()];
                for(int j=0; j<n; j++) {
                    String unitId = ids[j];
                    String label = UnitLabel.labelFor(unitId);
                    values[j] = label;
                }
                p.setEntries(values);
                p.setEntryValues(ids);
                p.setOnPreferenceChangeListener(this);
                p.setTitle(Localization.translate(UnitAspects.labels[i]));
            }
        }

        @Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			WeatherVariableSet variables = UnitFormatter.getVariables("custom");
            // On the first edit while a named system is active, the displayed values are copied
            // into the custom set before this change is applied, so the other aspects keep what
            // was on screen.
            boolean wasCustom = Assertions.equal(unitSystem, "custom");
            if (!wasCustom) {
                saveCustomAspects();
                Preference p = findPreference("unit_system");
                p.setSummary(Localization.translate(variables.getSystemName()));
            }
			unitSystem = "custom";
            ListPreference listPref = (ListPreference)preference;
            // Finds the new value's position to show its label as summary; returning true lets the
            // preference store the value.
            int i = ArrayUtils.indexOf(listPref.getEntryValues(), newValue);
            preference.setSummary(listPref.getEntries()[i]);
            // The pressure list was rekeyed to "pressure_level" in setupPressurePreference, so it
            // is matched by that key here.
            if ("pressure_level".equals(key)) {
                variables.setPressureLevel((String)newValue);
            } else {
                variables.setAspectUnit(key, (String) newValue);
            }

			return true;
		}

		@Override
		public void onPause() {
			// Commits the selected system id and the custom set on every pause, whether or not
			// anything changed.
			saveCustomUnits();
			super.onPause();
		}

		@Override
		public void onStart() {
			super.onStart();
			// Refreshes from the stored current system each time the screen starts, so the lists
			// match it.
			applyUnits(UnitFormatter.getCurrent());
		}

		private void showUnitSystemDialog() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setItems(unitSystemLabels(),  (di, position) -> {
                selectUnitSystem(UNIT_SYSTEMS[position]);
            });
			dialog.create().show();
		}

		/**
		 * Skips pressureLevel in the loop because that list now has the key "pressure_level" and
		 * is handled by setPressureLevel; throws when a unit id is not one of a list's values.
		 */
		private void applyUnits(WeatherVariableSet variables) {
            for(int i=0; i<UnitAspects.ids.length; i++) {
                String key = UnitAspects.ids[i];
                ListPreference p = (ListPreference)findPreference(key);
                if (Assertions.equal(key, "pressureLevel")) {
                    continue;
                }
                String unitId = variables.getAspectUnit(key);
                p.setValue(unitId);
                int j = p.findIndexOfValue(unitId);
                if (j == -1) {
                    throw new RuntimeException("unitIndex = -1, unitId=" + unitId + ", aspectId=" + key);
                }
                p.setSummary(Localization.translate( p.getEntries()[j].toString()));
            }

			setPressureLevel(variables.getPressureLevel());
			Preference p = findPreference("unit_system");
			p.setSummary(Localization.translate(variables.getSystemName()));
		}

        private void setPressureLevel(String id) {
            ListPreference p = (ListPreference)findPreference("pressure_level");
            p.setValue(id);
            // Any id other than "sea", including null, is summarized as "Location level".
            p.setSummary(Localization.translate("sea".equals(id) ? "Sea level" : "Location level"));
        }

		private void saveCustomUnits() {
			UnitFormatter.setSystem(unitSystem);
			WeatherVariableSet variables = UnitFormatter.getVariables("custom");
			variables.save();
		}

        /**
         * Copies every displayed aspect value plus the pressure level into the custom set; nothing
         * is persisted until saveCustomUnits runs.
         */
        private void saveCustomAspects() {
            WeatherVariableSet variables = UnitFormatter.getVariables("custom");
            for(int i=0; i<UnitAspects.ids.length; i++) {
                String key = UnitAspects.ids[i];
                if (Assertions.equal("pressureLevel", key)) {
                    continue;
                }
                ListPreference p = (ListPreference)findPreference(key);
                variables.setAspectUnit(key, p.getValue());
            }

            ListPreference p = (ListPreference)findPreference("pressure_level");
            variables.setPressureLevel(p.getValue());
        }

		private boolean onUnitSystemClicked(Preference p) {
			showUnitSystemDialog();
			// Returns false so the click is not reported as handled.
			return false;
		}

		/**
		 * Only changes the field and the screen; the choice is stored in onPause.
		 */
		private void selectUnitSystem(String unitSystem) {
			this.unitSystem = unitSystem;
			applyUnits(UnitFormatter.getVariables(unitSystem));
		}

		private void setupPressurePreference(ListPreference p) {
            String[] pressureLevels = {"sea", "location"};
            String entries[] = {Localization.translate("Sea level"), Localization.translate("Location level")};
            p.setEntries(entries);
            p.setEntryValues(pressureLevels);
            p.setOnPreferenceChangeListener(this);
            // Rekeys the preference so later lookups and stored values use "pressure_level" rather
            // than the aspect id.
            p.setKey("pressure_level");
            String title = Localization.translate(Localization.translate("Display pressure for"));
            p.setTitle(title);
		}
	}
}
