package app.backstack;

/**
 * A row of the overflow menu (OverflowMenuAdapter). type: 0 action, 1 separator, 2 advertised
 * item, 3 highlighted action. An icon (iconId, -1 for none) or an emoji is shown with the title;
 * textColor and backgroundColor hold the title and background colors (-1 leaves the default).
 */
public class ListItem {
    public int id;
    public int type;
    public int iconId = -1;
    public String title;
    public String label;
    public String emoji;
    public boolean keepIconColors;
    public boolean enabled;
    private long textColor = -1;
    private long backgroundColor = -1;
    private String tag;

    public ListItem(int id, int iconId, String title) {
        this(id, 0, iconId, title);
    }

    public ListItem(int id, int type, int iconId, String title) {
        this.id = id;
        this.type = type;
        this.iconId = iconId;
        this.title = title;
    }

    public static ListItem createSeparator() {
        return new ListItem(-1, 1, -1, null);
    }

    public int getItemId() {
        return id;
    }

    /**
     * The row type; 1 (separator) rows are not clickable.
     */
    public int getType() {
        return type;
    }

    public long getTextColor() {
        return textColor;
    }

    public void setTextColor(long color) {
        textColor = color;
    }

    public long getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(long color) {
        backgroundColor = color;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }
}
