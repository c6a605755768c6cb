/*
 * Shows one landscape category as a grid and passes user actions to CategoryItemsViewModel.
 * doCreateView builds the toolbar and grid, subscribes to the view model's loading, items,
 * per-item, action-mode, request and confirm-dialog signals, and creates a ThumbnailLoader whose
 * ready signal refreshes single cells. onViewCreated then starts the view model with the fragment
 * arguments. Item taps go from ItemAdapter's shared ItemBinder to the view model, which answers
 * with requests that forwardRequest turns into activity launches; their results return through
 * onActivityResult. The action mode controller is made in onCreate and must exist before
 * doCreateView sets its listener.
 */
package landscape.category

import base.BaseFragment
import actions.CoverSizeCalculator
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.actionmode.ActionModeItem
import app.actionmode.ActionModeState
import app.actionmode.LandscapeViewItem
import app.alarms.toBundle
import app.config2.Log2
import app.device2.Assertions
import app.i18n.Localization
import app.image.LandscapeThumbnailLoader
import app.image.ThumbnailLoader
import app.landscape6.ActionModeStateUiController
import app.landscape6.ProgressCallback
import app.request.DialogModel
import app.request.IntentParams
import app.share.ShareHelper
import app.share.ValueMapper
import app.util.view.setVisibleOrGone
import app.device.DeviceInfo
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.fromLambda
import rs.lib.mp.pixi.Point2
import ui.callbacks.ItemBinder
import ui.callbacks.LandscapeItemViewHolder
import media.cache.LandscapeFiles
import navigation.BackNavigationListener
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardDialogActivity

class LandscapeCategoryItemsFragment: BaseFragment() {
	/**
	 * Square cell size from CoverSizeCalculator.calcCellSize, computed once on first use because
	 * it needs a context. It sizes both the loader's thumbnails and each item's thumbnail_section,
	 * so a value of 240 gives 240 by 240 for both.
	 */
	private val columnCount by lazy {
		CoverSizeCalculator.calcCellSize(requireContext())
	}

	private lateinit var viewModel: CategoryItemsViewModel
	private lateinit var progress: ProgressBar
	private lateinit var list: RecyclerView
	private lateinit var thumbnailLoader: ThumbnailLoader
	private lateinit var myActionModelStatUiController: ActionModeStateUiController

	init {
		logTag = "LandscapeOrganizer::LandscapeCategoryItemsFragment"
	}

	private fun computeColumnCount(): Int {
		return columnCount
	}

