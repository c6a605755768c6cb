/*
 * Renders a horizontal bar of forecast time slots into RemoteViews, one cell per slot with icon,
 * time label, temperature, a colored sky gradient and a click intent. update drives everything: it
 * lays out slot hours, reads the local start time, picks the selected slot, builds each cell,
 * applies icons and toggles an upgrade banner. The helpers share the slot array, currentIndex,
 * selectedIndex and startMillis as fields, so they only make sense inside an update pass after
 * those are set.
 */
package app.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import astro.AstroCalculator;
import app.datetime.ClockFormatter;
import app.datetime.DateFormatter;
import app.datetime.TimeUtils;

import app.i18n.Localization;
import app.location.LocationController;
import app.location.LocationInfo;
import app.config2.Log2;
import app.timeline.ForecastWeather;
import app.upsell.StoreLauncher;
import app.views.RemoteViewHelper;
import app.widget.forecast.ItemIntentFactory;
import app.widget.icons.WidgetIconHelper;

import data.UnitFormatter;

import rs.lib.mp.time.Moment;

import weather.CurrentWeather;
import weather.ForecastInterval;
import weather.IntervalPicker;

import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;

import java.util.Date;
import java.util.List;

public class ForecastTimeBarView {
    public static String TAG = "ForecastTimeBarView";

    private Context context;

    private Moment moment;

    private LocationController forecast;
    private WeatherIconPicker iconPicker;
    private TimeCell[] timeSlots;
    /**
     * Slot highlighted as selected; -1 when none, which disables every selection highlight.
     */
    private int selectedIndex = -1;
    private int currentIndex = -1;
    private long startMillis;
    private AstroCalculator sunPositionHelper;
    private ItemIntentFactory actions;
    private boolean offerEnabled;

    private boolean hasCurrentSlot;
    private boolean hasMultipleDays;
    private boolean showsOffer = true;

    private int iconIdOffset;

    private ForecastSettings settings;

    private boolean widgetVisible = true;

    public ForecastTimeBarView(Context context, Moment moment, LocationController forecast, ForecastSettings settings, ItemIntentFactory actions) {
        new Date();
        this.context = context;
        this.moment = moment;
        this.forecast = forecast;
        sunPositionHelper = new AstroCalculator();
        this.actions = actions;

        iconPicker = new WeatherIconPicker();

        this.settings = settings;
    }

    public Context getContext() {
        return context;
    }

    public void setShowOffer(boolean value) {
        offerEnabled = value;
    }

    private void updateCurrentIndex() {
        selectedIndex = -1;
        boolean historyLate = moment.dayPart==null && !moment.isLive();
        if (historyLate) {
            // Only a non-live moment without a day part gets a selection; live and day-part
            // moments keep -1.
            selectedIndex = indexForHour(TimeUtils.getFractionalHour(startMillis));
        }
    }

    private void setCellClickIntent(RemoteViews view, int targetIndex) {
        // Past slots get no click target.
        if (targetIndex < currentIndex) {
            return;
        }
        if (!widgetVisible) {
            return;
        }

        long momentRequested = 0;
        // Only slots after the current one carry a time; with currentIndex -1 every slot does, and
        // the current slot keeps 0.
        if (targetIndex > currentIndex) {
            long todayStart = TimeUtils.getDayStart(startMillis);
            float hour = timeSlots[targetIndex].hour;
            // Hour 24 would land on the next midnight, so it is pulled back one minute: 23 59/60
            // hours is 86,340,000 ms after day start.
            if (hour == 24f) {
                hour-= 1/60f;
            }
            momentRequested = todayStart + (long)(hour*60*60*1000);
        }
        view.setOnClickPendingIntent(R.id.cell, actions.create(targetIndex, false, forecast.getCurrentInfo(), momentRequested));
    }

