package yo.lib.mp.gl.core

/**
 * The stage a landscape is shown on.
 */
typealias YoStage = CoreGlView
