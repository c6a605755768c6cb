/*
 * Builds display text from the current unit set and reads framework string resources by name.
 */
package app.main;

import android.content.res.Resources;

import data.UnitFormatter;
import data.UnitLabel;
import data.WeatherVariableNames;
import data.WeatherVariableSet;

import app.device2.Assertions;

import app.i18n.Localization;

public class PressureText {
   // Lists the unit label of every weather variable except the pressure level,
   // prefixed with the unit set name unless it is the custom one
   public static String getPressureDescription() {
      WeatherVariableSet vs = UnitFormatter.getCurrentUnits();
      int n = WeatherVariableNames.ids.length;
      String s = "";

      for(int i = 0; i < n; ++i) {
         String name = WeatherVariableNames.ids[i];
         if (!Assertions.areEqual(name, "pressureLevel")) {
            // Each variable's unit id resolves to a label, which is then translated.
            String id = vs.getUnitId(name);
            if (i != 0) {
               s = s + ", ";
            }

            String label = UnitLabel.getLabel(id);
            s = s + Localization.translate(label);
         }
      }

      // A non-custom set wraps the list, e.g. set name N with labels a and b gives N (a, b).
      if (!Assertions.areEqual(vs.getId(), "custom")) {
         s = Localization.translate(vs.getName()) + " (" + s + ")";
      }

      return s;
   }

   /**
    * Looks up a string in the framework's android package; an identifier of 0 means no such
    * resource, so defaultValue is returned.
    */
   public static String getSystemString(String name, String defaultValue) {
      int id = Resources.getSystem().getIdentifier(name, "string", "android");
      return id == 0 ? defaultValue : Resources.getSystem().getString(id);
   }
}
