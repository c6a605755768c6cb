package app.theme;

import android.graphics.Color;

import app.forecast.CellStyle;

/**
 * Background colours of widget parts derived from the widget style. CellStyle carries the
 * background colour in humidity and its alpha in temperature.
 */
public final class WidgetColors {
    private WidgetColors() {
    }

    public static final class ColorScheme {
        public int color;
        public float alpha;

        public ColorScheme(int color, float alpha) {
            this.color = color;
            this.alpha = alpha;
        }
    }

    /**
     * With a forecast time row under the clock, the whole widget takes one colour: the style
     * colour, made a little darker and more opaque (alpha at least 0.5) when {@code dimmed}, so the
     * bright time cells stay readable over it.
     */
    public static ColorScheme createColorScheme(CellStyle style, boolean dimmed) {
        int color = style.humidity;
        float alpha = style.temperature;
        if (dimmed) {
            float[] hsv = new float[3];
            Color.colorToHSV(0xFF000000 | color, hsv);
            hsv[2] = hsv[2] * 0.8f;
            color = Color.HSVToColor(hsv) & 0xFFFFFF;
            alpha = Math.max(alpha, 0.5f);
        }
        return new ColorScheme(color, alpha);
    }
}
