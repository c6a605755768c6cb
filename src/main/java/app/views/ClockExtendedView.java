/*
 * Builds a widget's RemoteViews from a layout, a tinted background image and up to two cells, each
 * placed in its own container. Callers set the public background fields and the cells, then call
 * build(), which makes a new tree from the current values on every call.
 */
package app.views;

import android.content.Context;
import android.widget.RemoteViews;

import app.forecast.ForecastCellBase;
import core.AppContext;

import yo.app.R;

/**
 * The small clock widget with a forecast under it: one background behind a clock part
 * ("clock_container") and an optional forecast part ("forecast_container").
 */
public class ClockExtendedView {
    public int backgroundRes;
    public int backgroundColor;
    /**
     * A fraction from 0 to 1, scaled to 0..255 when built, so 0.5 gives 127.
     */
    public float backgroundAlpha = 1f;

    private final Context context = AppContext.getInstance().getContext();
    private int layoutId = R.layout.clock_small_extended_widget_layout;
    private ForecastCellBase clockView;
    private ForecastCellBase forecastView;

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setClockView(ForecastCellBase view) {
        this.clockView = view;
    }

    public void setForecastView(ForecastCellBase view) {
        this.forecastView = view;
    }

    public RemoteViews build() {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        if (backgroundRes != 0) {
            views.setImageViewResource(R.id.widget_background, backgroundRes);
        }
        RemoteViewHelper.setAlpha(views, R.id.widget_background, (int) (backgroundAlpha * 255));
        // The colour is forced opaque, so 0x80336699 tints like 0xFF336699; transparency comes
        // only from backgroundAlpha.
        RemoteViewHelper.setColorFilter(views, R.id.widget_background, 0xFF000000 | backgroundColor);
        // Clearing first drops whatever the layout itself puts in the container, so a null cell
        // leaves it empty.
        views.removeAllViews(R.id.clock_container);
        if (clockView != null) {
            views.addView(R.id.clock_container, clockView.createViews());
        }
        views.removeAllViews(R.id.forecast_container);
        if (forecastView != null) {
            views.addView(R.id.forecast_container, forecastView.createViews());
        }
        return views;
    }
}
