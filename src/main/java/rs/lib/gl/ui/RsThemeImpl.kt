package rs.lib.gl.ui

/**
 * The stage's theme: the registry of control initializers that also holds the font styles.
 */
typealias RsThemeImpl = InitializerRegistry
