/*
 * A frame layout that inflates a row of category action buttons. On bind it turns the find button
 * into a "Restore..." action and the add button into an "Add..." action, and each one forwards its
 * clicks to the given CategoryCallback. Which buttons show depends on the bound item's enabled and
 * selectable flags, and a divider appears only when both flags are true. Each button is looked up
 * by id every time it is used, so after reset() re-inflates the layout the same getters reach the
 * new views, but bind must run again to give them icons, text and listeners.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import callbacks.CategoryCallback
import app.actionmode.CategoryViewItem
import graphics.IconUtils
import app.i18n.Localization
import yo.app.R
import viewutils.setVisibleOrGone

class CategoryActionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private var categoryIndex = -1

    /**
     * Set only by bind; updateButtons reads it, so calling updateButtons before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: CategoryViewItem

    var actionListener: (() -> Unit)? = null

    val edit : Button
        get() = findViewById(R.id.edit_button)

    private val find : Button
        get() = findViewById(R.id.find_button)

    private val add : Button
        get() = findViewById(R.id.add_button)

    /**
     * Nullable, unlike the buttons, so bind uses safe calls and works with a layout that has no
     * divider.
     */
    private val categoryButtonsDivider: View?
        get() = findViewById(R.id.category_buttons_divider)

    private fun onRestoreClicked(callback: CategoryCallback, e: View) {
        callback.onRestore()
    }

    private fun onAddClicked(callback: CategoryCallback, e: View) {
        callback.onAdd()
    }

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.category_actions, this, true)
    }

    fun onDetach() {
    }

    override fun onDetachedFromWindow() {
        // onDetach runs before the superclass detaches the view.
        onDetach()
        super.onDetachedFromWindow()
    }

    private fun updateButtons() {
        // A disabled find button keeps its layout space (INVISIBLE) only when the item is
        // selectable. For example, enabled=false and selectable=true give a hidden find button
        // that still holds its place next to a visible add button. With selectable=false, find is
        // GONE and so is add.
        val visibility = if (item.selectable) INVISIBLE else GONE
        find.visibility = if (item.enabled) VISIBLE else visibility
        setVisibleOrGone(add, item.selectable)
    }

    fun bind(index: Int, categoryItem: CategoryViewItem, callback: CategoryCallback) {
        categoryIndex = index
        this.item = categoryItem
        val categoryButtonsDivider = categoryButtonsDivider
        // Hidden first, then shown again at the end only when both buttons are visible. A rebind
        // therefore never keeps a divider left over from an earlier item.
        categoryButtonsDivider?.visibility = GONE
        updateButtons()
        val restoreIcon = IconUtils.getTintedDrawable(context, R.drawable.restore, R.color.tint)
        find.setCompoundDrawablesWithIntrinsicBounds(restoreIcon, null, null, null)
        find.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.button_padding)
        // The listener captures this bind's callback, and every later bind replaces it.
        find.setOnClickListener { e: View -> onRestoreClicked(callback, e) }
        find.text = Localization.translate("Restore") + "..."
        val addIcon = IconUtils.getTintedDrawable(context, R.drawable.add, R.color.tint)
        add.setCompoundDrawablesWithIntrinsicBounds(addIcon, null, null, null)
        add.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.button_padding)
        add.setOnClickListener { e: View -> onAddClicked(callback, e) }
        add.text = Localization.translate("Add") + "..."
        if (categoryItem.selectable && categoryItem.enabled) {
            this.categoryButtonsDivider?.visibility = VISIBLE
        }
    }

    fun reset() {
        // The old child views are dropped together with their icons and listeners, so the fresh
        // layout shows nothing bound until bind is called again.
        removeAllViews()
        inflateLayout()
    }
}
