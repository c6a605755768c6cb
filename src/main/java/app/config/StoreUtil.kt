package app.config

/**
 * Links to the app in its store.
 */
object StoreUtil {
    /**
     * The app's page in the store it was installed from.
     */
    @JvmStatic
    val productPageUrl: String
        get() = StoreLinks.getStoreUrl()
}