    private void addCell(RemoteViews root, TimeCell cell, int index) {
        RemoteViews layout = new RemoteViews(context.getPackageName(), settings.iconPadding);
        // updateWeatherIcon must run first: it may move the slot's hour to 24 or to a storm's
        // start, and the time label, temperature lookup and selection check below read that
        // adjusted hour.
        updateWeatherIcon(layout, index);
        updateTimeText(layout, index);
        updateTemperatureText(layout, index);
        if (hasMultipleDays) {
            addBackground(layout, cell, index, currentIndex);
        }

        boolean selected = false;
        // A cell is selected when the start time falls exactly on its hour, or when it is the
        // rewritten last slot and also the selected index; with selectedIndex -1 nothing is
        // selected.
        if (TimeUtils.getFractionalHour(startMillis) == timeSlots[index].hour) {
            selected = true;
        }
        if (timeSlots[index].hour == 24f && selectedIndex == index) {
            selected = true;
        }
        selected = selected && selectedIndex!=-1;
        styleCell(layout, R.id.cell, index, selected);

        if (settings.backgroundColor != null && !settings.customStyle) {
        	RemoteViewHelper.setBackgroundColor(layout, R.id.cell_parent, settings.backgroundColor);
        }

        setCellClickIntent(layout, index);

        RemoteViewHelper.setBackgroundColor(layout, R.id.cell, settings.cellCount);

        // Kept so updateIcons can fill the icon into this cell after all cells exist.
        timeSlots[index].views = layout;
        root.addView(R.id.timeBar_row, layout);
    }

    private void addBackground(RemoteViews root, TimeCell cell, int index, int currentIndex) {
        RemoteViews local = createBackgroundView(index, currentIndex);
        root.removeAllViews(R.id.background_holder);
        root.addView(R.id.background_holder, local);
    }

    protected void styleCell(RemoteViews root, int id, int index, boolean selected) {
        // In the plain style only the backing colors change, and nothing changes when
        // backgroundColor is null.
        if (!settings.customStyle) {
            if (settings.backgroundColor != null) {
        	root.setInt(R.id.day_container, "setBackgroundColor", settings.backgroundColor);
        	RemoteViewHelper.setBackgroundColor(root, R.id.cell_root, settings.backgroundColor);
            }
            return;
        }

        float alpha = settings.dimAmount;
        // Dimming applies only outside day-start mode, where currentIndex is -1, so then every
        // cell dims. It moves alpha 0.2 toward the middle: 0.7 becomes 0.5 and 0.4 becomes 0.6.
        boolean dim = index != currentIndex && !moment.isAtDayStart();
        if (dim) {
            if (alpha > 0.6f) {
                alpha -= 0.2f;
            } else {
                alpha += 0.2f;
            }
        }

        int color = settings.backgroundColor;
        // A selected cell overrides both the dimmed alpha and the background color.
        if (selected) {
            alpha = 0.8f;
            color = 1146545;
        }
        // Alpha 0.5 gives 127 of 255; the filter color is made opaque by setting its top byte.
        int a = (int)(alpha*0xFF);
        root.setInt(id, "setAlpha", a);
        root.setInt(id, "setColorFilter", 0xFF000000 | color);

        // With roundedEnds the first and last cells get their corner drawables.
        if (settings.roundedEnds && index == 0) {
            root.setImageViewResource(id, R.drawable.widget_rect_background_left_bottom_rounded);
        } else if (settings.roundedEnds && index == timeSlots.length-1) {
            root.setImageViewResource(id, R.drawable.widget_rect_background_right_bottom_rounded);
        } else {
            root.setImageViewResource(id, R.drawable.widget_rect_background);
        }
    }

    private void updateTemperatureText(RemoteViews layout, int index) {
        float temp;
        // In day-start mode the current slot shows the live reading, hidden when no weather is
        // present, and earlier slots show nothing. Other slots read the forecast at the slot's
        // instant.
        if (moment.isAtDayStart() && index == currentIndex) {
            temp = forecast.updater.weatherCache.getWeatherSource().temperature.getValue();
            if (!forecast.updater.weatherCache.getWeatherSource().hasWeather) {
                temp = Float.NaN;
            }
        } else if (moment.isAtDayStart() && index < currentIndex) {
            temp = Float.NaN;
        } else {
            long time = getMomentMillis(index);
            temp = forecast.updater.forecastCache.getTemperatureAt(time);
        }
        boolean tempOK = !Float.isNaN(temp);

        boolean visible = isWidgetVisible() && tempOK;
        if (visible) {
            String value = formatTemperature(temp);
            if (settings.showIcon) {
                value = "+25";
            }

            layout.setTextViewText(R.id.t, value);

            if (settings.textColor != null) {
                layout.setTextColor(R.id.t, settings.textColor);
            }
            layout.setViewVisibility(R.id.t, View.VISIBLE);
        } else {
            layout.setViewVisibility(R.id.t, View.INVISIBLE);
        }
    }

