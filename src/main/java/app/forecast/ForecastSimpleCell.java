/*
 * Turns the public fields of one simple forecast cell into a RemoteViews tree. createViews
 * inflates the inherited layoutId in the app's own package, then binds the time, the title, the
 * weather icon, the alpha and tint, the click intent and the background in that order, so every
 * field must be set before it runs. A null textColor leaves the layout's own text colors.
 */
package app.forecast;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import app.views.RemoteViewHelper;
import app.widget.icons.WidgetIconHelper;

import yo.app.R;

public class ForecastSimpleCell extends ForecastCellBase {
    public CharSequence timeText;
    public CharSequence titleText;
    public String iconName;
    public int iconLevel;
    public int iconResource;
    public boolean fadeEnabled;
    public Integer textColor;
    public int cellStyle;
    public PendingIntent clickIntent;

    @Override
    public RemoteViews createViews() {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), this.layoutId);

        bindTime(views);
        bindTitle(views);
        bindWeatherIcon(views);
        applyCellAlpha(views);
        views.setOnClickPendingIntent(R.id.cell, clickIntent);
        RemoteViewHelper.setBackgroundColor(views, R.id.cell, cellStyle);

        return views;
    }

    private void bindTitle(RemoteViews views) {
        boolean titleVisible = this.titleText != null;
        if (titleVisible) {
            views.setTextViewText(R.id.t, this.titleText);
            if (this.textColor != null) {
                views.setTextColor(R.id.t, this.textColor);
            }
            views.setViewVisibility(R.id.t, View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so a cell without a title keeps the title's space.
            views.setViewVisibility(R.id.t, View.INVISIBLE);
        }
    }

    private void bindTime(RemoteViews views) {
        // Only an empty string collapses the time view; a null timeText leaves it visible.
        int visibility = ("".equals(timeText)) ? View.GONE : View.VISIBLE;
        views.setViewVisibility(R.id.time, visibility);
        views.setTextViewText(R.id.time, timeText);
        if (this.textColor != null) {
            // Half opacity by default. With fading on and the cell alpha at most 0.4, opacity
            // becomes 1 - alpha capped at 0.9: alpha 0.2 gives round(0.8 * 255) = 204, and alpha
            // 0.05 gives round(0.9 * 255) = 230.
            int alphaMask = 128;
            if (fadeEnabled && this.alpha <= 0.4f) {
                alphaMask = Math.round(Math.min(1 - this.alpha, 0.9f) * 255);
            }
            // Keeps the RGB bits of the field color and replaces its alpha byte with the mask.
            int textColor = alphaMask << 24 | (0xFFFFFF & this.textColor);
            views.setTextColor(R.id.time, textColor);
        }
    }

    private void bindWeatherIcon(RemoteViews views) {
        // A level of zero or less hides the icon but keeps its space.
        boolean iconVisible = this.iconLevel > 0;
        int iconViewVisibility = iconVisible ? View.VISIBLE : View.INVISIBLE;
        views.setViewVisibility(R.id.i, iconViewVisibility);
        if (iconVisible) {
            WidgetIconHelper.INSTANCE.applyIconSet(views, R.id.i, iconName, iconLevel);
        }
    }

    protected void applyCellAlpha(RemoteViews views) {
        // The cast truncates, so alpha 0.5 gives 127; setting the top byte makes the tint opaque.
        int barAlphaByte = (int) (this.alpha * 255);
        views.setInt(R.id.cell, "setAlpha", barAlphaByte);
        views.setInt(R.id.cell, "setColorFilter", 0xFF000000 | tintColor);

        views.setImageViewResource(R.id.cell, iconResource);
    }
}
