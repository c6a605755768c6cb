/*
 * Resolves view ids inside dialogs and property views by name at class load, 0 for a missing id.
 */
package app.resources;

import app.res.ResourceNames;

/**
 * View ids inside dialogs and property views.
 */
public final class InputIds {
    public static final int container = ResourceNames.id("id", "container");
    public static final int inputText = ResourceNames.id("id", "input_text");
    /**
     * Reads the same "radio_button" id as MenuItemIds.radioButton, so both fields hold one value.
     */
    public static final int radioButton = ResourceNames.id("id", "radio_button");
    public static final int show_again = ResourceNames.id("id", "show_again");
    public static final int summary = ResourceNames.id("id", "summary");
    public static final int title = ResourceNames.id("id", "title");

    private InputIds() {
    }
}