    private void updateTimeText(RemoteViews layout, int index) {
        float hour = timeSlots[index].hour;
        String value = formatTime(hour);

        // Past slots other than the first lose their label and collapse, and the current slot
        // shows a marker in selectedColor instead of a time.
        if (index < currentIndex && index > 0) {
            value = "";
        }

        Integer color = null;
        if (settings.textColor != null) {
            color = settings.textColor;
        }
        if (index == currentIndex) {
            color = settings.selectedColor;
            value = "\u25CF";
        }

        boolean visible = !"".equals(value);
        layout.setViewVisibility(R.id.time, visible ? View.VISIBLE : View.GONE);
        layout.setTextViewText(R.id.time, value);

        if (color != null) {
            // Alpha replaces the top byte of the ARGB color. It is 0x80 by default; in custom
            // style with dimAmount 0.2 it is round(255 * min(0.8, 0.9)) = 204. So 0xFF112233 with
            // 0x80 becomes 0x80112233.
            int alpha = 0x80;
			if (settings.customStyle) {
				float dim = settings.dimAmount;
				if (dim <= 0.4f) {
					alpha = Math.round(0xFF * Math.min(1 - dim, 0.9f));
				}
			}
            color = 0x00FFFFFF & color;
            color = color | (alpha << 24);
            layout.setTextColor(R.id.time, color);
        }
    }

    private int indexForHour(float hour) {
        // Scales the hour into a slot index: 12.0 with nine slots gives (12 / 25) * 9 = 4.32,
        // truncated to 4.
        return (int)((hour / 25f) * timeSlots.length);
    }

    private int getDayTimeId(String id, boolean isDay) {
        if (id == null) {
            return -1;
        }

        return iconPicker.convertForDayTime(id, isDay);
    }

    private String formatTime(float hour) {
        DateFormatter formatter = ClockFormatter.getDefault();

        long millis = TimeUtils.setFractionalHour(TimeUtils.now(), hour);
        String value = formatter.formatTime(millis, false, true);
        if (formatter.is24Hour()) {
            // Hour 24 is spelled out so the last slot reads 24:00 rather than the formatter's
            // output.
            if (hour == 24) {
                value = "24:00";
            }
        } else {
            int hourOfDay = TimeUtils.getHour(millis);
            int minutes = TimeUtils.getMinute(millis);
            // On 12-hour clocks whole hours are rebuilt: before noon as the hour, a space and the
            // am/pm marker; from noon on as the hour plus ":00".
            if (minutes == 0) {
                String custom = formatter.formatHour(millis);
                if (hourOfDay < 12) {
                    value = custom + " " + formatter.formatAmPm(millis);
                } else {
                    value = custom + ":00";
                }
            }
        }

        return value;
    }

    private String formatTemperature(float temp) {
        String temperature = UnitFormatter.format("temperature", temp, false);
        // Appends a degree sign only when the unit system's text lacks one.
        if (!UnitFormatter.getUnitSystem().includesDegreeSign()) {
            temperature += "\u00B0";
        }
        return temperature;
    }

    private CellBackground buildLeftBackground(int index, int currentIndex) {
        // Slots before the current one borrow its color, so the past part of the bar is one flat
        // color. The left half takes otherColor and the right half this slot's color. For example,
        // slot 4 in state 2 after slot 3 in state 3 gets a state-3 left half and a state-2 right
        // half.
        boolean tempNearPresent = index < currentIndex;
        boolean tempAtStart = index == 0;
        boolean tempAtNow = index == currentIndex;

        int indexLocation = index;
        if (tempNearPresent) {
            indexLocation = currentIndex;
        }
        int currentColor = getIndexColor(indexLocation);

        int otherIndex;
        if (tempNearPresent || tempAtNow) {
            otherIndex = currentIndex;
        } else if (tempAtStart) {
            otherIndex = 0;
        } else {
            otherIndex = index-1;
        }
        int otherColor = getIndexColor(otherIndex);

        CellBackground background = new CellBackground();
        if (otherColor == currentColor) {
            background.leftColor = currentColor;
            background.leftDrawable = R.drawable.sky_opaque;
        } else {
            background.leftDrawable = R.drawable.sky_opaque;
            background.leftColor = otherColor;
        }
        background.rightColor = currentColor;
        background.rightDrawable = R.drawable.sky_opaque;

        return background;
    }

