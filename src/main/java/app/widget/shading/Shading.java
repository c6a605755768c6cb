package app.widget.shading;

import app.forecast.CellStyle;

/**
 * Shade of a forecast day cell from the widget style: the style's background colour (humidity)
 * and alpha (temperature), lighter for the selected cell so it stands out from the others.
 */
public final class Shading {
    private Shading() {
    }

    public static final class Result {
        public float alpha;
        public int tintColor;
    }

    public static Result compute(CellStyle style, boolean selected) {
        Result r = new Result();
        r.tintColor = style.humidity;
        float a = style.temperature;
        if (selected) {
            // selected: twice as opaque, at least 0.5
            r.alpha = Math.min(1f, Math.max(a * 2f, 0.5f));
        } else {
            r.alpha = a;
        }
        return r;
    }
}
