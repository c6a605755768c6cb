package app.actionmode

/**
 * A change of one category of the landscape organizer, posted after a (re)load: whether it is still
 * loading, came out empty, changed, or only its items need rebinding.
 */
class CategoryReloadState(val categoryId: String) {
    var isLoading = false
    var isEmpty = false
    var isChanged = false
    var updateItems = false

    override fun toString(): String {
        return "CategoryReloadState(categoryId=$categoryId, loading=$isLoading, empty=$isEmpty, changed=$isChanged, updateItems=$updateItems)"
    }
}
