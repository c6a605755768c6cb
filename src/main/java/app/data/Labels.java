/*
 * Declares the text pieces shown for a value: title, subtitle, unit and symbol.
 */
package app.data;

public interface Labels {
    String getTitle();
    String getSubtitle();
    String getUnit();
    String getSymbol();
}
