package collections;

import java.util.List;
import java.util.NoSuchElementException;

public final class ListExtensions {

    private ListExtensions() {
    }

    /**
     * The first element; throws NoSuchElementException when the list is empty.
     */
    public static <T> T first(List<T> list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(0);
    }
}
