/*
 * Creates cache entries and sets up the shared HTTP client. initCache gives a client that has no
 * cache a disk cache, passes the client to NetClient, and then runs NetSetup and NetRegistry
 * initialisation in that order.
 */
package app.cache2;

import android.content.Context;

import okhttp3.OkHttpClient;

import net.NetSetup;
import net.NetClient;

import cache.DiskCacheFactory;

public class CacheInitializer {
    public static entry.Entries.Entry createEntry(String pack, String section, String name) {
        return new entry.Entries.Entry<>(pack, section, name);
    }

    public static void initCache(Context context, OkHttpClient myLandscapeCoverShareController) {
        if (myLandscapeCoverShareController != null && myLandscapeCoverShareController.cache() == null) {
            // 10485760 bytes is 10 MB. newBuilder keeps the client's other settings, and the disk
            // cache gets the application context rather than the passed one.
            myLandscapeCoverShareController = myLandscapeCoverShareController.newBuilder().cache(DiskCacheFactory.create(context.getApplicationContext(), 10485760, "cache_an")).build();
        }
        NetClient.setClient(myLandscapeCoverShareController);
        NetSetup.init();
        net.NetRegistry.init();
    }
}
