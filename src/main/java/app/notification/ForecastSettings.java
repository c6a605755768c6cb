/*
 * Plain mutable set of forecast bar style options whose equals compares all twenty-four fields by
 * value, so two separately built settings with the same values are equal.
 */
package app.notification;

import java.util.Objects;

public class ForecastSettings {
    public boolean fullWidth;
    public boolean dayMode;
    /**
     * Null is allowed: in the plain style ForecastTimeBarView then skips its background painting.
     * With customStyle set, styleCell unboxes it, so it must be non-null then.
     */
    public Integer backgroundColor = 0;
    public int padding;
    public int elevation;
    public int textSize;
    public boolean showTemperature = true;
    public boolean showIcon;
    public int columns = 5;

    public int tintAlpha = 75;
    public int cornerRadius = 12;
    public int spacing = 10;
    public boolean showTime = true;
    public boolean customStyle;
    public int marginTop, marginStart;
    /**
     * Null leaves the layout's own color on every time label except the current slot's.
     */
    public Integer textColor;
    public int selectedColor;
    public int iconPadding;
    public int cellCount;
    public int iconSize;
    public String label;
    public boolean roundedEnds;
    public float dimAmount;

    @Override
    public boolean equals(Object obj) {
        // Object identity short-circuits before the field walk.
        if (super.equals(obj)) {
            return true;
        }

        // A null argument or a foreign type is never equal.
        if (!(obj instanceof ForecastSettings)) {
            return false;
        }
        ForecastSettings other = (ForecastSettings) obj;
        // Every difference is OR-ed into one flag, so all fields are read even after a mismatch is
        // found.
        boolean changed = (this.tintAlpha != other.tintAlpha);
        changed |= (this.cornerRadius != other.cornerRadius);
        changed |= (this.spacing != other.spacing);
        changed |= (this.columns != other.columns);
        changed |= (this.elevation != other.elevation);
        changed |= (this.padding != other.padding);
        changed |= (this.showTemperature != other.showTemperature);
        changed |= (this.showIcon != other.showIcon);
        // The float compare uses !=, so two distinct instances whose dimAmount is NaN are never
        // equal.
        changed |= (this.dimAmount != other.dimAmount);
        changed |= (this.roundedEnds != other.roundedEnds);
        boolean cellCountChanged = cellCount != other.cellCount;
        changed |= cellCountChanged;
        changed |= (this.fullWidth != other.fullWidth);
        changed |= (this.selectedColor != other.selectedColor);
        // A null label, text color or background color matches only null.
        boolean labelChanged = !Objects.equals(this.label, other.label);
        changed |= labelChanged;
        changed |= (this.iconPadding != other.iconPadding);
        changed |= (this.iconSize != other.iconSize);
        changed |= (this.marginTop != other.marginTop);
        changed |= (this.marginStart != other.marginStart);
        changed |= !Objects.equals(this.backgroundColor, other.backgroundColor);
        changed |= (this.dayMode != other.dayMode);
        changed |= (this.showTime != other.showTime);
        changed |= !Objects.equals(this.textColor, other.textColor);
        changed |= (this.textSize != other.textSize);
        boolean custom = this.customStyle != other.customStyle;
        changed |= custom;
        return !changed;
    }
}
