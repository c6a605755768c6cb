package app.forecast;

/**
 * Works out how the time row splits the day into cells. The result is a CellDimensions whose
 * width is the cell count, height the hours between cells and padding the first hour.
 * Away from today the row covers 0..24 h; today it covers 8..24 h, or from the current hour
 * when that is before 08:00 (cell 0 is then "now").
 */
public class CellCountBuilder {
    private boolean dayAtStart;
    private int maxCount = 9;
    private int startHour;

    public void setDayAtStart(boolean value) {
        this.dayAtStart = value;
    }

    public void setMaxCount(int value) {
        this.maxCount = value;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setStartHour(int value) {
        this.startHour = value;
    }

    public CellDimensions build() {
        CellDimensions result = new CellDimensions();
        int max = Math.max(maxCount, 3);
        int firstHour = 0;
        int span = 24;
        int reserved = 1;
        if (dayAtStart) {
            if (startHour >= 8) {
                firstHour = 8;
                span = 16;
            } else {
                firstHour = Math.max(startHour, 0);
                span = 24 - firstHour;
                // cell 0 shows "now", the others spread over the rest of the day
                reserved = 2;
            }
        }
        int count = max;
        // fewer cells until the gaps split the span into whole hours
        while (count > reserved + 1 && span % (count - reserved) != 0) {
            count--;
        }
        int gap = Math.max(1, span / Math.max(1, count - reserved));
        result.setWidthPx(count);
        result.setHeightPx(gap);
        result.setPaddingPx(firstHour);
        return result;
    }
}
