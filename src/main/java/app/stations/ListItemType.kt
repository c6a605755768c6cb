package app.stations

/**
 * The screen models name the row kinds ListItemType; they are the kinds of ItemType.
 */
typealias ListItemType = ItemType
