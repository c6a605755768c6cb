/*
 * Holds one mutable text string behind a getter and setter; it is null until set.
 */
package app.actionmode;

public final class TextHolder {

    private String text;

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }
}
