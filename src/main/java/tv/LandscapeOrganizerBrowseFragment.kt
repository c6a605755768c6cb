/*
 * TV browse screen that lists landscape categories as leanback rows of cards and relays user
 * actions to a LandscapeOrganizerViewModel scoped to the host activity. onCreate builds a
 * synchronous thumbnail loader and subscribes to the view model's live data for category reloads,
 * item lists, progress, unlock dialogs, scroll requests and navigation. It then asks the view
 * model to load categories. Each items update rebuilds every row from the current category list,
 * so row index equals category index, and focusCategory and logScrollState rely on that. Card
 * clicks, dismissals and image loads flow back through CardCallbacks.
 */
package tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.ViewModelProviders
import ui.callbacks.ItemBinder
import app.core.HostController
import app.i18n.Localization
import app.image.ThumbnailLoader
import app.config2.Log2
import app.actionmode.CategoryReloadState
import app.actionmode.CategoryViewItem
import app.actionmode.GridCell
import app.actionmode.LandscapeListEntry
import app.actionmode.LandscapeOrganizerViewModel
import app.actionmode.LandscapeViewItem
import app.request.DialogModel
import app.request.IntentParams
import rs.lib.mp.event.fromLambda
import rs.lib.mp.pixi.Point2
import app.unlock.UnlockDialogBuilder
import app.alarms.DensityUtils
import app.alarms.toBundle
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity

internal class LandscapeOrganizerBrowseFragment : BrowseSupportFragment() {
  private val rowPresenter = ListRowPresenter()
  private lateinit var viewModel: LandscapeOrganizerViewModel
  private lateinit var thumbnailLoader: ThumbnailLoader
  private var categoryDialog: AlertDialog? = null

  private val cardModel: ItemBinder by lazy { CardCallbacks(this) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Log2.debug("LandscapeOrganizerBrowseFragment", "onCreate")
    // When the host is not loaded, setup stops here, so no title, header presenter, thumbnail
    // loader or view model is set.
    if (!HostController.getInstance().isLoaded()) {
      return
    }
    val context = requireActivity()
    setTitle(Localization.translate("Landscapes"))
    setHeaderPresenterSelector(CategoryPresenterSelector())

    val thumbSize = DensityUtils.dpToPx(context, 200)
    ThumbnailLoader(context).apply {
      placeholderRes = R.drawable.tv_landscape_thumb_placeholder
      // Loading is synchronous, and every thumbnail gets a fixed square size of 200dp converted to
      // pixels.
      setAsync(false)
      setSize(Point2(thumbSize.toFloat(), thumbSize.toFloat()))
      loadedSignal.add(
        fromLambda {
          // The lambda reads viewModel only when it runs. Loads come from bound cards, and those
          // exist only after the observers below have populated rows.
          viewModel.onThumbnailLoadingFinished()
        }
      )

    }.also {
      thumbnailLoader = it
    }

    // The view model is scoped to the activity, so anything else in the host activity that asks
    // for it gets the same instance.
    viewModel = ViewModelProviders.of(context).get(LandscapeOrganizerViewModel::class.java)
    viewModel.run {
      getCategoryState().observe(this@LandscapeOrganizerBrowseFragment) { state ->
        focusCategory(state)
      }
      getItemsLoaded().observe(this@LandscapeOrganizerBrowseFragment) {
        Log2.debug("LandscapeOrganizerBrowseFragment", "categoriesUpdated")
        refreshItems()
      }
      getProgressState().observe(this@LandscapeOrganizerBrowseFragment) { data ->
        if (data == null) return@observe
        // Cancelable showcase data shows the progress bar and non-cancelable data hides it;
        // null data is ignored.
        if (data.cancelable) {
          progressBarManager.show()
        } else {
          progressBarManager.hide()
        }
      }
      getInstallDialogState().observe(this@LandscapeOrganizerBrowseFragment) { model ->
        updateDialog(model)
      }
      getScrollRequest().observe(this@LandscapeOrganizerBrowseFragment, this@LandscapeOrganizerBrowseFragment::logScrollState)
      getNavigationCommand().observe(this@LandscapeOrganizerBrowseFragment, this@LandscapeOrganizerBrowseFragment::launchCardActivity)
      getScrollRequest().observe(this@LandscapeOrganizerBrowseFragment, this@LandscapeOrganizerBrowseFragment::logScrollState)

      // The observers are registered first so the results of these calls reach them. Arguments and
      // saved state are handed over before categories load.
      onViewCreated(requireArguments(), savedInstanceState)
      loadCategories()
    }
  }

  override fun onStart() {
    super.onStart()
    Log2.debug("LandscapeOrganizerBrowseFragment", "onStart")
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Result codes are remapped before the view model sees them, while requestCode passes through
    // unchanged, for example 16 from launchCardActivity.
    viewModel.onActivityResult(requestCode, mapResultCode(resultCode), data)
  }


