/*
 * Resolves view and menu item ids by name at class load through ResourceNames; 0 marks a missing
 * id.
 */
package app.res;

/**
 * View and menu item ids.
 */
public final class MenuItemIds {
    public static final int DELETE = ResourceNames.id("id", "delete");
    public static final int PROPERTIES = ResourceNames.id("id", "properties");
    public static final int SHARE = ResourceNames.id("id", "share");
    public static final int SKY_EDITOR = ResourceNames.id("id", "sky_editor");
    public static final int okButton = ResourceNames.id("id", "ok_button");
    public static final int radioButton = ResourceNames.id("id", "radio_button");
    /**
     * The field names differ from the resources: subtitleText reads "summary" and titleText reads
     * "title", the same ids as InputIds.summary and InputIds.title.
     */
    public static final int subtitleText = ResourceNames.id("id", "summary");
    public static final int thumbnailImage = ResourceNames.id("id", "thumbnail_image");
    public static final int thumbnails = ResourceNames.id("id", "thumbnails");
    public static final int titleText = ResourceNames.id("id", "title");

    private MenuItemIds() {
    }
}
