package app.forecast;

import android.widget.RemoteViews;

import app.widget.forecast.ViewsDecorator;

import yo.app.R;

/**
 * The extra column at the end of a forecast strip that holds the refresh and configuration
 * buttons; the owning widget wires them through its decorator.
 */
public class ForecastAdditionalCell extends ForecastCell {
    private ViewsDecorator decorator;

    public ForecastAdditionalCell() {
        showIcon = false;
    }

    public void setDecorator(ViewsDecorator decorator) {
        this.decorator = decorator;
    }

    @Override
    public RemoteViews createViews() {
        RemoteViews views = new RemoteViews(this.context.getPackageName(), R.layout.forecast_widget_additional_cell);
        applyBackground(views, showDayBackground);
        if (decorator != null) {
            decorator.decorate(views);
        }
        return views;
    }
}
