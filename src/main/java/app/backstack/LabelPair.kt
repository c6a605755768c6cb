package app.backstack

/**
 * Holds one title/subtitle pair. Both fields start empty, never null.
 */
class LabelPair {
    var title: String = ""
    var subtitle: String = ""
}
