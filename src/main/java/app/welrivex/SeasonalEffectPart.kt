package app.welrivex

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Holder of the street's seasonal effect, added only when the landscape features enable it; it is a
 * plain node of the street scene with no content of its own yet.
 */
class SeasonalEffectPart : LandscapePart()
