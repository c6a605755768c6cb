/*
 * Picks the TileType whose apiValue matches exactly, else OTHER.
 */
package app.radar

fun parseTileType(value: String): TileType =
    TileType.values().firstOrNull { it.apiValue == value } ?: TileType.OTHER
