/*
 * Keeps a static map from resource type id to converter. The class initializer registers the
 * texture atlas parser, so it is present before any caller can reach the map.
 */
package app.data;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import app.storage.FbTextureAtlas;

/**
 * Converters from loaded bytes (a ByteBuffer) to a Controller, by resource type id.
 */
public final class ConverterRegistry {

    private static final Map<String, Converter<?>> converters = new HashMap<>();

    static {
        // The argument is cast to ByteBuffer, so passing any other type throws ClassCastException.
        register("FbTextureAtlas", t -> FbTextureAtlas.parse((ByteBuffer) t));
    }

    private ConverterRegistry() {
    }

    /**
     * Registering an id again replaces its converter, because the map keeps one entry per id.
     */
    public static synchronized void register(String id, Converter<?> converter) {
        converters.put(id, converter);
    }

    public static synchronized Map<String, Converter<?>> getConverters() {
        return converters;
    }
}