    private long getMomentMillis(int index) {
        long todayStart = TimeUtils.getDayStart(startMillis);
        // Slot hours are local, so the zone offset in hours is subtracted: with a zone of 2, hour
        // 6 maps to day start plus 4 hours, 14,400,000 ms.
        long offset = (long) (moment.getTimeZone() * 60 * 60 * 1000);
        return todayStart + (long)(timeSlots[index].hour*60*60*1000)-offset;
    }

    private int getIndexColor(int index) {
        CurrentWeather weatherAtCell = timeSlots[index].condition;
        // A slot without a stored condition counts as state 1.
        int state = weatherAtCell == null ? 1 : TimeBarColors.stateOfWeather(weatherAtCell);
        return TimeBarColors.colorForState(state, isDayAt(index));
    }

    protected RemoteViews createBackgroundView(int index, int selectedIndex) {
		// The flat left/right layer comes from buildLeftBackground and the fade layer on top from
		// buildRightBackground.
		int layout = R.layout.forecast_notification_time_cell_background;
        RemoteViews local = new RemoteViews(context.getPackageName(), layout);
        CellBackground bg1 = buildLeftBackground(index, selectedIndex);
        CellBackground bg2 = buildRightBackground(index, selectedIndex);
        setLeftBackground(local, bg1);
        if (bg2 != null) {
            setLeftForeground(local, bg2);
        }

        return local;
    }

    private CellBackground buildRightBackground(int index, int currentIndex) {
        boolean tempNearPresent = index < currentIndex;
        boolean tempAtTomorrow = index == 0;
        boolean tempAtPresent = index == timeSlots.length-1;
        boolean tempAtNow = index == currentIndex;

        // Past slots use the current slot on every side, so they never fade. The current slot can
        // fade only toward the next one. The last slot compares with itself on the right and never
        // fades there.
        int rIndex = tempNearPresent || tempAtNow ? currentIndex : index;
        int current = getIndexColor(rIndex);

        int prevIndex;
        if (tempNearPresent || tempAtNow) {
            prevIndex = currentIndex;
        } else if (tempAtTomorrow) {
            prevIndex = 0;
        } else {
            prevIndex = index-1;
        }
        int prev = getIndexColor(prevIndex);

        int nextIndex;
        if (tempAtPresent) {
            nextIndex = timeSlots.length-1;
        } else if (!tempNearPresent) {
            nextIndex = index+1;
        } else {
            nextIndex = currentIndex;
        }
        int next = getIndexColor(nextIndex);

        CellBackground bg = new CellBackground();
        // A side whose neighbor matches keeps -1 for drawable and color. A differing side gets a
        // gradient: the left one in this slot's color, the right one in the next slot's.
        if (prev!=current) {
            bg.leftColor = current;
            bg.leftDrawable = R.drawable.sky_semi_transp_opaque_gradient;
        }
        if (next != current) {
            bg.rightColor = next;
            bg.rightDrawable = R.drawable.sky_trasp_semi_transp_gradient;
        }

        return bg;
    }

    private boolean isDayAt(int index) {
        LocationInfo info = forecast.getCurrentInfo();
        this.sunPositionHelper.setTime(getMomentMillis(index));
        return this.sunPositionHelper.getSunPosition(info.getGeoInfo()).elevation < 0.0D;
    }

