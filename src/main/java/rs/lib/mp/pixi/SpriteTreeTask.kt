package rs.lib.mp.pixi

/**
 * A task that produces a sprite tree; the same class as [SpriteTreeLoadTask].
 */
typealias SpriteTreeTask = SpriteTreeLoadTask
