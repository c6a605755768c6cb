package rs.lib.mp.pixi

/**
 * A texture load task; the same class as [TextureLoader].
 */
typealias TextureLoadTask = TextureLoader