    private void updateWeatherIcon(RemoteViews layout, int index) {
        // Past slots get no icon
        boolean current = index == currentIndex;
        if (index < currentIndex) {
            return;
        }
        boolean dayTime = isDayAt(index);
        boolean bad = false;
        String id;
        // The current day-start slot takes its icon from live weather instead of the forecast.
        if (moment.isAtDayStart() && current) {
            CurrentWeather today = forecast.updater.weatherCache.getWeatherSource();
            id = iconPicker.pickWeatherId(today);
        } else {
            ForecastWeather weather = forecast.updater.forecastCache;
            // the slot's range ends 15 minutes before the next slot starts
            long hourTime  = getMomentMillis(index);
            // With slots at 12 and 14 the window is 12:00 to 13:45; the last slot has no next, so
            // it gets one hour instead.
            long hourFilteredEnd = getMomentMillis(Math.min(index+1, timeSlots.length-1)) - 15 * 60 * 1_000;
            boolean lastEntry = index == timeSlots.length-1;
            if (lastEntry) {
                hourFilteredEnd = hourTime + 60 * 60 * 1_000;
            }

            List<ForecastInterval> found = weather.getIntervalsBetween(hourTime, hourFilteredEnd);
            // An empty window leaves iconId at -1, so updateIcons shows no icon for this slot.
            if (found.isEmpty()) {
                return;
            }

            ForecastInterval interval = IntervalPicker.selectMostSevere(found);
            // The last slot shows the interval at its own start rather than the most severe one,
            // and its hour becomes 24 for the label and the selection check.
            if (lastEntry){
                interval = weather.getIntervalAt(hourTime);     // choose current
                timeSlots[index].hour = 24f;
            }
            if (interval == null) {
                return;
            }

            CurrentWeather condition = interval.getWeather();
            boolean falling = condition.sky.precipitation.isPrecipitating();
            id = iconPicker.pickWeatherId(condition);
            bad = "heavy".equals(condition.sky.precipitation.getIntensity()) || condition.sky.thunderstorm.isThunderstorm();

            long millis = interval.getStartTime();
            // Heavy precipitation or a thunderstorm starting inside a non-last slot moves the
            // slot's hour to that start: a storm at 13:30 in the 12:00 slot relabels it 13.5.
            if (!lastEntry && bad && millis > hourTime) {
                millis = TimeUtils.toTimeZone(millis, forecast.getCurrentInfo().getTimeOffsetHours());          // convert to the location's time zone
                float value = TimeUtils.getFractionalHour(millis);
                timeSlots[index].hour = value;
            }
            bad = falling;
        }

        if (id == null) {
            return;
        }

        int iconId = getDayTimeId(id, dayTime);

        // The stored id is the day-time-specific id shifted by iconIdOffset.
        timeSlots[index].iconId = iconIdOffset+iconId;
        timeSlots[index].isDay = bad;
    }

    private static class CellBackground {
        public int leftDrawable = -1;

        public int leftColor = -1;

        public int rightDrawable = -1;

        public int rightColor = -1;
    }

    private static void setLeftBackground(RemoteViews local, CellBackground background) {
        local.setImageViewResource(R.id.left_background, background.leftDrawable);
        RemoteViewHelper.setTint(local, R.id.left_background, background.leftColor);
        local.setImageViewResource(R.id.right_background, background.rightDrawable);
        RemoteViewHelper.setTint(local, R.id.right_background, background.rightColor);
    }

    private static void setLeftForeground(RemoteViews local, CellBackground background) {
        local.setImageViewResource(R.id.left_foreground, background.leftDrawable);
        RemoteViewHelper.setTint(local, R.id.left_foreground, background.leftColor);
        local.setImageViewResource(R.id.right_foreground, background.rightDrawable);
        RemoteViewHelper.setTint(local, R.id.right_foreground, background.rightColor);
    }

    public void update(RemoteViews root) {
        iconIdOffset = WidgetIconHelper.INSTANCE.getDefaultIcon();

        long t = System.currentTimeMillis();
        root.removeAllViews(R.id.timeBar_row);
        // Slots must exist and startMillis must be read before updateCurrentIndex, which uses
        // both.
        initTimeSlots();
        startMillis = moment.getCurrentLocalTime();
        updateCurrentIndex();

        hasCurrentSlot = currentIndex >= 0;
        for (int i = 0; i < timeSlots.length; ++i) {
            addCell(root, timeSlots[i], i);
        }
        updateIcons();

        // showsOffer is only assigned at its declaration, so the banner shows exactly when the
        // offer is enabled and there is no current slot, that is outside day-start mode.
        // isWidgetVisible is the exact negation, so banner and weather never show together.
        boolean offer = offerEnabled && (!hasCurrentSlot || !showsOffer);
        root.setViewVisibility(R.id.offer, offer ? View.VISIBLE : View.GONE);
        if (offer) {
            root.setTextViewText(R.id.text, Localization.translate("Available in Full Version"));
            root.setOnClickPendingIntent(R.id.text, createOpenAppIntent());
            root.setTextViewText(R.id.button, Localization.translate("Buy now!"));
            root.setOnClickPendingIntent(R.id.button, createOpenAppIntent());
        }

        // Rebuilds the slot array after rendering, replacing the per-slot hours, views and icon
        // ids set during this pass.
        initTimeSlots();

        if (Log2.isDebug) {
            Log2.log(TAG, "update: finished in %d ms", System.currentTimeMillis() - t);
        }
    }

