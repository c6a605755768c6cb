package app.host2

import events.FontStyle

/**
 * What a host gives the views drawn over the landscape: the font style of big temperatures.
 */
interface HostBase {
    val temperatureFontStyle: FontStyle
}
