package app.interpolator

import rs.lib.mp.pixi.Texture

/**
 * A GL-drawn sheet of falling snow; it takes the wind, density, size and pause settings of the
 * precipitation sheets, subclasses build the flakes and draw them.
 */
abstract class SnowSheetBase(texture: Texture) : RainSheetBase(texture)
