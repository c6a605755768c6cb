package rs.lib.mp.pixi

/**
 * A textured quad as built from a sprite tree; the same class as [TextureQuad].
 */
typealias Sprite = TextureQuad