    private PendingIntent createOpenAppIntent() {
        int offeringTargetId = 2;
        Intent intent = StoreLauncher.createIntent(getContext(), offeringTargetId);
        // Request code 31 with FLAG_UPDATE_CURRENT makes the text and the button share one pending
        // intent, updated on each call.
        return PendingIntent.getActivity(getContext(), 31, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private boolean isWidgetVisible() {
        boolean showWeather = (!offerEnabled || (hasCurrentSlot && showsOffer));
        return showWeather;
    }

    private void updateIcons() {
        if (!isWidgetVisible()) {
            return;
        }

        for (int i = 0; i < timeSlots.length; ++i) {
            int iconId = timeSlots[i].iconId;
            int isValid = iconId != -1 ? 1 : 0;
            RemoteViews view = timeSlots[i].views;

            if (view != null && isValid != 0) {
                view.setViewVisibility(R.id.i, View.VISIBLE);

                String iconSet = settings.label;
                WidgetIconHelper.INSTANCE.applyIconSet(view, R.id.i, iconSet, iconId);
            }
        }
    }

    private void initTimeSlots() {
        currentIndex = -1;
        long currentTime = TimeUtils.nowInTimeZone(moment.getTimeZone());
        long hour = TimeUtils.getHour(currentTime);

        int count = 9;
        // Day-start mode counts from a recent hour to 24. Up to hour 8 the start is rounded down
        // to a multiple of 3 with step 3: at 5 o'clock that gives start 3, (24 - 3) / 3 + 1 = 8
        // slots and currentIndex 0. After 8 the start is 8 with step 2: at 14:30 that gives 9
        // slots and currentIndex (14.5 - 8) / 2 = 3.
        if (moment.isAtDayStart()) {
            int interval = 3;
            int startIndex = (int) hour;
            if (startIndex <= 8) {
                startIndex = (startIndex / interval) * interval;
            } else {
                startIndex = 8;
                interval = 2;
            }
            int endIndex = 24;
            count = (endIndex-startIndex) / interval + 1;
            currentIndex = hour > 8 ? (int)((TimeUtils.getFractionalHour(currentTime)-8) / interval) : 0;
        }
        timeSlots = new TimeCell[count];
        for (int i = 0; i < timeSlots.length; ++i) {
            TimeCell hs = new TimeCell(i, timeSlots.length);
            if (moment.isAtDayStart()) {
                // Recomputes the same start and step per slot; integer division spreads the hours
                // evenly, so at hour 5 the slots are 3, 6, ..., 24.
                int interval = 3;
                int startIndex = (int) hour;
                if (hour > 8) {
                    startIndex = 8;
                    interval = 2;
                } else {
                    startIndex = startIndex/interval * interval;
                }
                int endIndex = 24;
                hs.hour = startIndex + (endIndex - startIndex) * i / (timeSlots.length-1);
            } else {
                // Outside day-start mode nine slots cover 0, 3, ..., 24 hours.
                hs.hour = 24 * i / (timeSlots.length - 1);
            }
            timeSlots[i] = hs;
        }
    }

    /**
     * The hour field holds the slot's fractional hour.
     */
    private static class TimeCell {
        public CurrentWeather condition;
        public RemoteViews views;
        /**
         * -1 means no icon was picked for this slot.
         */
        public int iconId = -1;
        public float hour = 0;
        public boolean isDay;

        public TimeCell(int index, int count) {
            clearIconId(count);
        }

        public void clearIconId(int length) {
            iconId = -1;

        }
    }
}
