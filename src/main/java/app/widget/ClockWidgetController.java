/*
 * Keeps a clock widget's text current by writing formatted local time, an optional AM/PM label and
 * pixel font sizes into RemoteViews, then pushing them to AppWidgetManager. onStop creates a
 * one-second PeriodicTimer whose tick asks the controller to update if idle and reschedules the
 * timer to land just after the next minute. ClockFormatter.changeSignal triggers the same idle
 * update. onStart detaches both listeners and drops the timer, and onUpdate does nothing while
 * started is true.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import app.alarms.DensityUtils;
import app.config2.DebugFlags;
import app.datetime.ClockFormatter;
import app.datetime.DateFormatter;
import app.datetime.PeriodicTimer;
import app.datetime.TimeUtils;
import app.views.RemoteViewHelper;

import core.AppContext;
import app.config2.Log2;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Moment;

import yo.app.R;
import yo.widget.WidgetController;

/**
 * Manages clock widget.
 */
public class ClockWidgetController extends WidgetBase {
    private PeriodicTimer timer;
    private Context context;
    /**
     * Fires on ClockFormatter changes, so a new time format appears without waiting for the next
     * minute tick.
     */
    private rs.lib.mp.event.EventListener<Event> tickListener = this::onTimeChanged;
    private boolean small;
    private rs.lib.mp.event.EventListener<Event> timeListener = new EventListener<Event>() {
        @Override
        public void onEvent(rs.lib.mp.event.Event event) {
            // Ticks that arrive after onStart has cleared the timer are ignored, which keeps
            // scheduleNextTick from touching a null timer.
            if (ClockWidgetController.this.timer == null) {
                return;
            }

            ClockWidgetController.this.controller.updateIfIdle();
            scheduleNextTick();
        }
    };

    public ClockWidgetController(WidgetController controller) {
        super(controller);
        context = AppContext.getInstance().getContext();
    }

    private void onTimeChanged(Event event) {
        controller.updateIfIdle();
    }

    private void updateClockViews(RemoteViews views) {
        Moment moment = controller.getWidgetHolder().getState().moment;
        DateFormatter timeFormatter = ClockFormatter.getInstance();
        long time = moment.getCurrentLocalTime();
        String clockText = timeFormatter.format(time, false,false);
        views.setTextViewText(R.id.clock, clockText);
        setText(views, R.id.clock, clockText);
        String ampm = timeFormatter.getAmPm(time);
        // An empty AM/PM string hides the label; DebugFlags.forceAmPm below overrides that with a
        // visible "AM".
        boolean ampmVisible = !"".equals(ampm);
        if (DebugFlags.forceAmPm) {
            ampm = "AM";
            ampmVisible = true;
        }
        // The clock size is 48dp in pixels, or 80dp when small is set, and the AM/PM label gets a
        // third of it: if 48dp converts to 96px, the label gets 32px.
        int pxPerDp = DensityUtils.dpToPx(context, 48);
        if (small) pxPerDp = DensityUtils.dpToPx(context, 48 + 32);
        int ampmFontSize = pxPerDp / 3;
        RemoteViewHelper.setTextSizePx(views, R.id.clock, pxPerDp);
        views.setViewVisibility(R.id.ampm, ampmVisible ? View.VISIBLE : View.GONE);
        if (ampmVisible) {
            setText(views, R.id.ampm, ampm);
            RemoteViewHelper.setTextSizePx(views, R.id.ampm, ampmFontSize);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(controller.getContext());
        appWidgetManager.updateAppWidget(controller.getWidgetHolder().getInfo().widgetId, views);
        if (Log2.debug) {
            Log2.log("ClockController, updated with text: " + clockText);
        }
    }

    private void scheduleNextTick() {
        Moment moment = controller.getWidgetHolder().getState().moment;
        timer.stop();
        // When the moment is not live, the timer stays stopped and ticks cease until something
        // reschedules them.
        if (!moment.isLive()) {
            return;
        }
        long time = moment.getCurrentLocalTime();
        // wait until the next minute starts, plus a small margin
        long delta = 60 - TimeUtils.getSecond(time) - 1;
        // Example: at 10:15:42.250, delta is 60 - 42 - 1 = 17 seconds (17000 ms). The sub-second
        // remainder 1000 - 250 = 750 ms and the 100 ms margin bring the delay to 17850 ms, so the
        // timer fires at 10:16:00.100.
        long delay = delta * 1000;
        delta = 1000 - time % 1000;
        delay += delta + 100;

        timer.setDelay(delay);
        timer.start();
    }

    @Override
    protected void onStart() {
        if (timer == null) {
            return;
        }
        timer.tickSignal.remove(timeListener);
        ClockFormatter.changeSignal.remove(tickListener);
        timer.stop();
        timer = null;
    }

    @Override
    protected void onStop() {
        timer = new PeriodicTimer(1000);
        timer.tickSignal.add(timeListener);
        ClockFormatter.changeSignal.add(tickListener);
    }

    @Override
    protected void onUpdate(RemoteViews views) {
        if (started) return;
        updateClockViews(views);
        // timer is non-null only between onStop and onStart, so updates outside that window do not
        // reschedule.
        if (timer != null) {
            scheduleNextTick();
        }
    }

    public void setSmall(boolean small) {
        this.small = small;
    }
}
