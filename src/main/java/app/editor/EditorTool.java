/*
 * Lists the editor tools, each paired with a short fixed text label that getLabel returns.
 */
package app.editor;

public enum EditorTool {
    ERASER_CHOICE("choice"),
    SKY_EDITOR("editor"),
    HORIZON_LEVEL("level"),
    OUTLINE("outline"),
    ROTATE("rotate"),
    CROP("crop"),
    PROPERTIES("props");

    private final String label;

    EditorTool(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }
}
