package res;

import yo.app.R;

/**
 * Dimension resources of the location list rows.
 */
public final class ResDimens {
    public static final int action_icon_padding = R.dimen.action_icon_padding;

    private ResDimens() {
    }
}
