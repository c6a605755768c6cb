/*
 * Turns the public style and content fields into a fresh RemoteViews of layoutId on each
 * createViews call, so every field must be set before that call. bindDay fills the day name,
 * temperature and icon, and applyBackground tints the day background. Both read the shared fields
 * context, textColor, alpha and tintColor from ForecastCellBase. ForecastAdditionalCell reuses
 * applyBackground for its own layout.
 */
package app.forecast;

import android.app.PendingIntent;
import android.view.View;
import android.widget.RemoteViews;

import app.alarms.DensityUtils;
import app.views.RemoteViewHelper;
import app.widget.icons.WidgetIconHelper;

import yo.app.R;

/**
 * One day column of a forecast strip: day name and date, temperature and weather icon over a
 * tinted rounded background. The view controller fills the fields, createViews draws them.
 */
public class ForecastCell extends ForecastCellBase {
    public String iconName;
    public int iconLevel;
    public int backgroundResource = R.drawable.widget_rect_background;
    public PendingIntent dayClickIntent;
    public boolean showDayBackground = true;
    public boolean showIcon = true;
    public String dateText;
    public String temperatureText;
    /**
     * Width in pixels, compared against minWidthDp converted to pixels; 0 means unknown and never
     * shrinks the texts.
     */
    public int currentWidth;
    /**
     * Below this width (dp) the texts get the smaller sizes below.
     */
    public int minWidthDp = 48;
    public int nameTextSizeDp = 12;
    public int temperatureTextSizeDp = 13;

    protected int cellHeight;
    /**
     * A value of -1 or any negative means no fixed alpha, so applyBackground falls back to the
     * style alpha.
     */
    protected int cellAlpha = -1;
    protected int iconPadding;
    protected boolean hasData = true;
    protected int dividerColor;
    protected boolean highlighted;
    protected int separatorWidth;
    protected boolean temperatureVisible = true;
    protected boolean selected;
    protected Object astro;

    @Override
    public RemoteViews createViews() {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), this.layoutId);
        bindDay(views);
        applyBackground(views, showDayBackground);
        if (this.dayClickIntent != null) {
            views.setOnClickPendingIntent(R.id.day_container, this.dayClickIntent);
        }
        return views;
    }

    private void bindDay(RemoteViews views) {
        // Example: minWidthDp 48 at density 2 gives 96 px, so a currentWidth of 80 switches both
        // texts to the smaller sizes.
        boolean small = this.currentWidth != 0 && this.currentWidth < DensityUtils.dpToPx(context, minWidthDp);
        // The today label is always hidden and the date always shown, so every column renders as
        // an ordinary day.
        views.setViewVisibility(R.id.today_name, View.GONE);
        views.setTextViewText(R.id.day_name, dateText);
        views.setViewVisibility(R.id.day_name, View.VISIBLE);
        views.setTextColor(R.id.day_name, textColor);
        // This replaces the colour set just above with the half-opacity variant, so the day name
        // ends up at alpha 128.
        applyTextAlpha(views, R.id.day_name);
        if (small) {
            RemoteViewHelper.setTextSizeDp(views, R.id.day_name, nameTextSizeDp);
        }
        // INVISIBLE rather than GONE keeps the temperature row's height when there is no data or
        // the text is null.
        boolean temperatureShown = hasData && temperatureVisible && temperatureText != null;
        views.setViewVisibility(R.id.day_temperature, temperatureShown ? View.VISIBLE : View.INVISIBLE);
        if (temperatureShown) {
            views.setTextViewText(R.id.day_temperature, temperatureText);
            views.setTextColor(R.id.day_temperature, textColor);
            if (small) {
                RemoteViewHelper.setTextSizeDp(views, R.id.day_temperature, temperatureTextSizeDp);
            }
        }
        // INVISIBLE keeps the icon's space so the columns stay aligned.
        boolean iconShown = showIcon && hasData && iconLevel > 0;
        views.setViewVisibility(R.id.day_weather_icon, iconShown ? View.VISIBLE : View.INVISIBLE);
        if (iconShown) {
            // The icon resource is chosen by offsetting the default icon by iconLevel, so a level
            // of 0 or below hides the icon instead.
            WidgetIconHelper.INSTANCE.applyIconSet(views, R.id.day_weather_icon, iconName, WidgetIconHelper.INSTANCE.getDefaultIcon() + iconLevel);
        }
        // A padding of 0 leaves the layout's own icon padding untouched.
        if (iconPadding != 0) {
            views.setViewPadding(R.id.day_weather_icon, iconPadding, iconPadding, iconPadding, iconPadding);
        }
    }

    /**
     * The day background: a tinted rounded rectangle, alpha from the cell style (or the fixed
     * cell alpha 0..255 when set), opaque tint colour.
     */
    protected void applyBackground(RemoteViews views, boolean visible) {
        views.setViewVisibility(R.id.day, visible ? View.VISIBLE : View.INVISIBLE);
        if (!visible) {
            return;
        }
        views.setImageViewResource(R.id.day, backgroundResource);
        // With no fixed alpha, a style alpha of 0.5 gives (int) 127.5 = 127. When the cell is
        // selected, only a fixed alpha is doubled, and it is capped: 100 becomes 200, and 200
        // becomes 255.
        int a = cellAlpha >= 0 ? cellAlpha : (int) (alpha * 255);
        if (selected && cellAlpha >= 0) {
            a = Math.min(255, a * 2);
        }
        RemoteViewHelper.setAlpha(views, R.id.day, a);
        // OR-ing in 0xFF000000 makes the tint opaque whatever alpha byte tintColor carries, so
        // only the alpha computed above fades the background.
        RemoteViewHelper.setColorFilter(views, R.id.day, 0xFF000000 | tintColor);
    }

    /**
     * Secondary texts are drawn at half opacity of the text colour.
     */
    protected void applyTextAlpha(RemoteViews views, int viewId) {
        // Keeps the RGB of textColor and sets its alpha byte to 0x80; for example, white
        // 0xFFFFFFFF becomes 0x80FFFFFF.
        int color = (0x80 << 24) | (0xFFFFFF & textColor);
        views.setTextColor(viewId, color);
    }

    public void setCellHeight(int value) {
        this.cellHeight = value;
    }

    /**
     * Fixed background alpha 0..255, or -1 to use the style alpha.
     */
    public void setAlpha(int value) {
        // Values above 255 are not clamped here; the selected case caps them at 255 only after
        // doubling.
        this.cellAlpha = value;
    }

    public void setIconPadding(int value) {
        this.iconPadding = value;
    }

    public void setHasData(boolean value) {
        this.hasData = value;
    }

    public void setDividerColor(int value) {
        this.dividerColor = value;
    }

    public void setHighlighted(boolean value) {
        this.highlighted = value;
    }

    public void setSeparatorWidth(int value) {
        this.separatorWidth = value;
    }

    public void setTemperatureVisible(boolean value) {
        this.temperatureVisible = value;
    }

    public void setTemperatureText(String value) {
        this.temperatureText = value;
    }

    public void setSelected(boolean value) {
        this.selected = value;
    }

    public void setDateText(String value) {
        this.dateText = value;
    }

    public void setAstro(Object value) {
        this.astro = value;
    }

    public void setClickIntent(PendingIntent intent) {
        this.dayClickIntent = intent;
    }
}
