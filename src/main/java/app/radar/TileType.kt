package app.radar

/**
 * The radar region kind (which tile provider covers the location), parsed by [parseTileType].
 */
typealias TileType = radar.LocationCategory
