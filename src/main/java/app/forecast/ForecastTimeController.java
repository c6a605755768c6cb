/*
 * Builds one day's row of forecast cells for a widget and hands each cell to a listener. refresh
 * samples the moment's local time. updateParams then sizes the row through CellCountBuilder, gives
 * each cell a UTC timestamp and finds the current and selected cells. Each cell is styled, bound
 * to a label, temperature and weather icon from the location's current-weather and forecast
 * caches, and optionally given a click intent. Layout params, cell style and listener must be set
 * before refresh, because it uses them without null checks.
 */
package app.forecast;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.time.Moment;

import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.widget.WidgetController;
import app.widget.forecast.ItemIntentFactory;
import app.location.LocationController;
import app.location.LocationInfo;
import app.datetime.TimeUtils;
import app.datetime.DateFormatter;
import app.datetime.ClockFormatter;
import data.UnitFormatter;
import app.timeline.ForecastWeather;
import weather.CurrentWeather;
import weather.ForecastInterval;
import weather.IntervalPicker;
import app.widget.icons.WidgetIconHelper;
import app.config2.Log2;
import app.device2.Assertions;
import forecastcolor.ForecastColors;
import astro.AstroCalculator;

public class ForecastTimeController {
    private final Moment moment;
    private final LocationController weatherContext;

    /**
     * Added to each icon ordinal to form a cell's iconLevel; reset from the default icon on every
     * refresh.
     */
    private int iconBaseId;
    /**
     * The moment's local time, captured at refresh; the day it falls on anchors every cell
     * timestamp.
     */
    private long baseTime;
    private boolean showDetails;
    private ForecastTimeListener listener;
    private ItemIntentFactory iconProvider;

    private int cellCount;
    /**
     * Index of the cell for now; -1 when the moment is not at day start, so no cell counts as
     * past.
     */
    private int currentIndex;
    /**
     * The cell matching baseTime when a non-live moment without a day part is shown, else -1.
     */
    private int selectedIndex;
    /**
     * Earliest hour covered by the spread of cells, taken from the builder's padding value.
     */
    private long minHour;

    private ForecastLayoutConfig layoutParams;
    private CellStyle cellStyle;
    private boolean nightMode;
    /**
     * One holder per cell, with timestamps in UTC milliseconds; updateCellLabel may move a holder
     * later in time.
     */
    private List<TimestampHolder> cells;
    private final WeatherIconPicker iconPicker;
    private final AstroCalculator sunCalc;

    private CellCountBuilder cellCountBuilder = new CellCountBuilder();
    private boolean demoMode = false;

    public ForecastTimeController(Moment moment, LocationController weatherContext) {
        this.moment = moment;
        this.weatherContext = weatherContext;
        this.iconPicker = new WeatherIconPicker();
        this.sunCalc = new AstroCalculator();
    }

    /**
     * Future cells get the cell's local time as click target, and the last cell gets 23.983334 h,
     * i.e. 23:59 of that day; the current and earlier cells pass 0. A cell is marked selected if
     * it is the selected one, or if it is current and nothing is selected.
     */
    private void updateCellIcon(ForecastSimpleCell item, int cellIndex) {
        long timeToClick = 0;
        if (cellIndex > currentIndex) {
            timeToClick = TimeUtils.applyOffset(cells.get(cellIndex).timestamp, weatherContext.getCurrentInfo().getTimeOffsetHours());
            if (cellIndex == cellCount - 1) {
                timeToClick = TimeUtils.addHours(TimeUtils.startOfDay(timeToClick), 23.983334f);
            }
        }
        boolean isSelected = (cellIndex == currentIndex && selectedIndex == -1) || cellIndex == selectedIndex;
        if (iconProvider != null) {
            item.clickIntent = iconProvider.create(cellIndex, isSelected, weatherContext.getCurrentInfo(), timeToClick);
        }
    }

    private void styleCell(int n, ForecastSimpleCell item) {
        boolean cellBackgroundPanelsAllEnabled = layoutParams.cellBackground;
        item.fadeEnabled = cellBackgroundPanelsAllEnabled;
        // Only a future selected cell gets the fixed highlight color and 0.8 alpha, overriding the
        // palette pick.
        boolean isSelected = n > currentIndex && selectedIndex == n;
        ForecastColors.ColorPair colors = ForecastColors.pick(cellStyle, nightMode);
        item.alpha = colors.alpha;
        item.backgroundColor = colors.color;
        if (isSelected) {
            item.alpha = 0.8f;
            item.backgroundColor = 0x117EB1;
        }
        // With rounded corners on, the first and last cells use backgrounds rounded at the
        // bottom-left and bottom-right.
        int iconId = R.drawable.widget_rect_background;
        if ((cellStyle.highlighted) && (n == 0)) {
            iconId = R.drawable.widget_rect_background_left_bottom_rounded;
        } else if ((cellStyle.highlighted) && (n == cellCount - 1)) {
            iconId = R.drawable.widget_rect_background_right_bottom_rounded;
        }
        item.iconResource = iconId;
        item.setTextStyle(layoutParams.textStyle);
        item.textColor = cellStyle.pressure;
        item.iconName = cellStyle.description;
    }

