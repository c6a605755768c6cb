/*
 * A callback that takes one value of type T through call.
 */
package util.collect;

public interface Consumer<T> {

    void call(T t);
}
