/*
 * A vertical, centered button made of an icon above an optional caption, inflated from its own
 * layout into itself at construction. Setters change the icon from a resource or a drawable, the
 * caption, and the enabled state.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import yo.app.R;

public class BottomBarButton extends LinearLayout {
    private ImageView iconView;
    private TextView captionView;

    public BottomBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    private void initViews() {
        this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_bar_button, this, true);
        this.iconView = (ImageView) this.findViewById(R.id.image);
        this.captionView = (TextView) this.findViewById(R.id.caption);
        // Children may draw beyond this layout's bounds.
        this.setClipChildren(false);
    }

    /**
     * Loads the resource as a vector drawable with the current theme. It relies on the layout's
     * image view being an AppCompatImageView, or the cast fails.
     */
    public void setButtonDrawable(int res) {
        ((AppCompatImageView) this.iconView).setImageDrawable(VectorDrawableCompat.create(this.getContext().getResources(), res, this.getContext().getTheme()));
    }

    public void setButtonDrawable(Drawable drawable) {
        this.iconView.setImageDrawable(drawable);
    }

    public void setCaption(String caption) {
        this.captionView.setText(caption);
        // Null and empty captions collapse the text view, so the icon stays centered alone.
        this.captionView.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the icon mirrors the enabled state; the caption keeps its own.
        this.iconView.setEnabled(enabled);
    }
}
