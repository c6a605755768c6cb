/*
 * Assembles ClockViewParams for a clock widget: 24-hour mode, time zone text, the next alarm text
 * as the date line, text sizes and a date pattern. Callers set size, time source and fallback date
 * text before buildParams, which reads timeSource without a null check. setSize decides big or
 * small view and forwards width and height to the ClockTextSizeCalculator that picks the time and
 * AM sizes. The date pattern starts in full form and is swapped for a short one when a measured
 * estimate of the date line would not fit the width.
 */
package clock.layout;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import app.alarms.DensityUtils;
import util.ResourceUtils;
import app.datetime.ClockFormatter;
import app.datetime.DateFormatUtils;
import app.datetime.TimeUtils;
import app.moment.MomentModel;
import app.widget.WidgetInfo;

import app.config2.Log2;

import java.util.Locale;

import yo.app.R;
import yo.widget.WidgetController;

/**
 * Clock view parameters builder.
 */

public class ClockViewParamsBuilder {
    private final Context context;
    /**
     * True when setSize got a height of at least 145dp; selects the larger size ranges in
     * buildParams.
     */
    private boolean bigView;

    /**
     * Measured in place of the alarm text when there is none, so the width check still has a date
     * line to size.
     */
    private String fallbackDateText;
    private final ClockTextSizeCalculator clockTextCalculator;
    private TextWidthMeasurer dateLayout;
    private TextClockView textClock;
    /**
     * Width from setSize; 0 until it is called.
     */
    private int maxWidth;
    private MomentModel timeSource;

    public ClockViewParamsBuilder(Context context) {
        this.context = context;
        clockTextCalculator = new ClockTextSizeCalculator(context);
        dateLayout = new TextWidthMeasurer(context);
        dateLayout.textSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
        // TextClock exists only on API 17 and later, so textClock stays null on older devices and
        // buildParams skips its width there.
        if (Build.VERSION.SDK_INT > 16) {
            textClock = new TextClockView(context);
            textClock.textSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
            textClock.timePattern = getFullDatePattern();
        }
    }

    /**
     * Below API 18 a fixed pattern is used, since DateFormat.getBestDateTimePattern arrives in API
     * 18; later versions let the locale order the weekday, month name and day.
     */
    @NonNull
    private String getFullDatePattern() {
        StringBuilder pattern = new StringBuilder();
        if (Build.VERSION.SDK_INT < 18) {
            pattern.append("EEEE dd MMM");
        } else {
            pattern.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE MMMM dd"));
        }
        return pattern.toString();
    }

    private final int dimenToPx(int id) {
        return ResourceUtils.resolveDimen(context.getResources(), id);
    }

    /**
     * Abbreviated-weekday form of getFullDatePattern, used when the full date would not fit.
     */
    private String getShortDatePattern() {
        StringBuilder pattern = new StringBuilder();
        if (Build.VERSION.SDK_INT < 18) {
            pattern.append("EE dd MMM");
        } else {
            pattern.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"));
        }
        return pattern.toString();
    }

    public ClockViewParams buildParams() {
        ClockViewParams p = new ClockViewParams();
        p.is24Hour = ClockFormatter.getInstance().is24Hour();

        // The offset is divided by 60 as a float and added to the moment's zone, so an offset of
        // 90 adds 1.5 before formatting.
        p.timeZoneText = DateFormatUtils.formatTimeZone(timeSource.moment.getTimeZone() + (float) TimeUtils.getTimeZoneOffset() / 60);
        p.datePattern = getFullDatePattern();
        // When the alarm text is empty, hasDate is false and the fallback text is measured
        // instead.
        p.dateText = NextAlarmTextProvider.INSTANCE.getNextAlarmText(context);
        p.hasDate = !TextUtils.isEmpty(p.dateText);

        int timeSize = bigView ? dimenToPx(R.dimen.clock_widget_big_view_time_text_size) : dimenToPx(R.dimen.clock_widget_small_view_time_text_size);
        p.dateTextSize = bigView ? context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) : context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);

        // AM/PM is shown only in 12-hour mode.
        clockTextCalculator.setShowAmPm(!p.is24Hour);
        clockTextCalculator.setShowSeconds(true);
        clockTextCalculator.setBigView(bigView);
        // Small views interpolate padding 4 to 8dp and time size 44 to 60dp; big views use 8 to
        // 14dp and 72 to 104dp. The calculator picks within each range by height.
        int paddingMin = DensityUtils.dpToPx(context, 4);
        int paddingMax = DensityUtils.dpToPx(context, 8);

        int textSizeMin = DensityUtils.dpToPx(context, 44);
        int textSizeMax = DensityUtils.dpToPx(context, 60);


        if (bigView) {
            paddingMin = DensityUtils.dpToPx(context, 8);
            paddingMax = DensityUtils.dpToPx(context, 14);

            textSizeMin = DensityUtils.dpToPx(context, 72);
            textSizeMax = DensityUtils.dpToPx(context, 104);
        }
        p.clockParams = clockTextCalculator.pickClockTextParams(textSizeMin, textSizeMax, paddingMin, paddingMax);
        if (WidgetController.debugMode) {
            Log2.info("ClockViewParamsBuilder", "build: clockParams %s", p.clockParams);
        }
        int halfContentMargin = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
        int width = 0;
        // The date line width comes from a TextClock given the same pattern, size and zone text
        // the widget will use.
        if (textClock != null) {
            textClock.timePattern = p.datePattern;
            textClock.textSize = p.dateTextSize;
            textClock.timeZoneId = p.timeZoneText;
            width += textClock.measureWidth();
        }
        int dateWidth;
        if (p.hasDate) {
            width += context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + halfContentMargin;
            dateLayout.textSize = p.dateTextSize;
            dateWidth = dateLayout.measureWidth(p.dateText);
        } else {
            dateLayout.textSize = p.dateTextSize;
            dateWidth = dateLayout.measureWidth(fallbackDateText);
        }
        dateWidth += halfContentMargin;
        // Four half margins are reserved on top: half margin 8, clock 200 and date 120 give 200 +
        // 128 + 32 = 360. A maxWidth of 360 or less then switches to the short pattern, as does a
        // maxWidth of 0 when setSize was never called.
        if (width + dateWidth + 4 * halfContentMargin >= maxWidth) {
            // make it shorter
            p.datePattern = getShortDatePattern();
        }
        return p;
    }

    public void setSettings(WidgetInfo info) {
    }

    public void setFallbackDateText(String caption) {
        this.fallbackDateText = caption;
    }

    public void setTimeSource(MomentModel time) {
        this.timeSource = time;
    }

    public void setSize(int w, int h) {
        // The 145dp threshold matches the height at which the calculator switches to its upper
        // band.
        bigView = h >= DensityUtils.dpToPx(context, 145);
        maxWidth = w;
        clockTextCalculator.setAvailableWidth(w);
        clockTextCalculator.setClockHeight(h);
    }
}
