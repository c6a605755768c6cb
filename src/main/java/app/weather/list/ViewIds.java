/*
 * Gathers the view ids that the settings, location and station screens look up into one class in
 * this package. Each constant equals the R.id field of the same name. The class holds only these
 * constants and cannot be instantiated.
 */
package app.weather.list;

import yo.app.R;

/**
 * View ids of the settings, location and station screens (see res/values/ids_p10.xml and the
 * screens' layouts).
 */
public final class ViewIds {
    /**
     * Each name matches its resource id exactly, so renaming an id in a layout or ids file breaks
     * the build here until the matching line follows. Spellings such as erro_message and
     * vellaFenContainer must stay exactly as the resources have them.
     */
    public static final int action_button = R.id.action_button;
    /**
     * The fields are kept in ASCII order of name, where capitals sort before the underscore; a new
     * id goes in at its place.
     */
    public static final int action_make_home = R.id.action_make_home;
    public static final int action_rename = R.id.action_rename;
    public static final int advanced_caption = R.id.advanced_caption;
    public static final int advanced_section = R.id.advanced_section;
    public static final int back_button = R.id.back_button;
    public static final int badge = R.id.badge;
    public static final int badge_progress = R.id.badge_progress;
    public static final int badge_text = R.id.badge_text;
    public static final int button = R.id.button;
    public static final int clear_button = R.id.clear_button;
    public static final int drag_handle = R.id.drag_handle;
    public static final int editor = R.id.editor;
    public static final int erro_message = R.id.erro_message;
    public static final int error_section = R.id.error_section;
    public static final int footer = R.id.footer;
    public static final int hint_section = R.id.hint_section;
    public static final int hint_text = R.id.hint_text;
    public static final int home_location_name = R.id.home_location_name;
    public static final int home_properties = R.id.home_properties;
    public static final int icon = R.id.icon;
    public static final int image_home = R.id.image_home;
    public static final int info_button = R.id.info_button;
    public static final int landscape_name = R.id.landscape_name;
    public static final int landscape_section = R.id.landscape_section;
    public static final int landscape_title = R.id.landscape_title;
    public static final int list = R.id.list;
    /**
     * By that order the camel-case locationIdBlock, locationPickerContainer and
     * locationPropertiesContainer come before location_id.
     */
    public static final int locationIdBlock = R.id.locationIdBlock;
    public static final int locationPickerContainer = R.id.locationPickerContainer;
    public static final int locationPropertiesContainer = R.id.locationPropertiesContainer;
    public static final int location_id = R.id.location_id;
    public static final int location_id_title = R.id.location_id_title;
    public static final int locked = R.id.locked;
    public static final int mapContainer = R.id.mapContainer;
    public static final int message = R.id.message;
    public static final int name = R.id.name;
    public static final int no_results_section = R.id.no_results_section;
    public static final int override_season = R.id.override_season;
    public static final int override_season_label = R.id.override_season_label;
    /**
     * Generic ids such as button, icon, title and name may appear in several layouts. A lookup
     * returns the first match under the view it is called on, so search from the right parent.
     */
    public static final int progress = R.id.progress;
    public static final int progress_section = R.id.progress_section;
    public static final int radio = R.id.radio;
    public static final int retry_button = R.id.retry_button;
    public static final int season_name = R.id.season_name;
    public static final int season_section = R.id.season_section;
    public static final int selectButton = R.id.selectButton;
    public static final int separator = R.id.separator;
    public static final int stationDescriptionContainer = R.id.stationDescriptionContainer;
    public static final int stationDistance = R.id.stationDistance;
    public static final int stationName = R.id.stationName;
    public static final int subtitle = R.id.subtitle;
    /**
     * suggestion_list sorts before suggestions_section because the underscore precedes the letter
     * s.
     */
    public static final int suggestion_list = R.id.suggestion_list;
    public static final int suggestions_section = R.id.suggestions_section;
    public static final int summary = R.id.summary;
    public static final int temperature = R.id.temperature;
    /**
     * Because the values equal the R.id fields, ViewIds.title and R.id.title can be mixed freely
     * in the same lookup.
     */
    public static final int title = R.id.title;
    public static final int toolbar = R.id.toolbar;
    public static final int use_current = R.id.use_current;
    public static final int vellaFenContainer = R.id.vellaFenContainer;
    public static final int voice_button = R.id.voice_button;
    public static final int weather_caption = R.id.weather_caption;
    public static final int weather_container = R.id.weather_container;
    public static final int weather_icon = R.id.weather_icon;

    private ViewIds() {
    }
}
