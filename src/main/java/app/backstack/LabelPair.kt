package app.backstack

/**
 * Holds one title/data pair. Both fields start empty, never null.
 */
internal class LabelPair {
    var title: String = ""
    var data: String = ""
}
