package rs.lib.mp.gl.display

/**
 * A display object that lays out its content when invalidated; the same class as
 * [ValidatedDisplayObject].
 */
typealias RsBox = ValidatedDisplayObject
