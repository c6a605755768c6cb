package rs.lib.mp.pixi

/**
 * A display object that draws itself with its own GL calls instead of through the sprite batch.
 */
interface Renderable {
    fun render(renderer: AbstractRenderer)
}
