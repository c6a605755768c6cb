/*
 * Ad load failure error with a fixed, translated "Error" message.
 */
package yo.lib.mp.ad

import app.i18n.Localization
import rs.lib.mp.RsError

class AdLoadError(code: Int = -1) : RsError("error", Localization.translate("Error"))
