/*
 * Leanback card presenter that turns each CardItem into a LandscapeCardView, binds it, and routes
 * thumbnail loading and clicks to the ItemBinder passed in. Views are built in code rather than
 * inflated, and nothing is cleared on unbind.
 */
package tv

import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import ui.callbacks.ItemBinder
import cards.LandscapeCardView
import app.config2.Log2

internal class LandscapeCardPresenter(private val listener: ItemBinder) : Presenter() {

  override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
    val boundItem = item ?: throw IllegalStateException("Required value was null.")
    val holder = viewHolder ?: throw IllegalStateException("Required value was null.")
    val card = boundItem as CardItem
    Log2.debug("LandscapePresenter", "onBindViewHolder: $holder to $card")
    val view = (holder.view ?: throw NullPointerException(
      "null cannot be cast to non-null type yo.tv.landscapes.view.LandscapeCardView"
    )) as LandscapeCardView
    view.bind(card)
    val thumbnailPath = card.landscape.thumbnailPath
    // A thumbnail is requested only for a visible category with a non-empty thumbnail path;
    // otherwise the image keeps whatever bind set.
    if (card.category.visible && !thumbnailPath.isNullOrEmpty()) {
      listener.loadImage(card.position, card.landscape, view.getImage())
    }
    // A click reports the card's in-category position and its landscape back through the binder.
    holder.view.setOnClickListener { listener.bindItem(card.position, card.landscape) }

  }

  override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
    val context = parent?.getContext() ?: throw IllegalStateException("Required value was null.")
    val view = LandscapeCardView(context)
    return Presenter.ViewHolder(view)
  }

  override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {}
}
