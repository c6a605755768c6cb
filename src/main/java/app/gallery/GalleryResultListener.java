package app.gallery;

import nativelib.IntentResultCallback;

/**
 * Gets the result of the landscape gallery (organizer) screen: its result intent, or null when
 * the screen was left without one.
 */
public abstract class GalleryResultListener extends IntentResultCallback {
}
