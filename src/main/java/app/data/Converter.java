/*
 * Declares a single conversion from an arbitrary object to type T.
 */
package app.data;

public interface Converter<T> {
    T convert(Object t);
}
