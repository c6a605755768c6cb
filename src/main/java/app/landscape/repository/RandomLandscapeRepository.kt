/*
 * Supplies a one-item "random" category whose thumbnail comes from the random landscape
 * controller's current id. process returns a new list with the category appended and leaves the
 * input list unchanged. setEnabled only decides whether the category is collapsible.
 * updateFirstItem refreshes the thumbnail of the category's first item in place.
 */
package app.landscape.repository

import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem
import app.config.AppRegistry
import app.i18n.Localization
import landscape.url.LandscapeUrls

class RandomLandscapeRepository: ListProcessor {
    private var enabled = false

    private fun resolveRandomLabel(): String? {
        val landscapeId = getRandomLandscapeId() ?: return null
        val idPart = LandscapeUrls.extractIdPart(landscapeId)
        return LandscapeUrls.buildThumbUrl(idPart)
    }

    override fun process(list: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        val category = CategoryViewItem("random", Localization.translate("Random"))
        if (enabled) {
            category.collapsible = true
        }
        val viewItem = LandscapeViewItem("random", "#random")
        viewItem.thumbnailPath = resolveRandomLabel()
        category.items = arrayListOf(viewItem)
        return list + category
    }

    fun getRandomLandscapeId(): String? {
        val controller = AppRegistry.randomLandscapeController
        val title = controller.title
        val subtitle = controller.subtitle
        // The subtitle is used when the controller is visible and the subtitle is non-null;
        // otherwise the title is used, and a null title leaves the thumbnail null.
        return if (controller.isVisible && subtitle != null) subtitle else title
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun updateFirstItem(categoryViewItem: CategoryViewItem) {
       categoryViewItem.items[0].thumbnailPath = resolveRandomLabel()
    }

    companion object {
    }
}
