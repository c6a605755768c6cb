package data;

import java.util.HashMap;
import java.util.Map;

import app.i18n.Localization;

/**
 * Short display labels of unit ids ("kph" -> "km/h"). getLabel and getUnitLabel give the label as
 * is; labelFor and getKeyLabel give it translated.
 */
public final class UnitLabel {

    private static final Map<String, String> labels = new HashMap<>();

    static {
        labels.put("c", "°C");
        labels.put("f", "°F");
        labels.put("mps", "m/s");
        labels.put("kph", "km/h");
        labels.put("mph", "mph");
        labels.put("knot", "kn");
        labels.put("hpa", "hPa");
        labels.put("mmhg", "mm Hg");
        labels.put("inhg", "in Hg");
        labels.put("m", "m");
        labels.put("km", "km");
        labels.put("mile", "mi");
        labels.put("foot", "ft");
    }

    private UnitLabel() {
    }

    /**
     * The unit id itself when it has no label.
     */
    public static String getLabel(String unitId) {
        String label = labels.get(unitId);
        return label != null ? label : unitId;
    }

    public static String getUnitLabel(String unitId) {
        return getLabel(unitId);
    }

    public static String labelFor(String unitId) {
        return Localization.translate(getLabel(unitId));
    }

    public static String getKeyLabel(String unitId) {
        return Localization.translate(getLabel(unitId));
    }
}
