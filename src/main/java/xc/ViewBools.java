package xc;

import yo.app.R;

/**
 * Boolean resources read by the location search view.
 */
public final class ViewBools {
    /** True when the layout runs right to left (values-ldrtl). */
    public static final int RTL = R.bool.is_rtl;

    private ViewBools() {
    }
}