    private int toDayTimeIconId(String weatherId, boolean isWaning) {
        if (weatherId == null) return -1;
        return iconPicker.convertForDayTime(weatherId, isWaning);
    }

    private String formatTimeLabel(float hours) {
        DateFormatter formatter = ClockFormatter.getInstance();
        long t_of_t = TimeUtils.addHours(TimeUtils.startOfDay(baseTime), hours);
        String timeText = formatter.format(t_of_t, false, true);
        // In 24-hour mode the end of the day reads 24:00 instead of the formatter's midnight text.
        if (formatter.is24Hour()) {
            if (hours == 24) {
                timeText = "24:00";
            }
        }
        else {
            // In 12-hour mode only midnight is rewritten: hour is 0 there, so the label becomes
            // the hour plus the AM/PM marker.
            int hour = TimeUtils.hourOf(t_of_t);
            if (TimeUtils.hourOf(t_of_t) == 0) {
                timeText = formatter.formatHour(t_of_t);
                boolean am = hour < 12;
                if (am) {
                    timeText += " " + formatter.formatAmPm(t_of_t);
                }
                else {
                    timeText += ":00";
                }
            }
        }
        return timeText;
    }

    private String formatTemperature(float t) {
        String ts = UnitFormatter.formatValue("temperature", t, false);
        boolean metric = UnitFormatter.getUnits().isMetric();
        // Only non-metric units get a trailing degree sign.
        if (!metric) {
            ts += "°";
        }
        return ts;
    }

    /**
     * Converts a cell's local hour into UTC millis. For example, off day start with 5 cells, cell
     * 2 is 2/4*24 = 12, noon local. The last cell is pinned at 23.99 h so it stays within the day.
     */
    private long cellTimeMillis(int cellIndex) {
        float timeZone = weatherContext.getCurrentInfo().getTimeOffsetHours();
        long dayStart = TimeUtils.startOfDay(baseTime);
        float hour = hourForCell(cellIndex, cellCount);
        return TimeUtils.removeOffset(
                TimeUtils.addHours(dayStart, (cellIndex == cellCount - 1) ? 23.99f : hour), timeZone);
    }

    /**
     * Inverse of hourForCell, mapping a local hour to a cell. Off day start, hour 15 with 9 cells
     * gives 15/24*8 = 5. At day start, hours before minHour (when minHour is at most 8) go to cell
     * 0. Otherwise the hour is scaled between minHour and 24 over the cells after the current one
     * (past 8 h) or after cell 0.
     */
    private int cellIndexFor(float hour) {
        int count = cells.size();
        int index = 0;
        if (hour >= 23.983334f) {
            index = cellCount - 1;
        } else if (!moment.isAtDayStart()) {
            index = (int)(hour / 24.0f * (cellCount - 1));
        } else if (hour < minHour && minHour <= 8) {
            index = 0;
        } else {
            float normalHour = (hour - minHour) / (24 - minHour);
            int lowerIndex = hour > 8 ? (currentIndex + 1) : 1;
            index = (int)(normalHour * (count - 1 - lowerIndex)) + lowerIndex;
        }
        return index;
    }

    /**
     * At day start the row begins at 8 h once the local hour reaches 8: with 5 cells, cell 2 is 8
     * + 2/4*16 = 16. Earlier in the day, cell 1 sits at minHour and the last cell at 24; with
     * minHour 6 and 5 cells, cell 2 is 6 + 1/3*18 = 12.
     */
    private float hourForCell(int cellIndex, int cellCount) {
        float hour;
        if (!moment.isAtDayStart()) {
            hour = (float)cellIndex / (cellCount - 1) * 24;
        } else {
            long timeOfDay = TimeUtils.timeForOffset(weatherContext.getCurrentInfo().getTimeOffsetHours());
            int h = TimeUtils.hourOf(timeOfDay);
            if (h >= 8) {
                hour = 8 + cellIndex / (cellCount - 1.0f) * (24 - 8);
            } else {
                hour = minHour + (cellIndex - 1) / (cellCount - 2.0f) * (24 - minHour);
            }
        }
        return hour;
    }

