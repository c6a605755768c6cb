/*
 * Chooses text sizes and padding for a clock's time digits and AM marker from the widget's height
 * and width. Callers set the height, available width and AM/PM flag first, then call
 * pickClockTextParams. It interpolates a size from the height and builds the time and AM
 * parameters. It shrinks them when a test measurement of "99:99" plus "AM" is wider than the
 * space. One reusable TextView does all the measuring.
 */
package clock.layout;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.alarms.DensityUtils;

import app.config2.Log2;

import yo.app.R;
import yo.widget.WidgetController;

public class ClockTextSizeCalculator {
    private final TextView measureView;
    private final Context context;
    private int clockHeight;
    private int availableWidth;
    private boolean showAmPm;

    public ClockTextSizeCalculator(Context context) {
        this.context = context;
        measureView = new TextView(context);
        measureView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Measures "99:99" at the time size and padding plus double_content_margin, adding "AM" when
     * AM/PM is shown, and returns the fraction that fits. For example, 300px available against
     * 400px measured gives 0.75; anything that fits returns 1.
     */
    private float computeWidthScale(TextParams timeParams, TextParams amPmParams) {
        TextView view = measureView;
        view.setPadding(0, timeParams.paddingTop, 0, timeParams.paddingBottom);
        view.setText("99:99");
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeParams.textSize);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w0 = view.getMeasuredWidth() + context.getResources().getDimensionPixelSize(R.dimen.double_content_margin);
        if (showAmPm) {
            view.setPadding(0, amPmParams.paddingTop, 0, amPmParams.paddingBottom);
            view.setText("AM");
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPmParams.textSize);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            w0 += view.getMeasuredWidth();
        }
        return availableWidth < w0 ? (float) availableWidth / w0 : 1f;
    }

    public TimeAmPmParams pickClockTextParams(int minTextSize, int maxTextSize, int paddingMin, int paddingMax) {

        // A height of 0, the default, skips interpolation and uses minTextSize and paddingMin as
        // passed.
        if (clockHeight > 0) {

            int minHeight = DensityUtils.dpToPx(context, 145);
            int maxHeight = DensityUtils.dpToPx(context, 205);
            // Heights from 145dp up use the 145 to 205dp band, capped at 205dp; smaller heights
            // use the 110 to 144dp band. For example, 175dp gives d = 0.5, so a size range of 72
            // to 104 yields 88.
            int height = Math.min(clockHeight, maxHeight);
            if (clockHeight < minHeight) {
                minHeight = DensityUtils.dpToPx(context, 110);
                maxHeight = DensityUtils.dpToPx(context, 144);
                height = clockHeight;
            }
            // Below 110dp d becomes negative and the size shrinks below the minimum; maxHeight is
            // never equal to minHeight, so there is no division by zero.
            float d = (float) (height - minHeight) / (float) (maxHeight - minHeight);

            minTextSize = (int) (minTextSize + (maxTextSize - minTextSize) * d);
            paddingMin = (int) (paddingMin + (paddingMax - paddingMin) * d);
        }

        FitTextViewParamsBuilder b = new FitTextViewParamsBuilder(context);
        int textSize1 = 0;
        int textSize2 = minTextSize;
        TextParams hh1mm = b.build(textSize1, textSize2, "99:99", paddingMin);
        int maxHH_MM_Height = hh1mm.textSize;
        // The AM target is twice the padding plus a third of the built time size: padding 8 and
        // size 90 give 46.
        int textSize3 = 2 * paddingMin + maxHH_MM_Height / 3;
        TextParams am = b.build(textSize1, textSize3, "AM", paddingMin);
        // An available width of 0, the default, skips the width check.
        if (availableWidth > 0) {
            float s = computeWidthScale(hh1mm, am);
            if (WidgetController.debugMode) {
                Log2.debug("ClockTextSizeCalculator", "pickClockTextParams: width correction %f factor", s);
            }
            if (s < 1) {
                // Half of the size lost to scaling becomes extra padding: s = 0.8 on 100 loses 20
                // and adds 10. Both parts are then rebuilt with the new padding.
                int textSize = Math.round(s * hh1mm.textSize);
                paddingMin += (hh1mm.textSize - textSize) / 2;
                hh1mm = b.build(textSize1, minTextSize, "99:99", paddingMin);
                maxHH_MM_Height = hh1mm.textSize;
                textSize3 = 2 * paddingMin + maxHH_MM_Height / 3;
                am = b.build(textSize1, textSize3, "AM", paddingMin);
            }
        }
        if (WidgetController.debugMode) {
            Log2.debug("ClockTextSizeCalculator", "pickClockTextParams: timeSize=%d, padding=%d", minTextSize, paddingMin);
        }

        return new TimeAmPmParams(hh1mm, am);
    }

    public void setBigView(boolean bigView) {
    }

    public void setClockHeight(int h) {
        this.clockHeight = h;

    }

    public void setShowAmPm(boolean show) {
        this.showAmPm = show;
    }

    public void setShowSeconds(boolean show) {
    }

    public void setAvailableWidth(int w) {
        this.availableWidth = w;
    }
}
