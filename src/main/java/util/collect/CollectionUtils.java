/*
 * Searches, counts and visits lists by handing each element to a caller's object. Predicate and
 * IndexedRunnable receive the current element through a public field set just before matches() or
 * run(). Each helper reads size() once, so the list must not change length during a call.
 */
package util.collect;

import java.util.List;

public class CollectionUtils {

    public static abstract class Predicate<E> {
        /**
         * Overwritten for each element tested; after a call it holds the last element examined.
         */
        public E value;

        protected abstract boolean matches();

        public E getValue() {
            return value;
        }
    }
    
    public static abstract class IndexedRunnable<E> implements Runnable {
        public E item;
        public int index = -1;
        
        public E getItem() {
            return item;
        }
    }
    
    /**
     * Tests every element; an empty list gives 0.
     */
    public final static <T> int count (List<T> list, Predicate predicate) {
        int n = list.size();
        int count = 0;
        for (int i = 0; i < n; i++) {
            predicate.value = list.get(i);
            if (predicate.matches()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first match, or null when nothing matches; a matching null element also gives
     * null.
     */
    public static <T> T find(List<T> list, Predicate<T> p) {
        T out = null;
        int len = list.size();
        for (int i = 0; i < len; i++) {
            p.value = list.get(i);
            if (p.matches()) {
                out = p.value;
                break;
            }
        }
        return out;
    }

    public final static <T> int indexOf(List<T> list, Predicate<T> predicate) {
        int out = -1;
        int len = list.size();
        for (int i = 0; i < len; i++) {
            predicate.value = list.get(i);
            if (predicate.matches()) {
                out = i;
                break;
            }
        }
        return out;
    }

    /**
     * Sets item and index before each run(), so run() reads them from this.
     */
    public final static <T> void forEach(List<T> list, IndexedRunnable<T> r) {
        int n = list.size();
        for (int i = 0; i < n; i++) {
            r.item = list.get(i);
            r.index = i;
            r.run();
        }
    }
}
