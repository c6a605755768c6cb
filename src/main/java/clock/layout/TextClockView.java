/*
 * Measures how wide a TextClock would render the current time or date in a given pattern, zone and
 * pixel text size. Callers set the public fields, then call measureWidth, which reuses one
 * TextClock.
 */
package clock.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextClock;

public class TextClockView {
    private final TextClock clock;
    public int textSize;
    public String timePattern;
    public String timeZoneId;

    @TargetApi(17)
    public TextClockView(Context context) {
        clock = new TextClock(context);
        clock.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @TargetApi(17)
    public int measureWidth() {
        TextClock  v = clock;
        // Both formats get the same pattern so the width does not depend on the device's 24-hour
        // setting.
        v.setFormat12Hour(timePattern);
        v.setFormat24Hour(timePattern);
        v.setTimeZone(timeZoneId);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        clock.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return clock.getMeasuredWidth();
    }
}
