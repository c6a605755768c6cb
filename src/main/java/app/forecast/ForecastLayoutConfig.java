package app.forecast;

/**
 * Layout of a forecast strip (widget, clock widget, notification): the outer layout, the cell
 * layouts and counts, and the shared style values.
 */
public class ForecastLayoutConfig {
    public int layoutId;
    public int firstDayLayoutId;
    public int dayLayoutId;
    public int timeLayoutId;
    /**
     * Day cells including today.
     */
    public int cellCount;
    /**
     * Columns of the time row.
     */
    public int columnCount;
    /**
     * Most time cells the time row may hold.
     */
    public int maxCellCount = 9;
    public boolean showBackground;
    public boolean cellBackground = true;
    public int backgroundColor;
    public int separatorWidth;
    public int textStyle;
}
