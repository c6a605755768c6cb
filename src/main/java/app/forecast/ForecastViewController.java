/*
 * Lays out and fills a row of daily forecast cells for a home-screen widget. setSize stores the
 * widget size, decides whether the time row and the additional section fit, and rebuilds the
 * layout config. buildRemoteViews rebuilds that config again, creates a today cell plus one cell
 * per remaining column, styles and binds each from the shared weatherState, location and moment,
 * and hands them to a ForecastTimeListener, which it returns. setWeatherState must run before
 * either of them, because both read weatherState. onReceive and onTimeChanged move the shared
 * Moment in response to widget clicks and time-change events.
 */
package app.forecast;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.alarms.DensityUtils;
import app.config2.DebugFlags;
import app.config2.ErrorReporter;
import app.core.HostController;
import app.core.MomentChangeEvent;
import app.data2.FloatEntity;
import app.datetime.TimeUtils;
import app.device2.Assertions;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import app.i18n.DayMonthNames;
import app.i18n.Localization;
import app.location.LocationController;
import app.moment.MomentModel;
import app.notification.NotificationColors;
import core.AppContext;
import app.config2.Log2;
import app.scene.control.TimeState;
import app.timeline.ForecastWeather;
import app.widget.forecast.ItemIntentFactory;
import app.widget.forecast.TimeIntentFactory;
import app.widget.forecast.ViewsDecorator;
import app.widget.inspector.SmallWidgetBuilder;
import app.widget.shading.Shading;
import clock.layout.ClockSmallViewConfigurator;
import clock.layout.TextRowLayout;
import data.UnitFormatter;
import weather.CurrentWeather;
import weather.ForecastInterval;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.mp.time.Moment;

import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;

public class ForecastViewController {
    private final MomentModel model;
    private final Moment localMoment;
    private boolean useFixedTemperature;
    private TextRowLayout dayDataCache;
    /**
     * Threshold in dp: sizes at or above it count as large, and the additional section needs a
     * height above this plus 70 dp, which is 212 dp by default.
     */
    public int cellMinWidthDp = 142;
    private ClockSmallViewConfigurator temperatureCache;
    public Signal<Event> dayRowCache = new Signal<>();
    public boolean useIconSpacing = true;
    public boolean useTemperatureSpacing = true;
    /**
     * Rebuilt by buildLayoutConfig. applyCellStyle and buildRemoteViews read it only after that
     * rebuild has run.
     */
    private ForecastLayoutConfig layout;
    private boolean additionalSectionVisible;
    private CellStyle weatherState;
    /**
     * Holds the pixel width given to setSize. The -1 start makes the first setSize call with a
     * real width differ from the stored size.
     */
    private int widthDp = -1;
    private int heightDp;
    /**
     * True until setSize measures the height. False hides the time row and switches cells to the
     * no-time-bar layouts.
     */
    private boolean timeRowVisible = true;
    private boolean interactionEnabled = true;
    public boolean bottomRowEnabled;
    private ForecastTimeController cellBuilder;
    private TimeIntentFactory viewProvider;
    private Context context = AppContext.getInstance().getContext();
    private List<ForecastCell> cells;
    /**
     * Cell index treated as selected. When the time row is hidden, bindCell marks every cell as
     * selected.
     */
    private int selectedDay;
    private boolean additionalSection;
    private final SmallWidgetBuilder cellUpdater;
    private ViewsDecorator itemProvider;
    private final LocationController weatherContext;
    private final WeatherIconPicker iconPicker;

    public ForecastViewController(MomentModel mvWeatherContext) {
        new Date();
        this.cells = new ArrayList<>();
        this.model = mvWeatherContext;
        this.localMoment = mvWeatherContext.moment;
        this.weatherContext = mvWeatherContext.getLocation();
        this.cellBuilder = new ForecastTimeController(this.localMoment, this.weatherContext);
        this.cellUpdater = new SmallWidgetBuilder(this.model, this.weatherContext);
        this.iconPicker = new WeatherIconPicker();
        this.dayDataCache = new TextRowLayout(AppContext.getInstance().getContext());
        this.temperatureCache = new ClockSmallViewConfigurator(AppContext.getInstance().getContext());
    }

