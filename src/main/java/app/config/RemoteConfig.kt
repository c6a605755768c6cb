/*
 * Abstract source of boolean flags and optional string values looked up by name.
 */
package app.config

abstract class RemoteConfig {
    abstract fun getFlag(flag: String): Boolean

    abstract fun getStringValue(key: String): String?

    companion object {
    }
}
