/*
 * Shows a subscription row whose title and summary text views are filled with localized strings on
 * each bind, after the base binding. Any title or summary set on the preference is overwritten.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.i18n.Localization;
import yo.app.R;

public class SubscriptionPreference extends Preference {
    private TextView summaryView;
    private TextView titleView;

    public SubscriptionPreference(Context context) {
        super(context);
    }

    public SubscriptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view =  holder.itemView;

        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(Localization.translate("Remove limitations"));

        summaryView = (TextView) view.findViewById(R.id.summary);
        String s1 = Localization.translate("No ads");
        String s2 = Localization.translate("All landscapes available");
        // The two translated pieces are joined and translated again as a single sentence, for
        // example "No ads. All landscapes available.".
        summaryView.setText(Localization.translate(s1 + ". " + s2 + "."));
    }
}
