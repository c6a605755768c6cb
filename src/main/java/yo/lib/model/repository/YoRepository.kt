package yo.lib.model.repository

import yo.lib.model.appdata.AppdataRepository
import yo.lib.model.landscape.LandscapeShowcaseRepository

/**
 * The app's stores of downloaded content: the landscape showcase and the appdata files.
 */
object YoRepository {
    @JvmStatic
    val showcaseRepository: LandscapeShowcaseRepository by lazy { LandscapeShowcaseRepository() }

    @JvmStatic
    val appDataRepository: AppdataRepository by lazy { AppdataRepository() }
}
