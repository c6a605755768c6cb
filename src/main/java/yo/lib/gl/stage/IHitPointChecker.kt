package yo.lib.gl.stage

/**
 * A landscape part that can tell whether a point (in its container's coordinates) hits its content.
 */
interface IHitPointChecker {
    fun hitTestPoint(x: Float, y: Float): Boolean
}
