// Stand-in for Picasso (not served here). Loads images from files, content/resource URIs, resource
// ids and http(s) URLs on a small thread pool, resizes/crops/transforms them, keeps results in a
// memory cache (and http downloads in a disk cache under the app's cache dir), and hands them to
// ImageViews (placeholder while loading) or Targets on the main thread. Requests can be cancelled
// per target or per tag; invalidate drops cached results of one URI.
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class Picasso {
    /** Where a bitmap came from. */
    public enum LoadedFrom {
        MEMORY,
        DISK,
        NETWORK
    }

    private static volatile Picasso singleton;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final ExecutorService executor;
    private final LruCache<String, Bitmap> memoryCache;
    // Pending requests by their ImageView or Target, compared by identity.
    private final Map<Object, Action> pending = new IdentityHashMap<>();
    private volatile Context context;

    private Picasso(Context context) {
        this.context = context;
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "Picasso-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        int maxKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 7);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public static Picasso get() {
        if (singleton == null) {
            synchronized (Picasso.class) {
                if (singleton == null) {
                    singleton = new Picasso(currentApplication());
                }
            }
        }
        return singleton;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    Context context() {
        return context;
    }

    void rememberContext(Context c) {
        if (context == null && c != null) {
            context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        }
    }

    public RequestCreator load(String path) {
        if (path == null) {
            return new RequestCreator(this, null, 0);
        }
        if (path.trim().isEmpty()) {
            throw new IllegalArgumentException("Path must not be empty.");
        }
        return new RequestCreator(this, Uri.parse(path), 0);
    }

    public RequestCreator load(Uri uri) {
        return new RequestCreator(this, uri, 0);
    }

    public RequestCreator load(int resourceId) {
        if (resourceId == 0) {
            throw new IllegalArgumentException("Resource ID must not be zero.");
        }
        return new RequestCreator(this, null, resourceId);
    }

    /** Drops the memory-cached results of this URI, whatever size or transformation they had. */
    public void invalidate(Uri uri) {
        if (uri == null) {
            return;
        }
        String prefix = uri.toString() + RequestCreator.KEY_SEPARATOR;
        for (String key : new ArrayList<>(memoryCache.snapshot().keySet())) {
            if (key.startsWith(prefix)) {
                memoryCache.remove(key);
            }
        }
    }

    public void invalidate(File file) {
        if (file != null) {
            invalidate(Uri.fromFile(file));
        }
    }

    public void cancelRequest(Target target) {
        cancelFor(target);
    }

    public void cancelRequest(ImageView view) {
        cancelFor(view);
    }

    public void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        synchronized (pending) {
            for (Map.Entry<Object, Action> e : new ArrayList<>(pending.entrySet())) {
                if (tag.equals(e.getValue().tag)) {
                    e.getValue().cancel();
                    pending.remove(e.getKey());
                }
            }
        }
    }

    Bitmap cached(String key) {
        return memoryCache.get(key);
    }

    void cache(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    void cancelFor(Object target) {
        synchronized (pending) {
            Action old = pending.remove(target);
            if (old != null) {
                old.cancel();
            }
        }
    }

    void enqueue(Object target, Action action) {
        synchronized (pending) {
            Action old = pending.put(target, action);
            if (old != null && old != action) {
                old.cancel();
            }
        }
        action.future = executor.submit(action);
    }

    /** True if this action was still the pending one of its target (it is then no longer pending). */
    boolean complete(Object target, Action action) {
        synchronized (pending) {
            if (pending.get(target) != action) {
                return false;
            }
            pending.remove(target);
            return true;
        }
    }

    /** One load on the pool; the result is delivered on the main thread. */
    abstract static class Action implements Runnable {
        final Object tag;
        volatile boolean cancelled;
        volatile Future<?> future;

        Action(Object tag) {
            this.tag = tag;
        }

        void cancel() {
            cancelled = true;
            Future<?> f = future;
            if (f != null) {
                f.cancel(false);
            }
        }
    }
}