	override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.landscape_category_items_fragment, container, false)
		val activity = checkNotNull(activity as AppCompatActivity?)

		val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
		activity.setSupportActionBar(toolbar)

		toolbar.setNavigationOnClickListener(BackNavigationListener(activity))
		activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
		activity.title = Localization.translate("Landscapes")

		progress = view.findViewById(R.id.progress)
		list = view.findViewById(R.id.list)
		list.visibility = View.VISIBLE
		// A zero change duration lets notifyItemChanged rebind a cell without a cross-fade; it
		// fires for each ready thumbnail and each updated item.
		list.itemAnimator?.changeDuration = 0L
		// The grid starts empty. showItems swaps in the real list and relies on this adapter being
		// an ItemAdapter when it casts it back.
		list.adapter = ItemAdapter(emptyList())
		// This local shadows the columnCount property: the grid's span comes from calcColumnCount,
		// while the property holds the cell size.
		val columnCount = CoverSizeCalculator.calcColumnCount(activity)
		list.layoutManager = GridLayoutManager(activity, columnCount, RecyclerView.VERTICAL, false)

		viewModel = ViewModelProviders.of(this)[CategoryItemsViewModel::class.java]
		// Each observer below checks its value for null and throws IllegalStateException on a null
		// event.
		viewModel.loading.addObserver(object : EventListener<Boolean> {
			override fun onEvent(value: Boolean?) {
				checkNotNull(value)
				progress.setVisibleOrGone(value)
			}
		})
		viewModel.itemsState.addObserver(object : EventListener<List<LandscapeViewItem>?> {
			override fun onEvent(value: List<LandscapeViewItem>?) {
				checkNotNull(value)
				showItems(value)
			}
		})
		viewModel.onListChanged.add(fromLambda { item: ActionModeItem? ->
			handleItemState(item)
		})
		viewModel.onSurpriseState.add(fromLambda { state: ActionModeState? ->
			myActionModelStatUiController.onActionModeStateChanged(checkNotNull(state))
		})
		viewModel.onRequestEvent.add(fromLambda { request: IntentParams? ->
			forwardRequest(checkNotNull(request))
		})
		// Unlike the other handlers, this one accepts null; showConfirmDialog drops a null or
		// hidden model.
		viewModel.onUpdateEvent.addFunction { dialogModel: DialogModel? ->
			showConfirmDialog(dialogModel)
		}

		// Progress values are forwarded as action item clicks, and completion restarts the view
		// model through onStart.
		myActionModelStatUiController.setListener(object : ProgressCallback {
			override fun onProgress(value: Int) {
				viewModel.onActionItemClick(value)
			}

			override fun onFinished() {
				viewModel.onStart()
			}
		})

		if (::thumbnailLoader.isInitialized) {
			thumbnailLoader.dispose(false)
		}
		thumbnailLoader = ThumbnailLoader(requireActivity())
        // The same cell size is used on both axes, so thumbnails are square.
        thumbnailLoader.setThumbnailSize(Point2(computeColumnCount().toFloat(), computeColumnCount().toFloat()))
		// The event's index is the adapter position passed to loadThumbnail in ItemAdapter, so
		// only that cell rebinds.
		thumbnailLoader.readySignal.add(fromLambda { event: LandscapeThumbnailLoader.ThumbnailReadyEvent? ->
			val index = checkNotNull(event).index
			list.adapter?.notifyItemChanged(index)
		})

		return view
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Created here because doCreateView sets a listener on it and doDispose clears it.
		// onCreate runs before the view is built, so the lateinit is ready in time.
		myActionModelStatUiController = ActionModeStateUiController(requireActivity() as AppCompatActivity)
	}

	/**
	 * The result is the view model's editing flag, so back handling depends on whether an edit is
	 * in progress.
	 */
	override fun onBackPressed(): Boolean {
		return viewModel.isEditing
	}

	/**
	 * The request flags double as the request code, so onActivityResult sees 1 for a card and 2
	 * for a share and hands that code to the view model. Any other value is only reported.
	 */
	private fun forwardRequest(request: IntentParams) {
		when (request.flags) {
			1 -> {
				// Tablets get the dialog card activity, phones the full one; both receive the
				// target's values as a bundle.
				val intent = if (DeviceInfo.isTablet) {
					Intent(activity, LandscapeCardDialogActivity::class.java)
				} else {
					Intent(activity, LandscapeCardActivity::class.java)
				}
				intent.putExtras(checkNotNull(request.target).values.toBundle())
				startActivityForResult(intent, request.flags)
			}
			2 -> {
				val sharePath = checkNotNull(request.extras)
				val intent = ShareHelper.createShareIntent(sharePath)
				startActivityForResult(intent, request.flags)
			}
			else -> {
				Assertions.report(Exception("Unknown request code"))
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// The raw result code goes through ValueMapper before the view model sees it.
		viewModel.onActivityResult(requestCode, ValueMapper.mapValue(resultCode), data)
	}

	override fun onDestroyView() {
		// Ends the view model subscriptions made in doCreateView, which runs again for each new
		// view.
		viewModel.unsubscribeAll()
		super.onDestroyView()
	}

	override fun doDispose() {
		myActionModelStatUiController.clearListener()
		// Disposed here rather than in onDestroyView; a recreated view disposes the previous loader first.
		thumbnailLoader.dispose(false)
		super.doDispose()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Runs after doCreateView has registered the observers, so the view model's first loading
		// and item events reach them. requireArguments throws if the fragment has no arguments.
		viewModel.startWithArgs(requireArguments())
	}

	private fun showConfirmDialog(dialogModel: DialogModel?) {
		if (dialogModel == null || !dialogModel.show) {
			return
		}

		val builder = AlertDialog.Builder(activity)
		builder.setMessage(dialogModel.message)

		// Only Yes acts, by stopping the view model; No and cancelling leave everything unchanged.
		val onYesClicked = DialogInterface.OnClickListener { _, _ ->
			viewModel.onStop()
		}

		val onNoClicked = DialogInterface.OnClickListener { _, _ ->
			// do nothing
		}

		builder.setPositiveButton(Localization.translate("Yes"), onYesClicked)
		builder.setNegativeButton(Localization.translate("No"), onNoClicked)

		val dialog = builder.create()
		dialog.setOnCancelListener {
			// do nothing
		}

		dialog.show()
	}

	private fun handleItemState(state: ActionModeItem?) {
		checkNotNull(state)
		Log2.info("LandscapeOrganizer::LandscapeCategoryItemsFragment", "onItemStateChange: ${state.index}, updated=${state.checked}, removed=${state.enabled}")

		// checked means the item changed and its cell is rebound. Otherwise enabled means it was
		// removed, so its files are deleted before the grid drops the row. With neither flag set,
		// nothing happens.
		if (state.checked) {
			list.adapter?.notifyItemChanged(state.index)
		} else if (state.enabled) {
			// remove item
			val landscapeViewItem = state.item
			LandscapeFiles.delete(landscapeViewItem)
			list.adapter?.notifyItemRemoved(state.index)
		}
	}

	private fun showItems(items: List<LandscapeViewItem>) {
		// Replaces the generic title set in doCreateView with the category title each time items
		// arrive.
		requireActivity().title = viewModel.categoryTitle
		val adapter = list.adapter as ItemAdapter
		adapter.setItems(items)
		// The whole list is replaced, so every row is rebound before the layout animation replays.
		adapter.notifyDataSetChanged()
		list.scheduleLayoutAnimation()
	}

	inner class ItemAdapter(private var items: List<LandscapeViewItem>) : RecyclerView.Adapter<LandscapeItemViewHolder>() {
		/**
		 * One binder is built lazily and shared by every view holder. It routes taps, long
		 * presses, thumbnail loads and action-mode starts to the view model and the loader.
		 */
		private val listener by lazy {
			object : ItemBinder {
				override fun bindItem(
					index: Int,
					item: LandscapeViewItem
				) {
					viewModel.onItemClick(index, item)
				}

				override fun removeItem(item: LandscapeViewItem) {
					viewModel.onItemLongClick(item)
				}

				override fun loadImage(index: Int, item: LandscapeViewItem, thumbnail: ImageView) {
					thumbnailLoader.loadThumbnail(index, item, thumbnail)
				}

				override fun isItemLoaded (index: Int, item: LandscapeViewItem): Boolean {
					return viewModel.tryStartActionMode(index, item)
				}
			}
		}

		override fun getItemCount(): Int {
			return items.size
		}

		override fun onBindViewHolder(holder: LandscapeItemViewHolder, position: Int) {
			// Each row gets the view model's category item along with its own item.
			holder.bindItem(position, viewModel.categoryViewItem, items[position])
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeItemViewHolder {
			val parentView = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			val itemView = parentView.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
			// The thumbnail area is sized to the square cell size before the holder is created.
			itemView.findViewById<View>(R.id.thumbnail_section).layoutParams.also {
				it.width = computeColumnCount()
				it.height = computeColumnCount()
			}
			return LandscapeItemViewHolder(itemView, listener)
		}

		/**
		 * Only swaps the backing list; the caller must notify the adapter, as showItems does.
		 */
		fun setItems(items: List<LandscapeViewItem>) {
			this.items = items
		}
	}
}
