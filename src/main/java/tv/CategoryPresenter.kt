/*
 * Leanback row-header presenter that shows each ListRow's header name in an inflated title view
 * and dims headers that are not selected. Headers start at half opacity and brighten as the browse
 * fragment raises their select level.
 */
package tv

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import yo.app.R

internal class CategoryPresenter() : RowHeaderPresenter() {
  private val dimmedAlpha = 0.5f

  override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
    val view = viewHolder?.view ?: return
    val textView = view.findViewById<TextView>(R.id.title)
    // Every bound item is assumed to be a ListRow; any other item type throws ClassCastException.
    textView.text = (item as ListRow).headerItem.name
  }

  override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {}

  override fun onCreateViewHolder(parent: ViewGroup?): RowHeaderPresenter.ViewHolder {
    val inflater =
      (parent?.getContext()?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        ?: throw IllegalStateException("Required value was null.")) as LayoutInflater
    val view = inflater.inflate(R.layout.tv_organizer_category_layout, parent, false)
    view.alpha = dimmedAlpha
    view.isFocusable = true
    return RowHeaderPresenter.ViewHolder(view)
  }

  override fun onSelectLevelChanged(vh: RowHeaderPresenter.ViewHolder?) {
    if (vh != null) {
      // The fade is linear from 0.5 to 1: select level 0 gives 0.5, level 0.5 gives 0.75, and
      // level 1 gives full opacity.
      vh.view.alpha = dimmedAlpha + vh.selectLevel * (1f - dimmedAlpha)
    }
  }
}
