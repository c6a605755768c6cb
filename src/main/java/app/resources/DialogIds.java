/*
 * Resolves dialog and property layout ids by name at class load, each 0 when the layout is
 * missing.
 */
package app.resources;

import app.res.ResourceNames;

/**
 * Layout resource ids of dialogs and property views.
 */
public final class DialogIds {
    public static final int checkedPropertyLayout = ResourceNames.id("layout", "checked_property_layout");
    public static final int dotLayout = ResourceNames.id("layout", "dot_layout");
    public static final int inputTextDialog = ResourceNames.id("layout", "input_text_dialog");
    public static final int propertyLayout = ResourceNames.id("layout", "property_layout");
    /**
     * Field names are free; only the second argument picks the layout.
     */
    public static final int storage_permission_wizard = ResourceNames.id("layout", "storage_permission_wizard");

    private DialogIds() {
    }
}
