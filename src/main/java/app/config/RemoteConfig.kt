package app.config

/**
 * Source of boolean feature flags looked up by name.
 */
abstract class RemoteConfig {
    abstract fun getFlag(flag: String): Boolean

    companion object {
    }
}
