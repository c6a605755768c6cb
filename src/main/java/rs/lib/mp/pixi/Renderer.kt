package rs.lib.mp.pixi

/**
 * The renderer of a stage; the same class as [AbstractRenderer].
 */
typealias Renderer = AbstractRenderer
