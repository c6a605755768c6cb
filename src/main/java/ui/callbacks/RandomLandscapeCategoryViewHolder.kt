/*
 * Binds a category row that presents the category's first item as a random landscape. The row
 * shows premium selection state, a translated title and summary, a new marker for collapsible
 * categories, and a square icon sized to the content's height. The icon first shows a cached,
 * scaled default background and then a thumbnail loaded by Picasso on the IO dispatcher. Each bind
 * cancels the previous load. Clicking the row reports the holder's layout position and that first
 * item to ItemUpdater.
 */
package ui.callbacks

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.actionmode.CategoryViewItem
import app.actionmode.LandscapeViewItem
import app.coroutines2.ExceptionHandlers
import app.dialogs.getBitmap
import app.i18n.Localization
import yo.app.R
import app.util.view.setVisibleOrGone
import category.ui.BaseCategoryHolder
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.MathUtils
import app.bitmap.RoundedCornersTransformation

class RandomLandscapeCategoryViewHolder(itemView: View, private val myCallback: ItemUpdater) : BaseCategoryHolder(itemView) {

    private val myContext: Context = itemView.context
    private val propertiesView: View = itemView.findViewById<View>(R.id.properties)

    private val titleView: TextView = itemView.findViewById<TextView>(R.id.title)
    private val summaryView: TextView = itemView.findViewById<TextView>(R.id.summary)
    private val newView: View = itemView.findViewById<View>(R.id.iv_new)
    private val iconView = itemView.findViewById<ImageView>(R.id.icon)

    /**
     * Filled by getScaledBackground on first use and kept for the holder's lifetime.
     */
    private var cachedDrawable: Drawable? = null

    /**
     * The thumbnail load launched by the latest bind, or null before the first bind.
     */
    private var loadJob: Job? = null

    private fun onItemClick(holder: RandomLandscapeCategoryViewHolder, item1: LandscapeViewItem, view: View) {
        holder.myCallback.onItemChanged(holder.layoutPosition, item1)
    }

    /**
     * Scales the default background so its shorter side matches the given size and crops it to a centred square. The
     * result is cached, so later calls return the first size even when a different size is asked
     * for. Example: a 200x100 source at size 64 scales to 128x64 and is cropped at x=32.
     */
    private fun getScaledBackground(size: Int): Drawable {
        if (cachedDrawable == null) {
            // The cast requires defaultBackground to be a bitmap drawable; any other drawable type
            // throws ClassCastException here.
            val srcDrawable = androidx.core.content.ContextCompat.getDrawable(itemView.context, R.drawable.defaultBackground) as BitmapDrawable
            val srcBitmap = srcDrawable.bitmap
            val scale = size.toFloat() / minOf(srcBitmap.width, srcBitmap.height)
            val scaledBitmap1 = Bitmap.createScaledBitmap(srcBitmap, MathUtils.roundToInt(srcBitmap.width.toFloat() * scale), MathUtils.roundToInt(srcBitmap.height.toFloat() * scale), true)
            val scaledBitmap2 = if (scaledBitmap1.width > size) {
                // center horizontally
                Bitmap.createBitmap(scaledBitmap1, (scaledBitmap1.width - size) / 2, 0, size, size)
            } else {
                // center vertically
                Bitmap.createBitmap(scaledBitmap1, 0, (scaledBitmap1.height - size) / 2, size, size)
            }
            scaledBitmap1.recycle()

            cachedDrawable = BitmapDrawable(resources, scaledBitmap2)
        }
        return checkNotNull(cachedDrawable)
    }

    private val resources: Resources
        get() = myContext.resources

    @SuppressLint("ObsoleteSdkInt")
    override fun bindItem(position: Int, categoryViewItem: CategoryViewItem) {
        // The category must hold at least one item, otherwise this throws an index-out-of-bounds
        // exception; later items are ignored.
        val baseLandscape = categoryViewItem.items[0]

        val contentView = itemView.findViewById<View>(R.id.contentFrame)

        setVisibleOrGone(propertiesView, baseLandscape.premium)

        val iconFrame = itemView.findViewById<View>(R.id.iconFrame).apply {
            isSelected = baseLandscape.premium
        }

        itemView.findViewById<View>(R.id.selectedFrame).isSelected = baseLandscape.premium

        itemView.setOnClickListener { view: View -> this.onItemClick(this, baseLandscape, view) }

        titleView.text = Localization.translate("Random landscape")

        summaryView.text = Localization.translate("New landscape every day")

        newView.visibility = if (categoryViewItem.collapsible) View.VISIBLE else View.GONE

        // Falls back to 64dp in pixels, for example 128 px at density 2.0. Above KitKat, it is
        // replaced by the content view's height measured with 0 specs, which means UNSPECIFIED.
        var contentHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 64.0f, resources.displayMetrics
        ).toInt()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            contentView.measure(0, 0)
            contentHeight = contentView.measuredHeight
        }

        // The icon and its frame are made square with side contentHeight. The frame gets fresh
        // FrameLayout params, which drops any margins or gravity it had.
        val lp = iconView.layoutParams.apply {
            height = contentHeight
            width = contentHeight
        }
        iconView.layoutParams = lp

        iconFrame.layoutParams = FrameLayout.LayoutParams(contentHeight, contentHeight)

        val backgroundDrawable = getScaledBackground(contentHeight)

        // The thumbnail is resized and center-cropped to a contentHeight square, with only its
        // left corners rounded by this radius.
        val radius = resources.getDimensionPixelSize(R.dimen.cornerRadius)

        // The cached background shows at once while the thumbnail loads on IO. The scope is not
        // tied to the view, so the previous load is cancelled when the holder is rebound.
        loadJob?.cancel()
        loadJob = CoroutineScope(ExceptionHandlers.exceptionHandler + Dispatchers.Main).launch {

            iconView.setImageDrawable(backgroundDrawable)

            // Building and fetching the bitmap runs on the IO dispatcher, while the launch itself
            // resumes on Main to set the image.
            val bitmap = withContext(Dispatchers.IO) {
                val imagePath = baseLandscape.thumbnailPath
                val creator = Picasso.get()
                        .load(imagePath)
                        .transform(RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.LEFT))
                        .centerCrop()

                val bitmapCreator = creator.resize(contentHeight, contentHeight)
                bitmapCreator.getBitmap()
            }

            // A null result keeps the background drawable in place.
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap)
            }
        }
    }

    override fun getThumbnailCount(): Int = 5
}
