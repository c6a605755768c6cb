/*
 * Typed accessor that reads and writes one named value on a target.
 */
package animation

abstract class Property<T, V>(val name: String) {
    abstract fun getValue(target: T): V

    abstract fun setValue(target: T, value: V)
}
