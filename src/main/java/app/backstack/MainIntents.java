/*
 * Builds intents that open MainActivity; the location variant adds locationId, date and time
 * string extras to the plain main intent.
 */
package app.backstack;

import android.content.Context;
import android.content.Intent;

import yo.activity.MainActivity;

public class MainIntents {
    public static Intent createMainIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    public static Intent createLocationIntent(Context context, String locationId, String date, String time) {
        Intent intent = createMainIntent(context);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", date);
        intent.putExtra("time", time);
        return intent;
    }

}