    private String temperatureText(int cellIndex) {
        String temperatureText = null;
        float nan = Float.NaN;
        float temp = nan;
        // At day start the current cell shows the live reading, set to NaN when expired. Cells
        // before it stay NaN and get no text.
        if (moment.isAtDayStart() && cellIndex == currentIndex) {
            CurrentWeather w = weatherContext.updater.weatherCache.getWeatherSource();
            float v = w.temperature.getValue();
            if (w.isExpired()) {
                v = nan;
            }
            temp = v;
        } else if (!moment.isAtDayStart() || cellIndex >= currentIndex) {
            temp = weatherContext.updater.forecastCache.getValueAt(cells.get(cellIndex).timestamp);
        }
        if (Float.isNaN(temp)) return null;
        // Demo mode shows a fixed value once a temperature exists.
        if (demoMode) {
            temperatureText = "+25";
        } else {
            temperatureText = formatTemperature(temp);
        }
        return temperatureText;
    }

    private CharSequence labelText(int cellIndex) {
        CharSequence labelText = null;
        // Past cells are blank and the current cell shows a dot; the rest show their local hour,
        // with the last cell fixed at 24.
        if (cellIndex < currentIndex && cellIndex > 0) {
            labelText = "";
        } else if (cellIndex == currentIndex) {
            labelText = "●";
        } else if (cellIndex == 0 && cellIndex < currentIndex) {
            labelText = "";
        } else {
            TimestampHolder timeHolder = cells.get(cellIndex);
            float hour = TimeUtils.toHours(TimeUtils.applyOffset(timeHolder.timestamp, weatherContext.getCurrentInfo().getTimeOffsetHours()));
            labelText = formatTimeLabel(cellIndex == cellCount - 1 ? 24 : hour);
        }
        return labelText;
    }

    /**
     * True when the sun is below the horizon at the cell's time; passed to the icon picker as its
     * waning flag.
     */
    private boolean isTemperatureFalling(int cellIndex) {
        LocationInfo info = weatherContext.getCurrentInfo();
        sunCalc.setTime(cells.get(cellIndex).timestamp);
        return sunCalc.computeSun(info.getGeoInfo()).altitude < 0;
    }

    /**
     * This applies to a future cell other than the last. When the most severe forecast interval in
     * its window is rain or snow starting after the cell time, the cell's timestamp moves to that
     * start and the label shows it. bindCell runs this first, so temperature, icon and click
     * target all use the moved time.
     */
    private void updateCellLabel(int cellIndex, ForecastSimpleCell item) {
        item.timeText = labelText(cellIndex);
        if ((cellIndex > currentIndex) && (cellIndex != cellCount - 1)) {
            TimestampHolder timeHolder = cells.get(cellIndex);
            long timestamp = timeHolder.timestamp;
            ForecastInterval interval = findForecastForCell(cellIndex);
            if (interval == null) return;
            CurrentWeather w = interval.getWeather();
            boolean precipitation = w.sky.precipitation.isRain() || w.sky.precipitation.isSnow();
            if (!precipitation) return;
            long intervalTime = interval.getStart();
            if (intervalTime <= timestamp) return;
            timeHolder.timestamp = intervalTime;
            long localTime = TimeUtils.applyOffset(intervalTime, weatherContext.getCurrentInfo().getTimeOffsetHours());
            item.timeText = formatTimeLabel(TimeUtils.toHours(localTime));
        }
    }

    /**
     * Past cells get no icon. At day start the current cell uses current weather, while others use
     * the most severe interval in their window. A missing interval or weather id leaves iconLevel
     * unset.
     */
    private void setIconId(ForecastSimpleCell item, int cellIndex) {
        String weatherId = null;
        boolean isCurrentCell = cellIndex == currentIndex;
        if (cellIndex < currentIndex) return;
        boolean isWaning = isTemperatureFalling(cellIndex);
        if (moment.isAtDayStart() && isCurrentCell) {
            CurrentWeather w = weatherContext.updater.weatherCache.getWeatherSource();
            weatherId = iconPicker.pickWeatherId(w);
        }
        else {
            ForecastInterval interval = findForecastForCell(cellIndex);
            if (interval == null) return;
            CurrentWeather w = interval.getWeather();
            weatherId = iconPicker.pickWeatherId(w);
        }
        if (weatherId == null) return;

        int iconOrd = toDayTimeIconId(weatherId, isWaning);
        item.iconLevel = iconBaseId + iconOrd;
    }

