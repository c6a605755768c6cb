package app.config2;

import android.util.Log;

/**
 * The program's log: every line goes to the Android log under one tag.
 */
public class Log2 {
    public static final String TAG = "yo";

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
