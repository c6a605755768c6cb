// Stand-in for ColorPickerDialogListener of the jaredrummler colorpicker (not served here): the
// activity that shows a ColorPickerDialog gets the chosen color through this interface.
package com.jaredrummler.android.colorpicker;

public interface ColorPickerDialogListener {
    void onColorSelected(int dialogId, int color);

    void onDialogDismissed(int dialogId);
}
