package app.evrolio

import app.natives.NativeNode

/**
 * Wraps one NativeNode so it can be passed around as a plain object.
 */
class NativeHolder(val native: NativeNode)
