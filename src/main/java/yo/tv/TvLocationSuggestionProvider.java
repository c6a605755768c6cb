/*
 * Serves location search suggestions only on TV. Each query is logged and passed to the parent
 * provider while DeviceInfo.isTv is set by TvActivity or TvFragment, and returns no cursor
 * otherwise.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import app.device.DeviceInfo;
import app.config2.Log2;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log2.log("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceInfo.isTv);
        if (!DeviceInfo.isTv) {
            return null;
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
