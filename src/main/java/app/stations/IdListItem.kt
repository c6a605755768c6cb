package app.stations

/**
 * A list row that carries an item id (provider or station rows).
 */
typealias IdListItem = LocationListItem
