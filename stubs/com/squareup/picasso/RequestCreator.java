// Stand-in for RequestCreator of Picasso (not served here): one image request (source, size,
// crop, transformations, placeholder, tag, network policy) and its delivery into an ImageView, a
// Target, or synchronously through get().
package com.squareup.picasso;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class RequestCreator {
    static final String KEY_SEPARATOR = "\n";

    private final Picasso picasso;
    private final Uri uri;
    private final int resourceId;
    private int targetWidth;
    private int targetHeight;
    private boolean centerCrop;
    private boolean fit;
    private int placeholderResId;
    private Object tag;
    private boolean offline;
    private final List<Transformation> transformations = new ArrayList<>();

    RequestCreator(Picasso picasso, Uri uri, int resourceId) {
        this.picasso = picasso;
        this.uri = uri;
        this.resourceId = resourceId;
    }

    public RequestCreator placeholder(int placeholderResId) {
        if (placeholderResId == 0) {
            throw new IllegalArgumentException("Placeholder image resource invalid.");
        }
        this.placeholderResId = placeholderResId;
        return this;
    }

    /** Resizes to the ImageView's size once it is laid out. */
    public RequestCreator fit() {
        this.fit = true;
        return this;
    }

    /** A zero width or height keeps the aspect ratio from the other side. */
    public RequestCreator resize(int targetWidth, int targetHeight) {
        if (targetWidth < 0 || targetHeight < 0 || (targetWidth == 0 && targetHeight == 0)) {
            throw new IllegalArgumentException("At least one dimension has to be positive number.");
        }
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        return this;
    }

    /** Scales to cover the requested size and cuts off what lies outside it, centred. */
    public RequestCreator centerCrop() {
        this.centerCrop = true;
        return this;
    }

    /**
     * A transformation whose key() is null is accepted here and appears as the text null in the
     * cache key, whereas Picasso rejects it with IllegalArgumentException.
     */
    public RequestCreator transform(Transformation transformation) {
        if (transformation == null) {
            throw new IllegalArgumentException("Transformation must not be null.");
        }
        transformations.add(transformation);
        return this;
    }

    public RequestCreator tag(Object tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Tag invalid.");
        }
        this.tag = tag;
        return this;
    }

    public RequestCreator networkPolicy(NetworkPolicy policy, NetworkPolicy... additional) {
        if (policy == NetworkPolicy.OFFLINE) {
            offline = true;
        }
        for (NetworkPolicy p : additional) {
            if (p == NetworkPolicy.OFFLINE) {
                offline = true;
            }
        }
        return this;
    }

    /** Loads on the calling thread, which must not be the main thread. */
    public Bitmap get() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Method call should not happen from the main thread.");
        }
        if (fit) {
            throw new IllegalStateException("Fit cannot be used with get.");
        }
        if (uri == null && resourceId == 0) {
            return null;
        }
        Request request = snapshot(targetWidth, targetHeight);
        Bitmap cached = picasso.cached(request.key);
        if (cached != null) {
            return cached;
        }
        Result result = request.load();
        picasso.cache(request.key, result.bitmap);
        return result.bitmap;
    }

    public void into(ImageView target) {
        into(target, null);
    }

    /**
     * Picasso throws IllegalStateException when into is called off the main thread. This stub has
     * no such check, either here or in the Target overload.
     */
    public void into(final ImageView target, final Callback callback) {
        if (target == null) {
            throw new IllegalArgumentException("Target must not be null.");
        }
        picasso.rememberContext(target.getContext());
        picasso.cancelFor(target);
        if (uri == null && resourceId == 0) {
            setPlaceholder(target);
            return;
        }
        if (fit && (target.getWidth() == 0 || target.getHeight() == 0)) {
            setPlaceholder(target);
            target.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewTreeObserver observer = target.getViewTreeObserver();
                    if (!observer.isAlive()) {
                        return true;
                    }
                    if (target.getWidth() <= 0 || target.getHeight() <= 0) {
                        return true;
                    }
                    observer.removeOnPreDrawListener(this);
                    into(target, callback);
                    return true;
                }
            });
            return;
        }
        int w = fit ? target.getWidth() : targetWidth;
        int h = fit ? target.getHeight() : targetHeight;
        final Request request = snapshot(w, h);
        Bitmap cached = picasso.cached(request.key);
        if (cached != null) {
            target.setImageBitmap(cached);
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        setPlaceholder(target);
        picasso.enqueue(target, new Picasso.Action(tag) {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                final Object outcome = loadAndCache(request);
                final Picasso.Action action = this;
                picasso.mainHandler.post(() -> {
                    if (cancelled || !picasso.complete(target, action)) {
                        return;
                    }
                    if (outcome instanceof Result) {
                        // The bitmap is set directly, with no fade-in from the placeholder, which
                        // Picasso gives by default unless noFade() was called.
                        target.setImageBitmap(((Result) outcome).bitmap);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else if (callback != null) {
                        callback.onError((Exception) outcome);
                    }
                });
            }
        });
    }

    public void into(final Target target) {
        if (target == null) {
            throw new IllegalArgumentException("Target must not be null.");
        }
        if (fit) {
            throw new IllegalStateException("Fit cannot be used with a Target.");
        }
        picasso.cancelFor(target);
        if (uri == null && resourceId == 0) {
            target.onPrepareLoad(placeholderDrawable(picasso.context()));
            return;
        }
        final Request request = snapshot(targetWidth, targetHeight);
        Bitmap cached = picasso.cached(request.key);
        if (cached != null) {
            target.onBitmapLoaded(cached, Picasso.LoadedFrom.MEMORY);
            return;
        }
        target.onPrepareLoad(placeholderDrawable(picasso.context()));
        picasso.enqueue(target, new Picasso.Action(tag) {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                final Object outcome = loadAndCache(request);
                final Picasso.Action action = this;
                picasso.mainHandler.post(() -> {
                    if (cancelled || !picasso.complete(target, action)) {
                        return;
                    }
                    if (outcome instanceof Result) {
                        Result result = (Result) outcome;
                        target.onBitmapLoaded(result.bitmap, result.from);
                    } else {
                        target.onBitmapFailed((Exception) outcome, null);
                    }
                });
            }
        });
    }

    /** The Result, or the Exception that stopped the load. */
    private Object loadAndCache(Request request) {
        try {
            Result result = request.load();
            picasso.cache(request.key, result.bitmap);
            return result;
        } catch (Exception e) {
            return e;
        } catch (OutOfMemoryError e) {
            return new IOException("Out of memory loading " + request.key.replace(KEY_SEPARATOR, " "), e);
        }
    }

    private void setPlaceholder(ImageView target) {
        if (placeholderResId != 0) {
            target.setImageResource(placeholderResId);
        } else {
            target.setImageDrawable(null);
        }
    }

    private Drawable placeholderDrawable(Context context) {
        if (placeholderResId == 0 || context == null) {
            return null;
        }
        return ContextCompat.getDrawable(context, placeholderResId);
    }

    private Request snapshot(int width, int height) {
        StringBuilder key = new StringBuilder();
        key.append(uri != null ? uri.toString() : "res:" + resourceId).append(KEY_SEPARATOR);
        if (width != 0 || height != 0) {
            key.append("resize:").append(width).append('x').append(height).append(KEY_SEPARATOR);
        }
        if (centerCrop) {
            key.append("centerCrop").append(KEY_SEPARATOR);
        }
        for (Transformation t : transformations) {
            key.append(t.key()).append(KEY_SEPARATOR);
        }
        return new Request(picasso.context(), uri, resourceId, width, height, centerCrop,
                new ArrayList<>(transformations), offline, key.toString());
    }

    static final class Result {
        final Bitmap bitmap;
        final Picasso.LoadedFrom from;

        Result(Bitmap bitmap, Picasso.LoadedFrom from) {
            this.bitmap = bitmap;
            this.from = from;
        }
    }

    /** What one load needs, fixed when the load is started. */
    static final class Request {
        final Context context;
        final Uri uri;
        final int resourceId;
        final int width;
        final int height;
        final boolean centerCrop;
        final List<Transformation> transformations;
        final boolean offline;
        final String key;

        Request(Context context, Uri uri, int resourceId, int width, int height, boolean centerCrop,
                List<Transformation> transformations, boolean offline, String key) {
            this.context = context;
            this.uri = uri;
            this.resourceId = resourceId;
            this.width = width;
            this.height = height;
            this.centerCrop = centerCrop;
            this.transformations = transformations;
            this.offline = offline;
            this.key = key;
        }

        Result load() throws IOException {
            Picasso.LoadedFrom from = Picasso.LoadedFrom.DISK;
            Bitmap bitmap;
            if (uri == null) {
                bitmap = decodeResource();
            } else {
                String scheme = uri.getScheme();
                byte[] data;
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    // Picasso's disk cache is OkHttp's HTTP cache, which follows the response's
                    // cache headers. This stub instead keeps each successful download in its own
                    // file, named by the SHA-1 of the URL, and reuses it with no expiry check.
                    File cacheFile = diskCacheFile();
                    if (cacheFile != null && cacheFile.isFile()) {
                        data = readAll(new FileInputStream(cacheFile));
                    } else if (offline) {
                        throw new IOException("Not in the disk cache and the network is not allowed: " + uri);
                    } else {
                        data = download();
                        from = Picasso.LoadedFrom.NETWORK;
                        if (cacheFile != null) {
                            writeCache(cacheFile, data);
                        }
                    }
                } else if (scheme == null || "file".equals(scheme)) {
                    String path = uri.getPath();
                    if (path == null) {
                        throw new IOException("No path in " + uri);
                    }
                    if (path.startsWith("/android_asset/")) {
                        data = readAll(requireContext().getAssets().open(path.substring("/android_asset/".length())));
                    } else {
                        data = readAll(new FileInputStream(path));
                    }
                } else if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                    InputStream in = requireContext().getContentResolver().openInputStream(uri);
                    if (in == null) {
                        throw new IOException("Cannot open " + uri);
                    }
                    data = readAll(in);
                } else {
                    throw new IOException("Unrecognized type of request: " + uri);
                }
                bitmap = decodeBytes(data);
            }
            if (bitmap == null) {
                throw new IOException("Failed to decode image " + (uri != null ? uri : "res:" + resourceId));
            }
            bitmap = sizeAndCrop(bitmap);
            for (Transformation t : transformations) {
                Bitmap result = t.transform(bitmap);
                if (result == null) {
                    throw new IOException("Transformation " + t.key() + " returned null");
                }
                bitmap = result;
            }
            return new Result(bitmap, from);
        }

        private Context requireContext() throws IOException {
            if (context == null) {
                throw new IOException("No context to load " + (uri != null ? uri : "res:" + resourceId));
            }
            return context;
        }

        private Bitmap decodeResource() throws IOException {
            Context c = requireContext();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(c.getResources(), resourceId, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeResource(c.getResources(), resourceId, options);
            }
            // Not a bitmap resource (for example a vector or shape drawable): draw it.
            Drawable drawable = ContextCompat.getDrawable(c, resourceId);
            if (drawable == null) {
                return null;
            }
            // Picasso decodes resource ids only through BitmapFactory, so a vector or shape
            // resource fails to load there. This stub draws it at its intrinsic size, falling back
            // to the requested size or one pixel.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, width);
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, height);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(bitmap));
            return bitmap;
        }

        private Bitmap decodeBytes(byte[] data) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }

        /** Largest power of two that keeps the decoded image at least as large as the target. */
        private int sampleSize(int srcWidth, int srcHeight) {
            if (srcWidth <= 0 || srcHeight <= 0 || (width == 0 && height == 0)) {
                return 1;
            }
            int sample = 1;
            while (true) {
                int next = sample * 2;
                boolean wideEnough = width == 0 || srcWidth / next >= width;
                boolean tallEnough = height == 0 || srcHeight / next >= height;
                if (!wideEnough || !tallEnough) {
                    return sample;
                }
                sample = next;
            }
        }

        private Bitmap sizeAndCrop(Bitmap source) {
            if (width == 0 && height == 0) {
                return source;
            }
            int srcW = source.getWidth();
            int srcH = source.getHeight();
            int outW = width != 0 ? width : Math.max(1, Math.round((float) height * srcW / srcH));
            int outH = height != 0 ? height : Math.max(1, Math.round((float) width * srcH / srcW));
            if (outW == srcW && outH == srcH) {
                return source;
            }
            Matrix matrix = new Matrix();
            int x = 0;
            int y = 0;
            int cropW = srcW;
            int cropH = srcH;
            if (centerCrop) {
                float scale = Math.max((float) outW / srcW, (float) outH / srcH);
                cropW = Math.min(srcW, Math.round(outW / scale));
                cropH = Math.min(srcH, Math.round(outH / scale));
                x = (srcW - cropW) / 2;
                y = (srcH - cropH) / 2;
            }
            matrix.setScale((float) outW / cropW, (float) outH / cropH);
            Bitmap result = Bitmap.createBitmap(source, x, y, cropW, cropH, matrix, true);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        private byte[] download() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            try {
                int code = connection.getResponseCode();
                if (code >= 300) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + uri);
                }
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        private File diskCacheFile() {
            if (context == null) {
                return null;
            }
            File dir = new File(context.getCacheDir(), "picasso-cache");
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                byte[] hash = digest.digest(uri.toString().getBytes("UTF-8"));
                StringBuilder name = new StringBuilder();
                for (byte b : hash) {
                    name.append(String.format("%02x", b));
                }
                return new File(dir, name.toString());
            } catch (Exception e) {
                return null;
            }
        }

        private static void writeCache(File file, byte[] data) {
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
            } catch (IOException e) {
                tmp.delete();
                return;
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            try (InputStream input = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        }
    }
}
