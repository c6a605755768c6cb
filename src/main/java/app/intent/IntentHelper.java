/*
 * createIntent builds a fresh empty Intent, ignoring the context passed in.
 */
package app.intent;

import android.content.Context;
import android.content.Intent;

public class IntentHelper {
   public static Intent createIntent(Context context) {
      return new Intent();
   }

   public static IntentSource getDefault() {
      return null;
   }
}
