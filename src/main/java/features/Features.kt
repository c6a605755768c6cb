package features

/**
 * Organizer features of this build. directSelection: tapping a premium landscape without a licence
 * offers the full version at once instead of opening its card.
 */
object Features {
    @JvmField
    var directSelection = false
}
