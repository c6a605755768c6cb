/*
 * An abstract content provider whose static synchronized factory builds a Cache at level 4 via
 * Cache.Builder.
 */
package provider;

import android.content.ContentProvider;

import cache.Cache;

@Deprecated
public abstract class CacheProvider extends ContentProvider {
    public static synchronized Cache createCache() {

        return new Cache.Builder().setLevel(4).build();
    }

}
