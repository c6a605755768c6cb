package license

import app.config.AppRegistry
import app.config.EditionType

/**
 * The app's licence as the landscape card reads it: the edition the app runs as (free or
 * unlimited). A free licence keeps premium landscapes locked until unlocked or bought.
 */
object LicenseManager {
    @JvmStatic
    fun getLicense(): License = License(AppRegistry.licenseType)

    class License(val editionType: EditionType) {
        fun isFree(): Boolean = editionType == EditionType.FREE

        fun isFullVersion(): Boolean = !isFree()

        override fun toString(): String = "License(edition=$editionType)"
    }
}
