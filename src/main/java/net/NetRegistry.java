package net;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * Running network calls by tag, so that a caller can cancel what it started.
 */
public final class NetRegistry {

    private static Map<Object, Call> calls;

    private NetRegistry() {
    }

    public static synchronized void init() {
        if (calls == null) {
            calls = new HashMap<>();
        }
    }

    public static synchronized void register(Object tag, Call call) {
        init();
        calls.put(tag, call);
    }

    public static synchronized void cancel(Object tag) {
        init();
        Call call = calls.remove(tag);
        if (call != null) call.cancel();
    }
}