    /**
     * Measures sample text to size the columns, picks the cell layouts, counts how many day cells
     * fit and derives the background color, storing the result in layout. It reads widthDp,
     * heightDp, timeRowVisible, additionalSection and weatherState.
     */
    private void buildLayoutConfig() {
        ForecastLayoutConfig layout = new ForecastLayoutConfig();
        // This dp value comes from the stored height, and it is the value that isLargeWidth tests
        // below.
        int widthDp = DensityUtils.pxToDp(this.context, this.heightDp);
        TextRowLayout textRowLayout = this.dayDataCache;
        // First measurement: 8 dp padding, the icon size, the formatter's sample text repeated
        // twice with the same plus sign or degree sign that real values get, and 2 dp. The total
        // is the width of one day cell in the smaller layouts.
        textRowLayout.clear();
        textRowLayout.addDpItem(8, 0, true);
        textRowLayout.addItem(this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_lower_day_cell_icon_size), 0, true);
        String string = this.temperatureCache.getSampleText();
        String sampleText = string + string;
        boolean richStyle = UnitFormatter.getInstance().isPlusPrefix();
        if (richStyle) {
            sampleText = "+" + sampleText;
        } else {
            sampleText = sampleText + "°";
        }
        int textSize = this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_lower_day_cell_temperature_size);
        textRowLayout.addText(textSize, sampleText, true);
        textRowLayout.addDpItem(2, 0, true);
        int cellWidth = textRowLayout.getTotalWidth();
        // Second measurement reuses the same row object to get the width of today's date label,
        // which is subtracted from the available width below.
        textRowLayout.clear();
        textRowLayout.addDpItem(8, 0, true);
        String language = Localization.getLanguage();
        String sampleText2 = Localization.toLanguageCode(language);
        textRowLayout.addText(this.context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_lower_live_cell_day_name_size), DayMonthNames.formatDate(this.localMoment.getDayStart(), sampleText2), true);
        int dayNameWidth = textRowLayout.getTotalWidth();
        int timeCellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
        int timeCellLayout = R.layout.forecast_widget_time_cell_smaller;
        boolean fadeEnabled = this.timeRowVisible;
        int liveCellLayout;
        int dayCellLayout;
        // Smaller layouts are used only when the size is below cellMinWidthDp and the time row
        // shows. Otherwise the regular layouts are used, and fixed cell widths from resources
        // replace the measured width.
        if (!this.isLargeWidth(widthDp) && fadeEnabled) {
            liveCellLayout = R.layout.forecast_widget_live_day_cell_smaller;
            dayCellLayout = R.layout.forecast_widget_day_cell_smaller;
        } else {
            liveCellLayout = R.layout.forecast_widget_live_day_cell;
            dayCellLayout = R.layout.forecast_widget_day_cell;
            timeCellLayout = R.layout.forecast_widget_time_cell;
            cellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            timeCellWidth = this.context.getResources().getDimensionPixelSize(R.dimen.forecast_time_cell_width);
        }
        // Without a time row the no-time-bar variants win whatever the size.
        if (!fadeEnabled) {
            liveCellLayout = R.layout.forecast_widget_live_day_cell_no_time_bar;
            dayCellLayout = R.layout.forecast_widget_day_cell_no_time_bar;
        }
        int widthDp2 = this.widthDp;
        boolean additionalSection = this.additionalSection;
        int dailySize = this.weatherContext.updater.forecastCache.getDayCount();
        // One forecast day goes to the today cell, so at most dayCount - 1 further cells are
        // added; 5 is used when no days are cached.
        int maxCellCount = dailySize > 0 ? dailySize - 1 : 5;
        // In pixels: the stored width minus the date label, and minus the config button's touch
        // width when the additional section is on.
        int availableWidth = widthDp2 - dayNameWidth - (additionalSection ? this.context.getResources().getDimensionPixelSize(R.dimen.widget_config_button_touch_width) : 0);
        // Clamped to 0..maxCellCount, so a widget that is too narrow still gets the today cell.
        // Example: 600 px available, 100 px cells and 7 days give min(6, 6) = 6, plus one today
        // cell = 7.
        int cellCount = Math.max(0, Math.min(availableWidth / cellWidth, maxCellCount));
        int cellCount2 = cellCount + 1;
        int columnCount;
        // step down until the gaps between columns split 24 hours evenly
        for (columnCount = Math.max(Math.min(widthDp2 / timeCellWidth, 9), 3); 24 % (columnCount - 1) != 0; columnCount--) {
        }
        // The loop starts at the number of time cells that fit, clamped to 3..9, and always stops
        // by 3 because 24 % 2 == 0. Example: when 8 fit, 24 % 7 != 0, so 7 columns are used,
        // giving 6 gaps of 4 hours.
        layout.columnCount = columnCount;
        int accent = NotificationColors.accent;
        // ORing in 0xFF000000 makes the accent opaque.
        int color = -16777216 | accent;
        layout.showBackground = true;
        CellStyle weatherState = this.weatherState;
        int conditionCode = weatherState.conditionCode;
        // Condition code 0 uses a fixed opaque color. Code 2 derives a color from
        // weatherState.pressure, with the hue forced to 0 and saturation and brightness raised to
        // at least 0.7. Any other code keeps the accent.
        if (conditionCode == 0) {
            color = 0xFFAF1900;
        } else if (conditionCode == 2) {
            float[] hsv = new float[3];
            Color.colorToHSV(weatherState.pressure, hsv);
            hsv[0] = 0.0f;
            hsv[1] = Math.max(hsv[1], 0.7f);
            hsv[2] = Math.max(hsv[2], 0.7f);
            color = Color.HSVToColor(hsv);
        }
        layout.backgroundColor = color;
        layout.layoutId = R.layout.forecast_widget_layout;
        layout.firstDayLayoutId = liveCellLayout;
        layout.dayLayoutId = dayCellLayout;
        layout.timeLayoutId = timeCellLayout;
        // Includes the today cell.
        layout.cellCount = cellCount2;
        this.layout = layout;
    }

    /**
     * Copies the shared style into one cell: layout id, height, colors, highlight, shading and a
     * background drawable chosen by position. size is the total cell count, including an
     * additional cell when one is present, so the last day cell does not get end rounding when
     * another cell follows it.
     */
    private void applyCellStyle(boolean isToday, int i, int size, ForecastCell view) {
        boolean isSelectedTime = i == selectedDay && timeRowVisible;
        ForecastLayoutConfig layout = this.layout;
        view.setLayoutId(isToday ? layout.firstDayLayoutId : layout.dayLayoutId);
        view.setCellHeight(heightDp);
        int cellAlpha = -1;
        if (!timeRowVisible) {
            cellAlpha = 75;
        }
        view.setAlpha(cellAlpha);
        view.setIconPadding(0);
        CellStyle weatherState = this.weatherState;
        view.setHasData(weatherState.hasData);
        CellStyle weatherState2 = this.weatherState;
        // The weatherState fields map as the code stands: pressure gives the text color,
        // description the icon name, temperature the alpha and humidity the tint. Alpha and tint
        // are replaced below when the time row shows.
        view.textColor = weatherState2.pressure;
        view.iconName = weatherState2.description;
        view.alpha = weatherState2.temperature;
        view.tintColor = weatherState2.humidity;
        view.setDividerColor(layout.backgroundColor);
        // Highlighting needs the flag on weatherState and one of two cases: no additional section
        // with temperature spacing on, or a bottom row with no time row.
        boolean isFourCellOrLessMode = !this.additionalSectionVisible && this.useTemperatureSpacing;
        boolean isBottomOnlyMode = this.bottomRowEnabled && !this.timeRowVisible;
        boolean highlighted;
        if (this.weatherState.highlighted && (isFourCellOrLessMode || isBottomOnlyMode)) {
            highlighted = true;
        } else {
            highlighted = false;
        }
        view.setHighlighted(highlighted);
        view.setSeparatorWidth(layout.separatorWidth);
        if (isToday) {
            ((TodayForecastCell) view).setShowTodayDate(true);
            ((TodayForecastCell) view).setShowLocation(timeRowVisible);
        }
        // Every call writes the same values into the shared builder; buildRemoteViews may
        // overwrite them after all cells are styled.
        SmallWidgetBuilder cellBuilder = this.cellUpdater;
        cellBuilder.tintColor = this.weatherState.humidity;
        cellBuilder.alpha = this.weatherState.temperature;
        // When temperature is at most 0.02, the selection flag is inverted for every cell except a
        // selected today cell, before shading uses it.
        if (this.weatherState.temperature <= 0.02f && (!isToday || !isSelectedTime)) {
            isSelectedTime = !isSelectedTime;
        }
        if (this.timeRowVisible) {
            Shading.Result result = Shading.compute(this.weatherState, isSelectedTime);
            view.alpha = result.alpha;
            view.tintColor = result.tintColor;
        }
        // Only highlighted end cells get rounded corners. The first cell rounds left-top with a
        // time row, left-bottom with a bottom row, and left otherwise. The last cell rounds
        // right-top with a time row. Without the additional section it is square with a bottom row
        // and right-rounded otherwise. With the section it is right-bottom with a bottom row and
        // right-rounded otherwise. Middle cells are always square.
        int background = !highlighted ? R.drawable.widget_rect_background
                : i == 0 ? (this.timeRowVisible ? R.drawable.widget_rect_background_left_top_rounded
                        : this.bottomRowEnabled ? R.drawable.widget_rect_background_left_bottom_rounded
                        : R.drawable.widget_rect_background_left_rounded)
                : i != size - 1 ? R.drawable.widget_rect_background
                : this.timeRowVisible ? R.drawable.widget_rect_background_right_top_rounded
                : !this.additionalSection ? (this.bottomRowEnabled ? R.drawable.widget_rect_background : R.drawable.widget_rect_background_right_rounded)
                : this.bottomRowEnabled ? R.drawable.widget_rect_background_right_bottom_rounded
                : R.drawable.widget_rect_background_right_rounded;
        view.backgroundResource = background;
    }

    /**
     * Sets the temperature text and icon level: today uses the current weather, other days use the
     * forecast at a fixed solar hour. It returns early, leaving the cell's temperature and icon
     * unset, when no forecast interval covers that moment or the weather has no data.
     */
    private void bindDayIcon(boolean isToday, long time, ForecastCell view) {
        LocationController weatherContext = this.weatherContext;
        // Longitude divided by 15 degrees per hour gives the solar offset from GMT in hours; 30°
        // east gives 2.
        float longitudeHours = (float) (weatherContext.getCurrentInfo().getGeoInfo().getLongitude() / 15.0);
        CurrentWeather currentWeather;
        FloatEntity temperature;
        if (isToday) {
            currentWeather = weatherContext.updater.weatherCache.getWeatherSource();
            temperature = currentWeather.temperature;
        } else {
            ForecastWeather forecastWeather = weatherContext.updater.forecastCache;
            // mid-afternoon of that day at the location's longitude
            long time2 = TimeUtils.startOfDayGmt(time) + (long) ((15.0f - longitudeHours) * 3.6E06f);
            // With 30° east this is the GMT day start plus (15 - 2) = 13 hours, at 3.6E6 ms per
            // hour.
            ForecastInterval interval = forecastWeather.getIntervalAt(time2);
            if (interval == null) {
                return;
            }
            currentWeather = interval.getWeather();
            // A new entity carries the value, so the interpolation below acts on it and not on the
            // interval's own temperature.
            temperature = new FloatEntity();
            temperature.setValue(currentWeather.temperature.getValue());
            if (interval.next != null) {
                // Fraction of the way through the interval; a point halfway through gives 0.5, an
                // even blend with the next interval's temperature.
                float t = (float) (time2 - interval.getStart()) / (interval.getEnd() - interval.getStart());
                temperature.interpolate(interval.next.getWeather().temperature, t);
            }
        }
        if (!currentWeather.hasWeather) {
            return;
        }
        // A fixed 25 replaces the real value when useFixedTemperature is on.
        if (this.useFixedTemperature) {
            temperature = new FloatEntity();
            temperature.setValue(25.0f);
        }
        String formatTemperature = formatTemperature(temperature, currentWeather.isExpired());
        if (!currentWeather.hasWeather || currentWeather.isExpired()) {
            // Expired weather hides the temperature, but its text is still set, to "?" from
            // formatTemperature.
            view.setTemperatureVisible(false);
        }
        view.setTemperatureText(formatTemperature);
        view.iconLevel = this.iconPicker.pickForDayTime(currentWeather, false);
    }

    /**
     * Needs the time row to fit and a height strictly above cellMinWidthDp + 70 dp. A height of 0
     * therefore never qualifies, even though it passes isTimeRowFit.
     */
    private boolean shouldShowAdditionalSection(int heightPx) {
        return isTimeRowFit(heightPx) && heightPx > DensityUtils.dpToPx(this.context, cellMinWidthDp + 70);
    }

    /**
     * Returns "?" for expired weather, on a reported error, or on NaN. NaN is also reported to
     * ErrorReporter.
     */
    private String formatTemperature(FloatEntity container, boolean isExpired) {
        float em = container.getValue();
        String sampleText = "?";
        if (!isExpired && container.getError() == null) {
            if (Float.isNaN(em)) {
                ErrorReporter.report(new IllegalStateException("temperature value is NaN"));
            } else {
                // No degree sign is added with the plus-prefix style, matching the sample text
                // measured in buildLayoutConfig.
                sampleText = UnitFormatter.formatValue("temperature", em, false);
                if (!UnitFormatter.getInstance().isPlusPrefix()) {
                    sampleText = sampleText + "°";
                }
            }
        }
        return sampleText;
    }

    private String formatDate(long time) {
        String language = Localization.getLanguage();
        String sampleText = Localization.toLanguageCode(language);
        return DayMonthNames.formatDate(time, sampleText);
    }

    /**
     * A height of 0 counts as fitting, so a widget whose size is not yet known keeps the time row;
     * otherwise at least 115 dp is needed.
     */
    private boolean isTimeRowFit(int heightPx) {
        return heightPx == 0 || heightPx >= DensityUtils.dpToPx(this.context, 115);
    }

    private boolean isLargeWidth(int sizeDp) {
        return sizeDp >= this.cellMinWidthDp;
    }

    private void logDebug(String format, Object... args) {
        Log2.v("ForecastViewController", format, args);
    }

    /**
     * Fills the date, astro data, temperature and click intent for cell i, where day is today's
     * local day start.
     */
    private void bindCell(boolean isToday, int i, long day, ForecastCell view) {
        boolean isSelected = !this.timeRowVisible || i == this.selectedDay;
        view.setSelected(isSelected);
        boolean debug = DebugFlags.enabled;
        // 15 hours after the start of the day plus i whole days, in ms: cell 2 lands 63 hours
        // after today's start.
        long startDayNoon = TimeUtils.startOfDay(day) + 54000000L + i * 86400000L;
        long clickTime;
        // The today cell with a time row shows today's date and the location name and sends
        // clickTime 0. Every other cell shows and sends its own computed time.
        if (isToday && this.timeRowVisible) {
            TodayForecastCell todayCell = (TodayForecastCell) view;
            String language2 = Localization.getLanguage();
            String sampleText2 = Localization.toLanguageCode(language2);
            view.setDateText(DayMonthNames.formatDate(day, sampleText2));
            todayCell.setLocationName(this.weatherContext.getCurrentInfo().getName());
            clickTime = 0L;
        } else {
            view.setDateText(this.formatDate(startDayNoon));
            clickTime = startDayNoon;
        }
        view.setAstro(this.weatherContext.getCurrentInfo().getDayAstro(startDayNoon));
        this.bindDayIcon(isToday, startDayNoon, view);
        // A click intent needs interaction enabled and a view provider; otherwise none is set
        // here.
        if (this.interactionEnabled) {
            TimeIntentFactory viewProvider = this.viewProvider;
            if (viewProvider != null) {
                view.setClickIntent(viewProvider.create(i, isSelected, this.weatherContext.getCurrentInfo(), clickTime));
            }
        }
    }

    public void clearCache() {
        this.dayRowCache.clear();
    }

    public int getMinWidth() {
        return DensityUtils.dpToPx(this.context, 78);
    }

    public RemoteViews createRemoteViews() {
        return buildRemoteViews().createViews();
    }

    /**
     * Rebuilds the layout config, then fills a fresh ForecastTimeListener with one cell per
     * layout.cellCount, index 0 being the today cell, plus an additional cell at the end when that
     * section is enabled. It returns the listener, which createRemoteViews turns into views.
     */
    public ForecastCellBase buildRemoteViews() {
        this.cellBuilder.setShowDetails(this.interactionEnabled);
        this.cellUpdater.setPendingUpdate(this.interactionEnabled);
        ForecastTimeListener scrollRowListener = new ForecastTimeListener();
        scrollRowListener.reset();
        // Must run before layout is read below; it also picks up any section or style change made
        // since the last setSize.
        buildLayoutConfig();
        scrollRowListener.setLayoutId(this.layout.layoutId);
        scrollRowListener.setTimeRowVisible(this.timeRowVisible);
        // The time controller gets the listener only when the time row shows.
        if (this.timeRowVisible) {
            this.cellBuilder.setListener(scrollRowListener);
        }
        SmallWidgetBuilder smallWidgetBuilder = this.cellUpdater;
        smallWidgetBuilder.style = this.weatherState;
        smallWidgetBuilder.layout = this.layout;
        long localTime = this.localMoment.getDayStart();
        this.cells.clear();
        int cellCount = this.layout.cellCount;
        int cellIndex = 0;
        while (cellIndex < cellCount) {
            boolean isToday = cellIndex == 0;
            ForecastCell view = isToday ? new TodayForecastCell() : new ForecastCell();
            // Counting the additional cell here keeps the last day cell from getting end rounding.
            int cellCount2 = this.additionalSection ? this.layout.cellCount + 1 : this.layout.cellCount;
            this.applyCellStyle(isToday, cellIndex, cellCount2, view);
            this.bindCell(isToday, cellIndex, localTime, view);
            scrollRowListener.addCell(view);
            cellIndex++;
        }
        if (this.additionalSection) {
            ForecastAdditionalCell view2 = new ForecastAdditionalCell();
            int lastIndex = this.layout.cellCount;
            // Its index equals the day cell count and size is one more, so it takes the last-cell
            // background.
            this.applyCellStyle(false, lastIndex, lastIndex + 1, view2);
            view2.setDecorator(this.itemProvider);
            scrollRowListener.addCell(view2);
        }
        if (this.timeRowVisible) {
            this.cellBuilder.setShowDetails(this.interactionEnabled);
            this.cellBuilder.setLayoutParams(this.layout);
            this.cellBuilder.setCellStyle(this.weatherState);
            boolean isNight = this.weatherState.temperature <= 0.02f;
            boolean isFirstDay = this.selectedDay == 0;
            // Night mode is off only when temperature is at most 0.02 and a day other than the
            // first is selected.
            boolean nightMode = isNight && !isFirstDay ? false : true;
            this.cellBuilder.setNightMode(nightMode);
            this.cellBuilder.refresh();
            // In the daytime case the builder's tint and alpha are replaced by unselected shading,
            // overwriting what applyCellStyle left there.
            if (this.timeRowVisible && !isNight) {
                Shading.Result attrs = Shading.compute(this.weatherState, false);
                SmallWidgetBuilder smallWidgetBuilder2 = this.cellUpdater;
                smallWidgetBuilder2.tintColor = attrs.tintColor;
                smallWidgetBuilder2.alpha = attrs.alpha;
            }
        }
        // Widget data is built only when icon spacing and the additional section are both on.
        if (this.useIconSpacing && this.additionalSectionVisible) {
            scrollRowListener.setWidgetData(this.cellUpdater.buildWidgetData());
        }
        return scrollRowListener;
    }

    /**
     * Handles a widget click intent. It moves the shared moment to the clicked day or time, or
     * back to live, then updates the tracker and marks the model changed. Intents without a
     * locationId are ignored, and target id 7 is handed to the builder instead.
     */
    public void onReceive(Intent intent) {
        Bundle extras = intent.getExtras();
        String locationId = extras.getString("locationId");
        if (locationId == null) {
            return;
        }
        if (7 == extras.getInt("extra_target_id")) {
            this.cellUpdater.handleIntent(intent);
            return;
        }
        String dateStr = extras.getString("date");
        long dayFrom = TimeUtils.parseDate(dateStr);
        String timeStr = extras.getString("time");
        long timeFrom = TimeUtils.parseTime(timeStr);
        Log2.i("ForecastViewController", "onReceive: dateText=" + dateStr + ", timeText=" + timeStr);
        Log2.i("ForecastViewController", "onReceive: date=" + dayFrom + ", localTime=" + timeFrom);
        Moment localTime = this.localMoment;
        // A date wins over a time. With neither, the moment goes live if it is not live already. A
        // date on the current day while dayPart is "day" leaves the moment unchanged.
        if (dayFrom != 0L) {
            if (TimeUtils.daysBetween(localTime.getLocalTime(), dayFrom) != 0L || !"day".equals(localTime.dayPart)) {
                localTime.setLocalDay(dayFrom);
            }
        } else if (timeFrom != 0L) {
            localTime.setLocalTime(timeFrom);
        } else if (!localTime.isLive()) {
            localTime.setLive();
        }
        TimeState tracker = HostController.getInstance().getTracker();
        // A value of -1 means no item id; any other value is stored under weatherState.iconId.
        if (intent.hasExtra("extra_item_id") && intent.getIntExtra("extra_item_id", -1) != -1) {
            tracker.setValue(this.weatherState.iconId, intent.getExtras().getInt("extra_item_id"));
        }
        tracker.update(locationId, localTime);
        localTime.notifyChanged();
        this.model.markAllChanged();
        this.model.cancelValidation();
    }

    public boolean isTimeRowVisible() {
        return this.timeRowVisible;
    }

    /**
     * An event tagged with neither the current nor the resolved location id sends the moment live
     * and notifies its listeners; a matching event copies the event's moment.
     */
    public void onTimeChanged(MomentChangeEvent event) {
        Moment moment = this.model.moment;
        LocationController weatherContext = this.weatherContext;
        if (!Assertions.areEqual(weatherContext.getCurrentLocationId(), event.tag) && !Assertions.areEqual(weatherContext.getResolvedId(), event.tag)) {
            moment.setLive();
            moment.notifyChanged();
        } else {
            moment.assign(event.moment);
        }
    }

    public void onResume(boolean isWidgetEnabled) {
    }

    public void onStart() {
    }

    public void setAdditionalSection(boolean additionalSection) {
        this.additionalSection = additionalSection;
    }

    /**
     * Takes pixel sizes. It returns false and does nothing when both match the stored values.
     * Otherwise it updates time-row and section visibility, resizes the builder only when the
     * section shows, and rebuilds the layout, which needs weatherState to be set already.
     */
    public boolean setSize(int widthPx, int heightPx, boolean isPortrait) {
        if (this.widthDp == widthPx && this.heightDp == heightPx) {
            return false;
        }
        this.widthDp = widthPx;
        this.heightDp = heightPx;
        this.timeRowVisible = isTimeRowFit(heightPx);
        boolean sectionVisible = shouldShowAdditionalSection(heightPx);
        this.additionalSectionVisible = sectionVisible;
        if (sectionVisible) {
            this.cellUpdater.onResize(widthPx, heightPx, isPortrait);
        }
        Log2.log("ForecastViewController", "setSize: widthDp=%d, heightDp=%d, isPortrait=%b, timeRowVisible=%b, myIsAdditionalSectionVisible=%b", Integer.valueOf(DensityUtils.pxToDp(this.context, widthPx)), Integer.valueOf(DensityUtils.pxToDp(this.context, heightPx)), Boolean.valueOf(isPortrait), Boolean.valueOf(this.timeRowVisible), Boolean.valueOf(this.additionalSectionVisible));
        this.buildLayoutConfig();
        return true;
    }

    public void setDataListener(ItemIntentFactory itemIntentFactory) {
        this.cellBuilder.setIconProvider(itemIntentFactory);
    }

    public void setInteractionEnabled(boolean interactionEnabled) {
        this.interactionEnabled = interactionEnabled;
        this.logDebug("setInteractionEnabled: %b", new Object[]{Boolean.valueOf(interactionEnabled)});
    }

    public void setItemProvider(ViewsDecorator viewsDecorator) {
        this.itemProvider = viewsDecorator;
    }

    public void setSelectedDay(int selectedDay) {
        this.logDebug("setSelectedDay: %d", new Object[]{Integer.valueOf(selectedDay)});
        this.selectedDay = selectedDay;
    }

    public void setViewProvider(TimeIntentFactory timeIntentFactory) {
        this.viewProvider = timeIntentFactory;
    }

    public void setWeatherState(CellStyle cellStyle) {
        this.weatherState = cellStyle;
    }
}