    /**
     * Searches from the cell time up to 15 minutes before the next cell's time. The last cell has
     * no next cell, so it checks the first hour after the next local midnight, converted to UTC.
     * An empty range gives null.
     */
    private ForecastInterval findForecastForCell(int cellIndex) {
        ForecastWeather forecast = weatherContext.updater.forecastCache;
        long timestamp = cells.get(cellIndex).timestamp;
        boolean isLast = cellIndex == cellCount - 1;
        if (isLast) {
            timestamp = TimeUtils.startOfDay(baseTime) + 86400000L;
            timestamp = TimeUtils.removeOffset(timestamp, weatherContext.getCurrentInfo().getTimeOffsetHours());
        }
        long start = timestamp;
        int nextCellIndex = cellIndex + 1;
        long end = isLast ? start + 3600000L : (cells.get(nextCellIndex).timestamp - 900000L);
        List<ForecastInterval> intervals = forecast.getIntervalsBetween(start, end);
        if (intervals.isEmpty()) return null;
        return IntervalPicker.selectMostSevere(intervals);
    }

    private void bindCell(int cellIndex, ForecastSimpleCell item) {
        if (cellIndex < currentIndex) return;
        updateCellLabel(cellIndex, item);
        item.titleText = temperatureText(cellIndex);
        setIconId(item, cellIndex);
    }

    /**
     * Must run after baseTime is set, as cellTimeMillis reads it.
     */
    private void updateParams() {
        cellCount = 0;
        minHour = 0;
        long time = TimeUtils.timeForOffset(weatherContext.getCurrentInfo().getTimeOffsetHours());
        int hour = TimeUtils.hourOf(time);
        cellCountBuilder.setDayAtStart(moment.isAtDayStart());
        cellCountBuilder.setMaxCount(layoutParams.maxCellCount);
        cellCountBuilder.setStartHour(hour);
        // The builder's width is the cell count, its height the hour gap between cells, and its
        // padding minHour.
        CellDimensions dims = cellCountBuilder.build();
        if (WidgetController.debugMode) {
            Log2.log("ForecastTimeViewController", "updateParams: maxCellCount=%d, cellCount=%d", cellCountBuilder.getMaxCount(), dims.getWidthPx());
        }
        Assertions.assertTrue(dims.getWidthPx() <= layoutParams.maxCellCount, "Cell count can't be grater than max");
        cellCount = dims.getWidthPx();
        int cellHGap = dims.getHeightPx();
        minHour = dims.getPaddingPx();
        Assertions.assertFalse(cellHGap == 0, "Not initilized");
        cells = new ArrayList<>(cellCount);
        for (int i = 0; i < cellCount; i++) {
            TimestampHolder h = new TimestampHolder();
            h.timestamp = cellTimeMillis(i);
            cells.add(h);
        }
        // At day start the current cell is 0 before 8 h; otherwise it is the hours past 8 divided
        // by the gap, so 14.5 h with a gap of 2 gives 3.
        currentIndex = -1;
        if (moment.isAtDayStart()) {
            long momentTime = TimeUtils.timeForOffset(moment.getTimeZone());
            int momentHour = TimeUtils.hourOf(momentTime);
            currentIndex = 0;
            if (momentHour >= 8) {
                currentIndex = (int)((TimeUtils.toHours(momentTime) - 8.0f) / cellHGap);
            }
        }
        selectedIndex = -1;
        // A selection is made only for a moment that is neither live nor tied to a day part.
        boolean need_select = moment.dayPart == null && !moment.isLive();
        if (need_select) {
            float hour1 = TimeUtils.toHours(baseTime);
            int index = cellIndexFor(hour1);
            selectedIndex = index;
        }
    }

    public void setListener(ForecastTimeListener listener) {
        this.listener = listener;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public void setIconProvider(ItemIntentFactory iconProvider) {
        this.iconProvider = iconProvider;
    }

    public void setCellStyle(CellStyle style) {
        this.cellStyle = style;
    }

    public void setLayoutParams(ForecastLayoutConfig layoutParams) {
        this.layoutParams = layoutParams;
    }

    public void refresh() {
        iconBaseId = WidgetIconHelper.INSTANCE.getDefaultIcon();
        // baseTime is read before updateParams, which builds timestamps from it.
        baseTime = moment.getCurrentLocalTime();
        updateParams();
        List<ForecastSimpleCell> result = new ArrayList<>(layoutParams.maxCellCount);
        for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
            ForecastSimpleCell item = new ForecastSimpleCell();
            styleCell(cellIndex, item);
            bindCell(cellIndex, item);
            // Click intents go only to current and later cells, and only when details are shown.
            if (cellIndex >= currentIndex && showDetails) {
                updateCellIcon(item, cellIndex);
            }
            result.add(item);
            // Each cell reaches the listener as soon as it is built, so the listener must be
            // non-null.
            listener.onCellReady(item);
        }
    }
}
