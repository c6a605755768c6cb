package yo.lib.gl.ui.crumbBar

import rs.lib.gl.ui.UiControl
import rs.lib.mp.pixi.TextureQuad
import rs.lib.mp.pixi.TextureRegion
import kotlin.math.floor
import kotlin.math.max

/**
 * A row of page marks ("crumbs") centred across the bar's width, the mark of the selected page
 * drawn with its own texture. The bar is as high as the tallest crumb plus a margin above and
 * below.
 */
class CrumbBar : UiControl() {
    private var crumbTexture: TextureRegion? = null
    private var selectedCrumbTexture: TextureRegion? = null
    private var count = 0
    private var selectedIndex = 0
    private val crumbs = ArrayList<TextureQuad>()
    private var isCrumbsInvalid = true

    init {
        name = "CrumbBar"
    }

    fun setCrumbTexture(value: TextureRegion?) {
        if (crumbTexture === value) return
        crumbTexture = value
        invalidateCrumbs()
    }

    fun setSelectedCrumbTexture(value: TextureRegion?) {
        if (selectedCrumbTexture === value) return
        selectedCrumbTexture = value
        invalidateCrumbs()
    }

    fun getCount(): Int = count

    fun setCount(value: Int) {
        if (count == value) return
        count = value
        invalidateCrumbs()
    }

    fun getSelectedIndex(): Int = selectedIndex

    fun setSelectedIndex(value: Int) {
        if (selectedIndex == value) return
        selectedIndex = value
        invalidateCrumbs()
    }

    private fun invalidateCrumbs() {
        isCrumbsInvalid = true
        invalidate()
    }

    /**
     * Crumbs are rebuilt when the count, selection or textures change. A bar with one page or less
     * shows no crumbs.
     */
    private fun rebuildCrumbs() {
        isCrumbsInvalid = false
        for (crumb in crumbs) {
            removeChild(crumb)
        }
        crumbs.clear()
        if (count < 2) return
        for (i in 0 until count) {
            val texture = (if (i == selectedIndex) selectedCrumbTexture else crumbTexture) ?: crumbTexture ?: continue
            val crumb = TextureQuad(texture)
            crumbs.add(crumb)
            addChild(crumb)
        }
    }

    override fun doLayout() {
        if (isCrumbsInvalid) rebuildCrumbs()
        val scale = stage?.uiManager?.scale ?: 1f
        val gap = 6 * scale
        val margin = 4 * scale
        var rowWidth = 0f
        var crumbHeight = 0f
        for (crumb in crumbs) {
            if (rowWidth != 0f) rowWidth += gap
            rowWidth += crumb.width
            crumbHeight = max(crumbHeight, crumb.height)
        }
        val height = if (crumbs.isEmpty()) 0f else crumbHeight + 2 * margin
        setSizeInternal(getWidth(), height, false)
        // For example three crumbs 10 wide with gap 6 in a bar 100 wide start at x = 29.
        var x = floor((getWidth() - rowWidth) / 2)
        for (crumb in crumbs) {
            crumb.x = x
            crumb.y = floor(margin + (crumbHeight - crumb.height) / 2)
            x += crumb.width + gap
        }
    }
}
