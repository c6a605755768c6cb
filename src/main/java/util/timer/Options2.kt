/*
 * Carries an optional key and three flags; only active can change.
 */
package util.timer

public class Options2(
    @JvmField val key: String? = null, @JvmField val strict: Boolean = false,
    @JvmField val lazy: Boolean = false, @JvmField var active: Boolean = false) {
}
