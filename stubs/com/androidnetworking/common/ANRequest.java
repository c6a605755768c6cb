// Stand-in for android-networking (com.amitshekhar.android:android-networking), which is not served: downloads run
// on a small thread pool over OkHttp and report progress and the result on the main looper.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest<T extends ANRequest> {

    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Downloads run in arrival order on a fixed pool of three threads. The priority set on the
     * builder is only stored and handed back by getPriority, whereas the library's own executor
     * orders waiting requests by that priority.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Map<String, String> headers;
    private final Object tag;
    private final Priority priority;
    private final String userAgent;
    private final boolean noCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile DownloadProgressListener progressListener;
    private volatile DownloadListener downloadListener;
    private volatile boolean cancelled;
    private volatile Call call;

    private ANRequest(DownloadBuilder builder) {
        this.url = builder.url;
        this.dirPath = builder.dirPath;
        this.fileName = builder.fileName;
        this.headers = builder.headers;
        this.tag = builder.tag;
        this.priority = builder.priority;
        this.userAgent = builder.userAgent;
        this.noCache = builder.noCache;
    }

    public Object getTag() {
        return tag;
    }

    public Priority getPriority() {
        return priority;
    }

    public T setDownloadProgressListener(DownloadProgressListener listener) {
        this.progressListener = listener;
        return (T) this;
    }

    public void startDownload(DownloadListener listener) {
        this.downloadListener = listener;
        EXECUTOR.execute(this::run);
    }

    /**
     * Stops the transfer; with forceCancel the listener hears nothing more.
     */
    public void cancel(boolean forceCancel) {
        cancelled = true;
        if (forceCancel) {
            downloadListener = null;
        }
        Call c = call;
        if (c != null) c.cancel();
    }

    public void destroy() {
        progressListener = null;
        downloadListener = null;
    }

    private void run() {
        Request.Builder rb = new Request.Builder().url(url);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            rb.addHeader(h.getKey(), h.getValue());
        }
        if (userAgent != null) rb.header("User-Agent", userAgent);
        if (noCache) rb.cacheControl(new CacheControl.Builder().noStore().build());
        Call c = CLIENT.newCall(rb.build());
        call = c;
        if (cancelled) c.cancel();
        Response response;
        try {
            response = c.execute();
        } catch (IOException e) {
            deliverError(new ANError(cancelled ? "requestCancelledError" : "connectionError", 0, e));
            return;
        }
        try (Response r = response) {
            if (!r.isSuccessful()) {
                deliverError(new ANError("responseFromServerError", r.code(), null));
                return;
            }
            ResponseBody body = r.body();
            long total = body.contentLength();
            File dir = new File(dirPath);
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, fileName);
            long loaded = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    loaded += n;
                    final long l = loaded;
                    mainHandler.post(() -> {
                        DownloadProgressListener pl = progressListener;
                        if (pl != null) pl.onProgress(l, total);
                    });
                }
            }
        } catch (IOException e) {
            deliverError(new ANError(cancelled ? "requestCancelledError" : "connectionError", 0, e));
            return;
        }
        mainHandler.post(() -> {
            DownloadListener l = downloadListener;
            if (l != null) l.onDownloadComplete();
        });
    }

    private void deliverError(ANError error) {
        mainHandler.post(() -> {
            DownloadListener l = downloadListener;
            if (l != null) l.onError(error);
        });
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Object tag;
        private Priority priority = Priority.MEDIUM;
        private String userAgent;
        private boolean noCache;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public DownloadBuilder doNotCacheResponse() {
            this.noCache = true;
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
