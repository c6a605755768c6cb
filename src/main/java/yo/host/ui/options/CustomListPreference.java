package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context) {
        super(context);
        // The no-argument constructor passes null to setDialogMessage; the XML-attribute constructor skips this
        // call.
        setDialogMessage(null);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getDialogMessage() {
        return null;
    }
}