  /**
   * This runs once a category reload finishes. It finds that category's row by id and notifies the
   * root adapter so that only that row rebinds; an unknown id or an absent list is ignored.
   */
  private fun focusCategory(filter: CategoryReloadState) {
    if (filter.isLoading) return
    val items = viewModel.getCategories().value as List<CategoryViewItem>? ?: return
    val index = items.indexOfFirst { it.id == filter.categoryId }
    if (index < 0) return
    adapter.notifyItemRangeChanged(index, 1)
  }


  private fun logScrollState(state: GridCell) {
    val items = viewModel.getCategories().value as List<CategoryViewItem>? ?: return
    // The row index matches the list index because populateItems adds one row per category in list
    // order.
    val vertical = items.indexOfFirst { it.id == state.categoryId }

    Log2.debug("LandscapeOrganizerBrowseFragment", "onScrollStateChange: vertical=$vertical horizontal=${state.itemIndex}")
    // Only requests flagged as vertical move the selection; the horizontal index is only logged.
    if (state.verticalScroll) {
      setSelectedPosition(vertical)
    }
  }

  /**
   * Null models are ignored. A showing model opens a dialog, and any other model dismisses and
   * forgets the current one.
   */
  private fun updateDialog(model: DialogModel?) {
    if (model == null) return
    if (model.showing) {
      showDialog(model)
      return
    }
    val dialog = categoryDialog
    if (dialog != null) {
      dialog.dismiss()
      categoryDialog = null
    }
  }

  private fun showDialog(model: DialogModel) {
    val hostActivity = activity ?: throw IllegalStateException("Required value was null.")
    val dialog = UnlockDialogBuilder(hostActivity)
    // Unlocking clears the stored reference, so a later hide finds nothing to dismiss.
    dialog.onUnlockSignal.add(fromLambda { categoryDialog = null })
    // The dialog model is assumed to be a LandscapeListEntry; any other DialogModel type throws
    // ClassCastException.
    val alertDialog = dialog.buildForLandscapeId((model as LandscapeListEntry).landscapeId)
    alertDialog.show()
    categoryDialog = alertDialog
  }

  // Activity results are translated into the view model's own result codes
  private fun mapResultCode(resultCode: Int): Int {
    return when (resultCode) {
      // RESULT_OK (-1) becomes 10 and RESULT_CANCELED (0) becomes 11; any other code, such as
      // RESULT_FIRST_USER (1), passes through.
      Activity.RESULT_OK -> 10
      Activity.RESULT_CANCELED -> 11
      else -> resultCode
    }
  }

  private fun populateItems(items: List<CategoryViewItem>) {
    Log2.debug("LandscapeOrganizerBrowseFragment", "populateItems: categories=${items.size}")
    // Every update replaces the whole root adapter rather than diffing rows, so earlier row
    // adapters are dropped.
    adapter = createRootAdapter()
    val rootAdapter = (adapter ?: throw IllegalStateException("Required value was null.")) as ArrayObjectAdapter
    for (category in items) {
      // Each row gets its own presenter, and all of them share the single CardCallbacks binder.
      val presenter = LandscapeCardPresenter(cardModel)
      val rowAdapter = ArrayObjectAdapter(presenter)
      var i = 0
      val n = category.items.size
      // The guard keeps the do-while from indexing an empty category. For three landscapes it adds
      // cards at positions 0, 1 and 2.
      if (n > 0) {
        do {
          val landscape = category.items[i]
          rowAdapter.add(CardItem(i, category, landscape))
          i++
        } while (i < n)
      }
      // The category title is translated here, and CategoryPresenter shows this name.
      val header = HeaderItem(Localization.translate(category.title))
      val listRow = ListRow(header, rowAdapter)
      rootAdapter.add(listRow)
    }
  }

  private fun refreshItems() {
    val items = viewModel.getCategories().value as List<CategoryViewItem>? ?: return
    populateItems(items)
  }

  private fun createRootAdapter(): ArrayObjectAdapter {
    return ArrayObjectAdapter(rowPresenter)
  }

  private fun launchCardActivity(params: IntentParams) {
    // Only navigation code 16 launches the card screen. It reuses 16 as the request code so the
    // result comes back through onActivityResult; a missing target throws.
    if (params.code == 16) {
      val intent = Intent(getContext(), LandscapeCardActivity::class.java)
      intent.putExtras(params.target?.values?.toBundle() ?: throw IllegalStateException("Required value was null."))
      startActivityForResult(intent, params.code)
    }
  }

  private inner class CardCallbacks(val fragment: LandscapeOrganizerBrowseFragment) : ItemBinder {
    /**
     * Items are always reported as not loaded.
     */
    override fun isItemLoaded(id: Int, item: LandscapeViewItem) = false

    override fun bindItem(position: Int, item: LandscapeViewItem) {
      viewModel.onItemClick(position, item)
    }

    override fun removeItem(item: LandscapeViewItem) {
      viewModel.onItemDismissed(item)
    }

    override fun loadImage(pos: Int, item: LandscapeViewItem, view: ImageView) {
      fragment.thumbnailLoader.load(pos, item, view)
    }
  }

  private class CategoryPresenterSelector() : PresenterSelector() {
    /**
     * A fresh header presenter is returned for every request, whatever the item.
     */
    override fun getPresenter(item: Any): Presenter {
      return CategoryPresenter()
    }
  }
}
