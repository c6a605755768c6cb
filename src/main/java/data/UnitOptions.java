package data;

import java.util.Map;

/**
 * The choices offered for each aspect in the unit settings.
 */
public final class UnitOptions {

    private static final UnitOptions instance = new UnitOptions();

    private UnitOptions() {
    }

    public static UnitOptions getInstance() {
        return instance;
    }

    /**
     * Unit id -> factor, in display order.
     */
    public Map<String, Object> getOptions(String aspect) {
        return UnitRegistry.getInstance().getUnits(aspect);
    }
}
