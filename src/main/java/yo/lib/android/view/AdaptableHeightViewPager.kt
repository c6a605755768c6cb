package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class AdaptableHeightViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): ViewPager(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        var mode = View.MeasureSpec.getMode(heightMeasureSpec)
        // Unspecified means that the ViewPager is in a ScrollView WRAP_CONTENT.
        // At Most means that the ViewPager is not in a ScrollView WRAP_CONTENT.
        if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.UNSPECIFIED) {

            // super has to be called in the beginning so the child views can be initialized.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // Stays 0 when there are no children, so the pager then gets an EXACTLY height of 0.
            var maxHeight = 0
            val childCount = childCount
            if (childCount > 0) {
                for (i in 0..childCount - 1) {
                    val child = getChildAt(i)
                    // Each child is measured with unspecified height, so it reports its full
                    // content height rather than one clipped to the pager's bound.
                    child.measure(
                        widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    val h = child.measuredHeight
                    if (h > maxHeight) maxHeight = h
                }
            }

            // The pager takes the tallest child's height, e.g. children of 120 and 300 px give an
            // EXACTLY spec of 300.
            heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY)
        }
        // For EXACTLY parents the incoming spec passes through unchanged; otherwise this second
        // pass lays children out at the computed height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
