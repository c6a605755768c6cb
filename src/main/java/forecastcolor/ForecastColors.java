package forecastcolor;

import app.forecast.CellStyle;

/**
 * Colour and alpha of a forecast time cell. In night mode (or for a see-through widget) the
 * cells take the widget background colour; otherwise a light panel of it.
 */
public final class ForecastColors {
    private ForecastColors() {
    }

    public static final class ColorPair {
        public final int color;
        public final float alpha;

        public ColorPair(int color, float alpha) {
            this.color = color;
            this.alpha = alpha;
        }
    }

    public static ColorPair pick(CellStyle style, boolean nightMode) {
        int color = style.humidity & 0xFFFFFF;
        float alpha = style.temperature;
        if (nightMode) {
            return new ColorPair(color, Math.min(1f, alpha));
        }
        // day: half of the background alpha, so the selected day cell above reads brighter
        return new ColorPair(color, alpha * 0.5f);
    }
}
