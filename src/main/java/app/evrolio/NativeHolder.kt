package app.evrolio

import app.natives.NativeNode

/**
 * Wraps one NativeNode so it can be passed around as a plain object.
 */
class NativeHolder(val native: NativeNode) {
    /**
     * The wrapped node, for readers that take the tree from its root.
     */
    val handle: NativeNode
        get() = native
}
