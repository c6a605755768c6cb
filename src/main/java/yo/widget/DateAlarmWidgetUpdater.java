/*
 * Writes a clock widget's date line and an optional next-alarm block into RemoteViews and pushes
 * them to AppWidgetManager. It keeps them current with a timer that is re-armed for just after the
 * next local midnight. onUpdate(RemoteViews) draws and then schedules. Each timer tick asks the
 * controller to redraw unless a refresh is running, then re-arms. The host supplies wideLayout and
 * maxWidth, which choose the text size used for measuring and decide whether the alarm fits beside
 * a shortened date.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import app.alarms.DeviceUtils;

import app.datetime.DateFormatUtils;
import app.datetime.PeriodicTimer;
import app.datetime.TimeUtils;

import app.i18n.DayMonthNames;
import app.i18n.Localization;

import app.views.RemoteViewHelper;

import app.widget.WidgetBase;

import clock.layout.NextAlarmTextProvider;
import clock.layout.TextWidthMeasurer;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;

import yo.app.R;

public class DateAlarmWidgetUpdater extends WidgetBase {
    private final Context context;
    private PeriodicTimer alarmTimer;
    private boolean wideLayout;
    /**
     * Pixel budget for the date plus alarm row. It stays 0 until setMaxWidth is called, and with 0
     * the alarm can never pass the width test.
     */
    private int maxWidth;
    private final TextWidthMeasurer textMeasurer;

    public DateAlarmWidgetUpdater(WidgetController controller) {
        super(controller);
        // The timer only starts inside scheduleNextUpdate, which always calls setDelay first.
        alarmTimer = new PeriodicTimer(1000L);
        textMeasurer = new TextWidthMeasurer(controller.context);
        this.context = controller.context;
    }

    /**
     * Long date: full day name, short month name and day number, formatted for the current
     * language. The day of week is treated as 1-based, so 1 reads list index 0. The month value
     * indexes the month list directly.
     */
    private String buildDateLine() {
        long currentLocalTimeMs = controller.getWidgetHolder().getModelTask().moment.getCurrentLocalTime();
        int dayOfWeek = TimeUtils.getDayOfWeek(currentLocalTimeMs);
        String dayName = DayMonthNames.getLongDayNames().get(dayOfWeek - 1);
        int day = TimeUtils.getDayOfMonth(currentLocalTimeMs);
        String dayText = "" + day;
        String monthName = DayMonthNames.getShortMonthNames().get(TimeUtils.getMonth(currentLocalTimeMs));
        return DateFormatUtils.format(dayName, monthName, dayText, Localization.toLanguageCode(Localization.getLanguage()));
    }

    /**
     * Same as buildDateLine but with the short day name; used only when the alarm shares the row.
     */
    private String buildShortDate() {
        long currentLocalTimeMs = controller.getWidgetHolder().getModelTask().moment.getCurrentLocalTime();
        int dayOfWeek = TimeUtils.getDayOfWeek(currentLocalTimeMs);
        String dayName = DayMonthNames.getShortDayNames().get(dayOfWeek - 1);
        int day = TimeUtils.getDayOfMonth(currentLocalTimeMs);
        String dayText = "" + day;
        String monthName = DayMonthNames.getShortMonthNames().get(TimeUtils.getMonth(currentLocalTimeMs));
        return DateFormatUtils.format(dayName, monthName, dayText, Localization.toLanguageCode(Localization.getLanguage()));
    }

    /**
     * Attached to the timer in onStart and detached in onStop.
     */
    private EventListener<Event> updateListener = e -> {
          onUpdate();
    };

    private void onUpdate() {
        controller.updateIfIdle();
        scheduleNextUpdate();
    }

    /**
     * The long date is written first and kept unless the alarm fits, in which case the short date
     * overwrites it.
     */
    private void updateDateViews(RemoteViews views) {
        controller.getWidgetHolder().getModelTask().moment.getCurrentLocalTime();
        String dateLine = buildDateLine();
        setText(views, R.id.date, dateLine);


        boolean showAlarm = false;

        String text = NextAlarmTextProvider.INSTANCE.getNextAlarmText(context);
        // A null or empty alarm text means no alarm, so the width check is skipped and the
        // container is hidden.
        showAlarm = !TextUtils.isEmpty(text);
        if (showAlarm) {
            Resources res = context.getResources();
            int padding = res.getDimensionPixelSize(R.dimen.half_content_margin);
            // Space for the alarm icon is one big-size date text height plus padding, whatever the
            // layout.
            int alarmImageAndPadding = res.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + padding;
            int size;
            if (wideLayout) {
                size = res.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
            } else {
                size = res.getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);
            }
            String shortDate = buildShortDate();
            textMeasurer.textSize = size;
            // Example: a short date of 120 px, alarm text of 60 px, padding of 8 px and icon room
            // of 48 px give 236, so the alarm shows only if maxWidth is above 236.
            int requiredWidth = textMeasurer.measureWidth(shortDate)
                    + textMeasurer.measureWidth(text) + padding + alarmImageAndPadding;
            showAlarm = requiredWidth < maxWidth;
            if (showAlarm) {
                setText(views, R.id.date, shortDate);
            }
        }


        // Visibility is set on every pass, so an alarm that was shown earlier is hidden once it no
        // longer fits or is unset.
        views.setViewVisibility(R.id.alarm_container, showAlarm ? View.VISIBLE : View.GONE);

        if (showAlarm) {
            setText(views, R.id.alarm_time, text);

            RemoteViewHelper.setColorFilter(views, R.id.alarm_icon, controller.getWeatherSettings().textColor);

            // Tapping the alarm block launches the intent built by DeviceUtils.createAlarmIntent.
            Intent intent = DeviceUtils.createAlarmIntent();
            PendingIntent alarmIntent = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.alarm_container, alarmIntent);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(controller.getContext());
        // Pushes the views straight to the widget with this controller's widget id.
        appWidgetManager.updateAppWidget(controller.getWidgetHolder().getInfo().widgetId, views);
    }

    /**
     * Stopping first means at most one pending tick. When the moment is not live, no timer is
     * armed and the date stays fixed.
     */
    private void scheduleNextUpdate() {
        Moment moment = controller.getWidgetHolder().getModelTask().moment;

        alarmTimer.stop();
        if (!moment.isLive()) {
            return;
        }
        long dayLength = 86400000L;
        long currentLocalTimeMs = moment.getCurrentLocalTime();

        // fire shortly after the next local midnight
        long delay = dayLength - (currentLocalTimeMs % dayLength) + 100;
        alarmTimer.setDelay(delay);
        alarmTimer.start();
    }

    @Override
    protected void onStart() {
        // onStart attaches the listener and onStop detaches it and stops the timer. While the
        // listener is attached, each timer tick refreshes the views when idle and re-arms the
        // midnight timer.
        alarmTimer.timerEvent.add(updateListener);
    }

    @Override
    protected void onStop() {
        // The listener is removed before stopping, so no tick reaches onUpdate after onStop.
        alarmTimer.timerEvent.remove(updateListener);
        alarmTimer.stop();
    }

    @Override
    protected void onUpdate(RemoteViews views) {
        // Every full redraw also resets the midnight timer.
        updateDateViews(views);
        scheduleNextUpdate();
    }

    public void onResize(int direction) {

    }

    /**
     * Selects big or small text size for measuring; takes effect at the next updateDateViews.
     */
    public void setWideLayout(boolean value) {
        wideLayout = value;
    }

    /**
     * Read only at the next updateDateViews.
     */
    public void setMaxWidth(int max) {
        maxWidth = max;
    }

}
