package xc;

import yo.app.R;

/**
 * Dimension resources read by the location search view.
 */
public final class ViewDimens {
    public static final int MATERIAL_ICON_PADDING = R.dimen.material_icon_padding;

    private ViewDimens() {
    }
}
