package app.location

/**
 * What the load of the stored locations found (the stored state itself is read by
 * LocationRepository).
 */
class LocationManagerProperties {
    /**
     * True when no location was stored yet, the app's first launch.
     */
    var isFirstLaunch = false
}
