package rs.lib.mp.pixi

/**
 * A point (x, y); the same class as [Matrix2].
 */
typealias Point = Matrix2
