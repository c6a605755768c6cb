/*
 * Lays out a single row of square icon views, one per WeatherCell, running left to right, or right
 * to left in RTL layouts. setWeatherCells replaces every child ImageView and requests a new
 * layout. onLayout then places child i for cell i, moving x by the step DensityUtils.mirrorOffset
 * gives for cellWidth and cellPadding. onMeasure takes the full offered width and a height of one
 * cell. The cells list and the children must match index by index, which setWeatherCells ensures
 * by adding exactly one child per cell.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.config2.DebugFlags
import cells.WeatherCell
import app.alarms.DensityUtils
import yo.app.R

/**
 * Horizontal bar of weather icon cells, no text.
 */
class WeatherCellsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {
    /**
     * Side length in pixels of every square cell and the bar's measured height. New children get
     * it through their layout params only when setWeatherCells runs, while onLayout reads the
     * current value.
     */
    var cellWidth = 48
    /**
     * Split in half in onLayout and applied as the left and right padding of each icon.
     */
    @JvmField
    var cellPadding: Int = 0
    /**
     * Read by onLayout to decide how many children to place; replaced only through
     * setWeatherCells.
     */
    private var cells: List<WeatherCell> = emptyList()

    /**
     * Builds four identical non-placeholder cells, since 0..3 is inclusive.
     */
    fun fillDemoCells() {
        val list = mutableListOf<WeatherCell>()
        for (i in 0..3) {
            list.add(WeatherCell(R.drawable.weather_icons_color_large_01, false))
        }
        setWeatherCells(list)
    }

    @Suppress("DuplicatedCode")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val margin = resources.getDimensionPixelSize(R.dimen.double_content_margin)
        // In RTL, x starts at the bar's own width in local coordinates, otherwise at 0; in both
        // cases it is then shifted by the content margin.
        var x = (if (DensityUtils.isRtl(this)) right - left else 0) + DensityUtils.mirrorOffset(DensityUtils.isRtl(this), margin)
        val y = paddingTop
        if (childCount == 0) {
            return
        }
        if (cells.isEmpty()) {
            return
        }
        val cells = cells
        val h = cellPadding / 2
        for (i in 0..cells.lastIndex) {
            val view = getChildAt(i)
            val cellRight = x + DensityUtils.mirrorOffset(DensityUtils.isRtl(this), cellWidth, cellPadding)
            var left2 = x
            var right2 = cellRight
            // Because x starts at the right side in RTL, the two edges are swapped so that
            // cellRight is passed as the left edge.
            if (DensityUtils.isRtl(this)) {
                left2 = cellRight
                right2 = x
            }
            // Height equals cellWidth, so every cell is square.
            view.layout(left2, y, right2, y + cellWidth)
            view.setPadding(h, view.paddingTop, h, view.paddingBottom)
            // the next cell starts at the far edge of this one
            x = cellRight
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        // The height is one cell with no vertical padding added.
        val maxHeight = 0 + cellWidth
        val cells = cells
        for (cell in cells) {
            if (cell.isPlaceholder) break
        }
        setMeasuredDimension(maxWidth, maxHeight)
    }

    fun setWeatherCells(cells: List<WeatherCell>) {
        this.cells = cells
        // Views are removed before the empty check, so an empty list clears the bar.
        removeAllViews()
        if (cells.isEmpty()) {
            return
        }
        val cells = this.cells
        for (i in 0..cells.lastIndex) {
            val iconView = ImageView(context)
            iconView.setColorFilter(0xFFFFFFFF.toInt())
            iconView.layoutParams = ViewGroup.LayoutParams(cellWidth, cellWidth)
            val cell = cells[i]
            // A placeholder gets no image but still adds a child, so the cells after it keep their
            // index and slot.
            if (!cell.isPlaceholder) {
                iconView.setImageResource(this.cells[i].iconRes)
                iconView.scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // INVISIBLE, unlike GONE, leaves the child in the list that onLayout positions.
            iconView.visibility = if (cell.visible) View.VISIBLE else INVISIBLE
            if (DebugFlags.highlightCells && cell.highlighted) {
                iconView.setBackgroundColor(0x5500FF00)
            }
            addView(iconView)
        }
        // requestLayout makes onLayout run again with the new children.
        invalidate()
        requestLayout()
    }
}
