package data;

import app.i18n.Localization;

/**
 * The rows of the units screen: aspect keys and their captions, in the same order.
 */
public final class UnitKeys {
    public static final String[] keys = UnitAspects.ids;
    public static final String[] labels = UnitAspects.labels;

    private UnitKeys() {
    }

    /**
     * The translated caption of a key; the key itself when it is unknown.
     */
    public static String getTitle(String key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) return Localization.translate(labels[i]);
        }
        return key;
    }
}
