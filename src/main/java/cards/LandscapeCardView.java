/*
 * Builds a vertical card in code: a square centre-cropped image over a single-line centred title
 * of the same width. Focus animates the card to 110% scale and back. bind fills in the title and
 * leaves the image at a placeholder.
 */
package cards;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actionmode.LandscapeViewItem;
import app.i18n.Localization;
import tv.CardItem;
import yo.app.R;

/**
 * A TV landscape card: thumbnail with the landscape name under it; focus enlarges the card.
 */
public class LandscapeCardView extends LinearLayout {
    private final ImageView image;
    private final TextView title;

    public LandscapeCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setFocusable(true);
        setFocusableInTouchMode(true);
        float density = context.getResources().getDisplayMetrics().density;
        // Card width in pixels from 200 dp: at density 2.0 it is 400 px, used for both sides of
        // the image and for the title width.
        int size = (int) (200 * density);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(size, size));
        title = new TextView(context);
        title.setSingleLine(true);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(title, new LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOnFocusChangeListener((View v, boolean hasFocus) -> {
            float scale = hasFocus ? 1.1f : 1f;
            v.animate().scaleX(scale).scaleY(scale).setDuration(150);
        });
    }

    public void bind(CardItem card) {
        LandscapeViewItem landscape = card.getLandscape();
        // Prefers the explicit title and falls back to the landscape name. With neither, the title
        // is empty.
        String name = landscape.getTitle() != null ? landscape.getTitle() : landscape.getLandscapeName();
        title.setText(name != null ? Localization.translate(name) : "");
        image.setImageResource(R.drawable.tv_landscape_thumb_placeholder);
    }

    /**
     * Exposes the image view. bind itself only sets the placeholder.
     */
    public ImageView getImage() {
        return image;
    }
}
