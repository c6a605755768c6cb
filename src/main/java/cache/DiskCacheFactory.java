package cache;

import android.content.Context;

import java.io.File;

import okhttp3.Cache;

/**
 * HTTP response caches on disk, in a folder of the app's cache directory.
 */
public final class DiskCacheFactory {

    private DiskCacheFactory() {
    }

    public static Cache create(Context context, long maxSize, String dirName) {
        return new Cache(new File(context.getCacheDir(), dirName), maxSize);
    }
}
