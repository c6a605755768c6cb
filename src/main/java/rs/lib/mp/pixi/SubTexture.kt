package rs.lib.mp.pixi

/**
 * A region of a texture; the same class as [TextureRegion].
 */
typealias SubTexture = TextureRegion
