/*
 * Loads the rslibMp native library; a link failure is logged and reported as false rather than
 * thrown.
 */
package nativelib

import app.config2.Log2

object NativeLibLoader {
    fun loadNativeLibrary(): Boolean {
        return try {
            System.loadLibrary("rslibMp")
            true
        } catch (error: UnsatisfiedLinkError) {
            Log2.error("rslibMp: ${error.message}")
            false
        }
    }
}
