/*
 * Combines a clock view and a forecast strip into one widget RemoteViews, both driven by the same
 * MomentModel. setSize decides whether the forecast fits below the clock and splits the height
 * between the two controllers; buildRemoteViews reads that decision to pick layout, backgrounds
 * and colors. setSettings must run before buildRemoteViews, which dereferences the stored
 * CellStyle, and setSize must run before it for the forecast to appear, since hasForecast starts
 * false.
 */
package app.clockwidget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import core.AppContext;

import app.config2.Log2;

import app.forecast.CellStyle;

import app.forecast.ForecastViewController;

import app.moment.MomentModel;

import app.theme.WidgetColors;

import app.views.ClockExtendedView;

import app.widget.forecast.ItemIntentFactory;

import app.widget.forecast.TimeIntentFactory;

import yo.app.R;

public class ClockSmallExtendedViewController {

    private boolean tall;
    private CellStyle settings;
    private TimeIntentFactory forecastSource;
    private final ClockSmallViewController smallViewController;
    private ForecastViewController layoutController;
    private ItemIntentFactory forecastData;
    /**
     * Passed to the forecast controller as its selected day on each build.
     */
    private int maxRows;
    private Context context = AppContext.getInstance().getContext();
    /**
     * Set only by setSize; while false the forecast is left out and handleIntent does nothing.
     */
    private boolean hasForecast;

    /**
     * Both child controllers share the MomentModel; the forecast drops icon and temperature
     * spacing and keeps its bottom row.
     */
    public ClockSmallExtendedViewController(MomentModel data) {
        smallViewController = new ClockSmallViewController(data);
        layoutController = new ForecastViewController(data);
        layoutController.useIconSpacing = false;
        layoutController.useTemperatureSpacing = false;
        layoutController.bottomRowEnabled = true;
    }

    public ClockSmallViewController getSmallViewController() {
        return this.smallViewController;
    }

    public void setForecastSource(TimeIntentFactory forecastSource) {
        this.forecastSource = forecastSource;
    }

    public boolean isTall() {
        return this.tall;
    }

    public void setTall(boolean tall) {
        this.tall = tall;
    }

    /**
     * Forwards the flag as compact mode to the clock, which dims its content and drops its click
     * intents, and to the forecast's onResume.
     */
    public void setHighlighted(boolean highlighted) {
        this.smallViewController.setCompact(highlighted);
        this.layoutController.onResume(highlighted);
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public RemoteViews buildRemoteViews() {
        // Only a tall widget gets clock click intents and forecast interaction.
        this.smallViewController.setCalendarEnabled(this.isTall());
        this.layoutController.setInteractionEnabled(this.isTall());
        ClockExtendedView views = new ClockExtendedView();
        int layoutId = R.layout.clock_small_extended_widget_layout;
        views.backgroundRes = this.settings.highlighted ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
        views.backgroundColor = this.settings.humidity;
        views.backgroundAlpha = this.settings.temperature;
        ClockSmallViewController mainController = this.smallViewController;
        // With a highlighted style and a forecast below, the clock uses a top-rounded background;
        // 0 leaves the clock's own choice.
        mainController.backgroundOverride = this.settings.highlighted && this.hasForecast ? R.drawable.small_widget_top_rounded_background : 0;
        boolean small = false;
        if (this.hasForecast) {
            if (this.layoutController.isTimeRowVisible()) {
                small = true;
            }
        }

        // Cleared on every build so a scheme from an earlier build with the time row does not
        // carry over.
        this.smallViewController.colorScheme = null;
        if (small) {
            WidgetColors.ColorScheme scheme = WidgetColors.createColorScheme(this.settings, true);
            this.smallViewController.colorScheme = scheme;
        }

        views.setClockView(this.smallViewController.buildRemoteViews());

        if (this.hasForecast) {
            this.layoutController.setSelectedDay(this.maxRows);
            this.layoutController.setViewProvider(this.forecastSource);
            this.layoutController.setDataListener(this.forecastData);

            views.setForecastView(this.layoutController.buildRemoteViews());
            int forecastLayoutId;

            // A visible time row picks the forecast layout, otherwise the small-forecast layout is
            // used.
            if (small) {
                forecastLayoutId = R.layout.clock_small_extended_widget_forecast_layout;
            } else {
                forecastLayoutId = R.layout.clock_small_extended_widget_small_forecast_layout;
            }

            // With the time row shown, the whole widget takes the scheme color and alpha already
            // given to the clock.
            if (small) {
                WidgetColors.ColorScheme colorScheme = this.smallViewController.colorScheme;
                views.backgroundColor = colorScheme.color;
                views.backgroundAlpha = colorScheme.alpha;
            }

            layoutId = forecastLayoutId;
        }

        views.setLayoutId(layoutId);
        return views.build();
    }

    public void handleIntent(Intent intent) {
        if (this.hasForecast) {
            this.layoutController.onReceive(intent);
        }
    }

    /**
     * Example: with minHeight 100, getMinWidth 150 and a margin of 16, height 300 passes 266, so
     * the clock gets 100 and the forecast 300 - 100 - 16 = 184; height 200 fails, and the clock
     * takes all 200.
     */
    public void setSize(int width, int height, boolean portrait) {
        int minHeight = this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height);
        this.hasForecast = false;
        if (height > minHeight) {
            this.smallViewController.setSize(width, height, portrait);

            int minWidth = this.layoutController.getMinWidth();
            int doubleContentMargin = this.context.getResources().getDimensionPixelSize(R.dimen.double_content_margin);
            if (height >= minWidth + doubleContentMargin + minHeight) {
                this.smallViewController.setSize(width, minHeight, portrait);
                this.layoutController.setSize(width, height - minHeight - doubleContentMargin, portrait);
                this.hasForecast = true;
            }
        }

        Log2.log("ClockSmallExtendedViewController", "setSize: w=%d, h=%d, forecast=%b", width, height, this.hasForecast);
        // Covers heights at or below minHeight and heights too short for the forecast.
        if (!this.hasForecast) {
            this.smallViewController.setSize(width, height, portrait);
        }

    }

    public void setForecastProvider(ItemIntentFactory forecastData) {
        this.forecastData = forecastData;
    }

    /**
     * Also hands the same style to both child controllers.
     */
    public void setSettings(CellStyle settings) {
        this.settings = settings;
        this.smallViewController.setSettings(settings);
        this.layoutController.setWeatherState(settings);
    }
}
