/*
 * Routes the fragment's dialog through doCreateDialog, which subclasses override to build their
 * own dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog fragments: the dialog comes from doCreateDialog.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return doCreateDialog(savedInstanceState);
    }

    /**
     * The default gives DialogFragment's standard dialog, so a subclass that does not override it
     * still gets one.
     */
    @NonNull
    protected Dialog doCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}
