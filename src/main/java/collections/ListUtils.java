package collections;

import java.util.Arrays;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    /**
     * A fixed-size list backed by the array.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return Arrays.asList(elements);
    }
}
