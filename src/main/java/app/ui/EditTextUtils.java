package app.ui;

import android.widget.EditText;

/**
 * Puts a text field into its "filled" state (existing text, cursor at the end) or its "empty"
 * state (no text).
 */
public final class EditTextUtils {
    private EditTextUtils() {
    }

    public static void setFilled(EditText editText) {
        CharSequence text = editText.getText();
        editText.setSelection(text == null ? 0 : text.length());
    }

    public static void setEmpty(EditText editText) {
        editText.setText("");
        editText.setSelection(0);
    }
}
