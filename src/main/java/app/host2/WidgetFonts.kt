/*
 * Abstract holder of font styles that subclasses must assign; reading any lateinit style before
 * assignment throws. The temperature style overrides HostBase's property.
 */
package app.host2

import events.FontStyle

abstract class WidgetFonts : HostBase {

    lateinit var smallFontStyle: FontStyle
    lateinit var timeFontStyle: FontStyle
    override lateinit var temperatureFontStyle: FontStyle
    lateinit var ampmFontStyle: FontStyle

    lateinit var smallTimeFontStyle: FontStyle
    lateinit var smallFontStyle2: FontStyle
    lateinit var mediumFontStyle: FontStyle
    abstract fun dispose()
}
