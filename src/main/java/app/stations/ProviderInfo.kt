package app.stations

/**
 * A weather provider offered in a provider list: id ("" for the default entry), shown title and
 * an optional summary line.
 */
class ProviderInfo {
    var id: String = ""
    var title: String = ""
    var summary: String? = null

    override fun toString(): String {
        return "id=$id, title=$title"
    }
}
