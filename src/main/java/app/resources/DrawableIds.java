package app.resources;

/**
 * Drawable resource id constants referenced by name.
 */
public final class DrawableIds {
    public static final int firstId = 2131230922;
    public static final int secondId = 2131231187;
    public static final int thirdId = 2131231222;
}
