package collections;

import java.util.Collections;
import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    /**
     * An empty map that cannot be changed.
     */
    public static <K, V> Map<K, V> emptyMap() {
        return Collections.emptyMap();
    }
}
