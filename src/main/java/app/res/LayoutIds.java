/*
 * Resolves the layout ids by name through ResourceNames once, at class load, which needs the
 * application context in AppContextHolder; a field is 0 when its layout is not in the app.
 */
package app.res;

/**
 * Layout resource ids of the screens and list items.
 */
public final class LayoutIds {
    /**
     * Field names mix styles, but only the string argument selects the resource, e.g.
     * categoryPlaceholder reads "category_placeholder"; renaming a field leaves the lookup
     * unchanged.
     */
    public static final int BANNER = ResourceNames.id("layout", "banner");
    public static final int ITEM_FIRST = ResourceNames.id("layout", "item_first");
    public static final int ITEM_OTHER = ResourceNames.id("layout", "item_other");
    public static final int activity_current_weather_settings = ResourceNames.id("layout", "activity_current_weather_settings");
    public static final int categoryPlaceholder = ResourceNames.id("layout", "category_placeholder");
    /**
     * A different resource from DialogIds.checkedPropertyLayout, which looks up
     * "checked_property_layout".
     */
    public static final int checkedPropertyView = ResourceNames.id("layout", "checked_property_view");
    public static final int locationPickerActivity = ResourceNames.id("layout", "location_picker_activity");
    public static final int locationPropertiesActivity = ResourceNames.id("layout", "location_properties_activity");
    public static final int location_properties_fragment = ResourceNames.id("layout", "location_properties_fragment");
    public static final int propertyListItem = ResourceNames.id("layout", "property_list_item");
    public static final int singleChoiceWithOk = ResourceNames.id("layout", "single_choice_with_ok");
    public static final int stationsMap = ResourceNames.id("layout", "stations_map");
    public static final int stationsMapFragment = ResourceNames.id("layout", "stations_map_fragment");
    public static final int thumbnailItem = ResourceNames.id("layout", "thumbnail_item");
    public static final int weatherPropertiesFragment = ResourceNames.id("layout", "weather_properties_fragment");

    private LayoutIds() {
    }
}
