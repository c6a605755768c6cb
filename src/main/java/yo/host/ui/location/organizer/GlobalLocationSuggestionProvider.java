/*
 * Location search suggestions that are switched off on TV devices. query returns null when
 * DeviceInfo.isTv is set; otherwise it delegates to the parent provider's server search.
 */
package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import app.device.DeviceInfo;
import app.config2.Log2;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override
    public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log2.log("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceInfo.isTv);
        // This returns null, whereas the parent's own TV check, which is based on the authority,
        // returns an empty cursor.
        if (DeviceInfo.isTv) return null;

        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
