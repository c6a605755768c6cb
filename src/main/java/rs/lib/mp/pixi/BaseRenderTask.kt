package rs.lib.mp.pixi

/**
 * A task bound to a renderer that builds a sprite tree; the same class as [SpriteTreeLoadTask].
 */
typealias BaseRenderTask = SpriteTreeLoadTask
