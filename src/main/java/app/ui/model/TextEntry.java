/*
 * Mutable name and value pair; enabled starts false and label stays null until assigned.
 */
package app.ui.model;

public class TextEntry {
    public String name;
    public String value;
    public boolean enabled;
    public CharSequence label;

    public TextEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

}
