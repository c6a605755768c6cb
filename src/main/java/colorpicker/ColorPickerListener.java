package colorpicker;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

/**
 * An activity that shows the color picker dialog: the dialog hands the chosen color (or its
 * dismissal) to the activity through these callbacks, keyed by the dialog id it was shown with.
 */
public interface ColorPickerListener extends ColorPickerDialogListener {
}
