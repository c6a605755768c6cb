package app.moment

/**
 * What changed in a moment model, as the sky reads it. DeltaFlags is the one kind there is.
 */
abstract class MomentDelta {
    /**
     * Everything changed.
     */
    @JvmField
    var all = false

    /**
     * The sun and moon state changed.
     */
    abstract val astroChanged: Boolean

    /**
     * Location changes that came with this delta, null when the location did not change.
     */
    abstract val locationDelta: LocationChanges?

    class LocationChanges(
        @JvmField val all: Boolean,
        @JvmField val infoChanged: Boolean
    )
}
