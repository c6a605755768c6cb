package app.location

/**
 * The server's record of a location (name, place, time zone, landscapes, providers); see
 * [Location2].
 */
typealias Location = Location2
