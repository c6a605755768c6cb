package app.res;

import android.content.Context;

import app.config2.AppContextHolder;

/**
 * Finds the app's resource ids by type and name (the id holders of app.res and app.resources
 * use it, so the resources can be added by the screens that own them).
 */
public final class ResourceNames {
    private ResourceNames() {
    }

    /** The id of the resource; 0 when the app has no such resource. */
    public static int id(String type, String name) {
        Context context = AppContextHolder.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
