package app.forecast;

import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import yo.app.R;

/**
 * Collects the pieces of a forecast strip: the day cells (row "days_row"), the time cells that
 * ForecastTimeController hands over one by one (row "time_row") and the optional current-weather
 * panel ("widget_data_container"), then builds them into one RemoteViews of its layout.
 */
public class ForecastTimeListener extends ForecastCellBase {
    private final List<ForecastCellBase> dayCells = new ArrayList<>();
    private final List<ForecastCellBase> timeCells = new ArrayList<>();
    private ForecastCellBase widgetData;
    private boolean timeRowVisible;

    public void reset() {
        dayCells.clear();
        timeCells.clear();
        widgetData = null;
        timeRowVisible = false;
    }

    public void setTimeRowVisible(boolean value) {
        this.timeRowVisible = value;
    }

    public void addCell(ForecastCellBase cell) {
        dayCells.add(cell);
    }

    public void setWidgetData(ForecastCellBase data) {
        this.widgetData = data;
    }

    /**
     * Called by ForecastTimeController for every time cell as soon as it is built.
     */
    public void onCellReady(ForecastSimpleCell cell) {
        if (cell.layoutId == 0) {
            cell.setLayoutId(R.layout.forecast_widget_time_cell);
        }
        timeCells.add(cell);
    }

    public List<ForecastCellBase> getDayCells() {
        return dayCells;
    }

    public List<ForecastCellBase> getTimeCells() {
        return timeCells;
    }

    @Override
    public RemoteViews createViews() {
        int layout = this.layoutId != 0 ? this.layoutId : R.layout.forecast_widget_layout;
        RemoteViews views = new RemoteViews(this.context.getPackageName(), layout);
        views.removeAllViews(R.id.days_row);
        for (ForecastCellBase cell : dayCells) {
            views.addView(R.id.days_row, cell.createViews());
        }
        views.removeAllViews(R.id.time_row);
        views.setViewVisibility(R.id.time_row, timeRowVisible ? android.view.View.VISIBLE : android.view.View.GONE);
        if (timeRowVisible) {
            for (ForecastCellBase cell : timeCells) {
                views.addView(R.id.time_row, cell.createViews());
            }
        }
        views.removeAllViews(R.id.widget_data_container);
        views.setViewVisibility(R.id.widget_data_container, widgetData != null ? android.view.View.VISIBLE : android.view.View.GONE);
        if (widgetData != null) {
            views.addView(R.id.widget_data_container, widgetData.createViews());
        }
        return views;
    }
}
