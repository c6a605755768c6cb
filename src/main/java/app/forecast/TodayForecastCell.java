/*
 * Renders the first cell of the forecast row as RemoteViews, inflating the inherited layoutId.
 * showLocation picks one of two bodies: a today view with the translated "Today" label, the
 * location name and an optional date, or a compact day view with the label, temperature and icon.
 * The background is applied after either body. A click intent goes on the day container only when
 * one is set, and a day background color is added when showDayBackground is on.
 * ForecastViewController sets showLocation from the time row's visibility and always sets
 * showTodayDate to true.
 */
package app.forecast;

import android.view.View;
import android.widget.RemoteViews;

import app.alarms.DensityUtils;
import app.i18n.Localization;
import app.views.RemoteViewHelper;
import app.widget.icons.WidgetIconHelper;

import yo.app.R;

public class TodayForecastCell extends ForecastCell {
    private boolean showTodayDate;
    private String locationName;
    private boolean showLocation;

    @Override
    public RemoteViews createViews() {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), this.layoutId);

        if (showLocation) {
            bindTodayView(views);
        } else {
            bindDayView(views);

        }

        applyBackground(views, showDayBackground);
        if (this.dayClickIntent != null) {
            views.setOnClickPendingIntent(R.id.day_container, this.dayClickIntent);
        }
        if (showDayBackground) {
            RemoteViewHelper.setBackgroundColor(views, R.id.day, this.backgroundColor);
        }

        return views;
    }

    private void bindTodayView(RemoteViews views) {
        String t = Localization.translate("Today");
        views.setTextViewText(R.id.today_name, t);
        views.setViewVisibility(R.id.today_name, View.VISIBLE);

        views.setTextViewText(R.id.location_name, locationName);
        // Always VISIBLE here, since this method runs only when showLocation is true.
        views.setViewVisibility(R.id.location_name, this.showLocation ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.today_date, showTodayDate ? View.VISIBLE : View.GONE);
        if (showTodayDate) {
            views.setTextViewText(R.id.today_date, this.dateText);
            applyTextAlpha(views, R.id.today_date);
        }
        views.setTextColor(R.id.location_name, textColor);
        views.setTextColor(R.id.today_name, textColor);
    }

    protected void bindDayView(RemoteViews views) {
        // Below minWidthDp, converted to pixels, the label and the temperature switch to the
        // smaller dp text sizes.
        boolean small = this.currentWidth < DensityUtils.dpToPx(context, minWidthDp);
        views.setTextViewText(R.id.today_name, Localization.translate("Today"));
        if (small) {
            RemoteViewHelper.setTextSizeDp(views, R.id.today_name, nameTextSizeDp);
        }
        views.setViewVisibility(R.id.today_name, View.VISIBLE);
        applyTextAlpha(views, R.id.today_name);
        // The day name is hidden because the translated "Today" label takes its place.
        views.setViewVisibility(R.id.day_name, View.GONE);
        views.setTextViewText(R.id.day_temperature, this.temperatureText);
        views.setTextColor(R.id.day_temperature, this.textColor);
        views.setViewVisibility(R.id.day_temperature, View.VISIBLE);
        if (small) {
            RemoteViewHelper.setTextSizeDp(views, R.id.day_temperature, this.temperatureTextSizeDp);
        }
        // INVISIBLE keeps the icon's space when showIcon is false.
        int iconViewVisibility = (this.showIcon) ? View.VISIBLE : View.INVISIBLE;
        views.setViewVisibility(R.id.day_weather_icon, iconViewVisibility);
        if (iconViewVisibility == View.VISIBLE) {
            String iconName = this.iconName;
            // The level passed is the helper's default icon plus iconLevel.
            WidgetIconHelper.INSTANCE.applyIconSet(views, R.id.day_weather_icon, iconName, WidgetIconHelper.INSTANCE.getDefaultIcon() + this.iconLevel);
        }
    }

    public void setLocationName(String name) {
        this.locationName = name;
    }

    public void setShowTodayDate(boolean value) {
        this.showTodayDate = value;
    }

    public void setShowLocation(boolean value) {
        this.showLocation = value;
    }
}
