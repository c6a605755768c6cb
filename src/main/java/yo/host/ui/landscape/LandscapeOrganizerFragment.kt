/*
 * Binds the organizer's view model to a RecyclerView of category rows and runs the screens the
 * model asks for. onCreate gets the model and observes navigation for the whole fragment life.
 * onViewCreated builds the thumbnail loader and list, hands the model its arguments, then
 * subscribes to its live data, signals and events, and onDestroyView removes each of those signal
 * listeners. CategoryRowAdapter picks a create row or a category row, and each category row binds
 * ItemHolders through its own horizontal ItemAdapter. Commands become intents whose request code
 * is the command code, and onActivityResult converts the platform result code before passing it
 * back to the model.
 */
package yo.host.ui.landscape

import app.alarms.toBundle
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.actionmode.ActionModeItem
import app.actionmode.ActionModeState
import app.actionmode.CategoryViewItem
import app.actionmode.DisplayFlags
import app.actionmode.DisplayMode
import app.actionmode.GridCell
import app.actionmode.LandscapeOrganizerViewModel
import app.actionmode.LandscapeViewItem
import app.actionmode.ToggleState
import app.alarms.IntentFactory
import app.camera.LandscapePhotoFiles
import app.config2.Log2
import app.i18n.Localization
import app.image.ThumbnailLoader
import app.landscape6.ActionModeStateUiController
import app.landscape6.ProgressCallback
import app.math.ValueMap
import app.request.IntentParams
import app.share.ShareHelper
import landscape.category.LandscapeCategoryItemsFragment
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2
import ui.callbacks.CreateLandscapeViewHolder
import ui.callbacks.ViewCallbacks
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.valdero.activity.ValdeRoActivity

/**
 * The landscape organizer screen: categories of landscapes (live, showcase, author, imported,
 * random), each a horizontal row of thumbnails whose "See all" opens the category's grid, the
 * "Create landscape from your photo" row and the toolbar's Add menu (camera, gallery, open file),
 * and the selection mode (an action mode) a long press starts. All state lives in
 * [LandscapeOrganizerViewModel] (scoped to this fragment); the fragment shows it and runs the
 * screens the model asks for.
 * [onCreated] fires when the view model is attached, [onReady] when the first categories are shown.
 */
class LandscapeOrganizerFragment : Fragment() {
    /**
     * Both signals carry the fragment itself; onReady fires at most once per fragment instance,
     * since ready is set once and never cleared.
     */
    val onCreated = Signal<LandscapeOrganizerFragment>()
    val onReady = Signal<LandscapeOrganizerFragment>()

    private lateinit var viewModel: LandscapeOrganizerViewModel
    /**
     * Created per view in onViewCreated and disposed and nulled in onDestroyView, so a holder
     * bound without a view loads no thumbnail.
     */
    private var thumbnailLoader: ThumbnailLoader? = null
    private var categoryList: RecyclerView? = null
    private var progress: ProgressBar? = null
    /**
     * The adapter lives as long as the fragment and keeps its last category list; onDestroyView
     * only detaches it from the RecyclerView.
     */
    private val adapter = CategoryRowAdapter()
    private var ready = false
    /**
     * Set while the camera intent for command 2 is built, and read back when request code 2
     * returns RESULT_OK.
     */
    private var cameraPhotoUri: Uri? = null
    private var actionModeUi: ActionModeStateUiController? = null
    /**
     * Non-null only while a popup is showing; its dismiss listener clears it, which is what lets
     * showMenu open a new one.
     */
    private var menuPopup: PopupMenu? = null
    /**
     * The header view createCallbacks last marked activated; setHeaderView clears the previous one
     * first, so at most one is activated.
     */
    private var discoveryView: View? = null

    /** The "Create landscape from your photo" row: camera, gallery, and the card itself. */
    private val createCallbacks = object : ViewCallbacks {
        // The ViewCallbacks slots stand for this row's actions: show reports onCreatePhoto,
        // refresh the camera click and release the gallery browse, all handled by the model.
        override fun show() = viewModel.onCreatePhoto()

        override fun refresh() = viewModel.onCameraClick()

        override fun release() = viewModel.onBrowseForPhoto()

        override fun clear() {
            discoveryView?.isActivated = false
            discoveryView = null
        }

        // Null until the model's mode state holds a value.
        override fun getState(): ToggleState? = viewModel.getModeState().value

        override fun setHeaderView(headerView: View) {
            clear()
            headerView.isActivated = true
            discoveryView = headerView
        }
    }

    /** "See all" of a category: its grid takes the organizer's place until Back. */
    private val commandListener = EventListener<ValueMap> { request ->
        val grid = LandscapeCategoryItemsFragment()
        // checkNotNull throws if the signal carries no request; the request's values become the
        // grid's arguments through toBundle.
        grid.arguments = checkNotNull(request).values.toBundle()
        // replace(id, ...) swaps out this fragment in its own container, and addToBackStack lets
        // Back restore the organizer, which then builds its view again through onViewCreated.
        parentFragmentManager.beginTransaction().replace(id, grid).addToBackStack(null).commit()
    }

    /**
     * A null state fails at checkNotNull; the UI controller is null between views, and then the
     * change is dropped.
     */
    private val actionModeListener = EventListener<ActionModeState> { state ->
        actionModeUi?.onActionModeStateChanged(checkNotNull(state))
    }

    /**
     * Ignores which item changed and redraws every row from the current category list; nothing
     * happens while that list has no value.
     */
    private val itemChangeListener = EventListener<ActionModeItem> {
        viewModel.getCategories().value?.let { showCategories(it) }
    }

    /**
     * A null list is drawn as empty, which clears the rows but cannot set ready.
     */
    private val categoriesListener = EventListener<List<CategoryViewItem>> { categories ->
        showCategories(categories ?: emptyList())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same model instance is returned each time the fragment
        // asks for it.
        viewModel = ViewModelProviders.of(this).get(LandscapeOrganizerViewModel::class.java)
        // Observed for the fragment's life, not its view's: a view made again (Back from a
        // category's grid) would be handed the last command once more.
        viewModel.getNavigationCommand().observe(this) { command -> navigate(command) }
        // Without this call onCreateOptionsMenu is never invoked and the Add item never appears.
        setHasOptionsMenu(true)
        // Dispatched once the model is assigned, before any view exists.
        onCreated.dispatch(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.landscape_organizer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One dimension serves as both width and height, so thumbnails are square.
        val size = resources.getDimensionPixelSize(R.dimen.landscape_organizer_thumbnail_size)
        thumbnailLoader = ThumbnailLoader(requireActivity()).apply {
            setSize(Point2(size.toFloat(), size.toFloat()))
        }
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        progress = view.findViewById(R.id.organizer_progress)
        categoryList = view.findViewById<RecyclerView>(R.id.organizer_categories).also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // Runs before any observer is attached, so the model has its arguments and saved state
        // before the first values are shown.
        viewModel.onViewCreated(arguments ?: Bundle(), savedInstanceState)
        viewModel.getContentState().observe(viewLifecycleOwner) { state -> showContentState(state) }
        viewModel.getScrollRequest().observe(viewLifecycleOwner) { cell -> scrollTo(cell) }
        viewModel.getMenuState().observe(viewLifecycleOwner) { state -> showMenu(state) }
        // Any mode change rebinds every row, because the create row reads the mode through
        // getState.
        viewModel.getModeState().observe(viewLifecycleOwner) { adapter.notifyDataSetChanged() }
        // A category state change redraws from the current list rather than from a value it
        // carries.
        viewModel.getCategoryState().observe(viewLifecycleOwner) { viewModel.getCategories().value?.let { showCategories(it) } }
        // These signal subscriptions are not tied to viewLifecycleOwner; onDestroyView removes
        // them so a new view does not add duplicates.
        viewModel.getCategories().addObserver(categoriesListener)
        viewModel.getCommandEvent().add(commandListener)
        viewModel.itemChangeEvent.add(itemChangeListener)
        setupActionMode()
        // The title is read once per view, not observed.
        viewModel.titleEvent.value?.let { title -> activity?.title = title }
        // Draws whatever list is already present at once instead of waiting for
        // categoriesListener, which matters when the view is rebuilt after Back.
        viewModel.loadCategories()
        viewModel.getCategories().value?.let { showCategories(it) }
    }

    override fun onStart() {
        super.onStart()
        viewModel.onStart()
    }

    override fun onStop() {
        viewModel.onStop()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // In browse-only mode no Add item is added, so no menu can be opened from the toolbar.
        if (viewModel.params.isBrowseOnly) return
        menu.add(0, MENU_ADD, 0, Localization.translate("Add")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items other than Add go to the default handling; Add only tells the model, which answers
        // with a menu state that showMenu turns into a popup.
        if (item.itemId != MENU_ADD) return super.onOptionsItemSelected(item)
        viewModel.onMenuClick()
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The model writes into the same bundle and gets it back as savedInstanceState in
        // onViewCreated.
        viewModel.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Each subscription added in onViewCreated and setupActionMode is removed here; live data
        // observers end with the view's lifecycle on their own.
        viewModel.getCategories().removeObserver(categoriesListener)
        viewModel.getCommandEvent().remove(commandListener)
        viewModel.itemChangeEvent.remove(itemChangeListener)
        viewModel.getActionModeState().remove(actionModeListener)
        actionModeUi?.clearListener()
        actionModeUi = null
        thumbnailLoader?.dispose(false)
        thumbnailLoader = null
        // Detaching the adapter lets the RecyclerView drop its holders while the adapter itself is
        // kept for the next view.
        categoryList?.adapter = null
        categoryList = null
        // Runs before super.onDestroyView, while the view's lifecycle has not yet ended.
        viewModel.onViewDestroyed()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Called once when the fragment itself ends, after any number of views.
        viewModel.onDestroyFragment()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera returns no data here; the photo sits at the URI saved in navigate, and
        // nothing happens if it is null.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) cameraPhotoUri?.let { viewModel.onPhotoTaken(it) }
        // Results of 7 and 9 are read whatever the result code; ValdeRoActivity.getResult may
        // return null, and then nothing is passed.
        if (requestCode == 7 || requestCode == 9) ValdeRoActivity.getResult(data)?.let { viewModel.onEraserResult(requestCode, it) }
        // Every result, including 2, 7 and 9 already handled above, also reaches the model with a
        // converted code, for example RESULT_OK (-1) becomes 10.
        viewModel.onActivityResult(requestCode, toModelResultCode(resultCode), data)
    }

    /** True when the model consumed Back (closing a menu or the selection mode). */
    fun onBackPressed(): Boolean = viewModel.onBackPressed()

    /**
     * A long press starts the selection; the support action mode shows it with the actions the
     * model allows (delete asks first), and ending the mode clears the selection.
     */
    private fun setupActionMode() {
        // Fetched once per view; the callbacks and the delete dialog below both act on this
        // controller.
        val controller = viewModel.getActionModeController()
        val ui = ActionModeStateUiController(requireActivity() as AppCompatActivity)
        // ProgressCallback is reused here: onProgress forwards the clicked action item's number,
        // and onFinished, when the mode ends, cancels the selection.
        ui.setListener(object : ProgressCallback {
            override fun onProgress(p: Int) {
                controller.onActionItemClicked(p)
            }

            override fun onFinished() {
                viewModel.onCancelSelectionClick()
            }
        })
        actionModeUi = ui
        // Added after actionModeUi is set, because actionModeListener forwards to it.
        viewModel.getActionModeState().add(actionModeListener)
        // A dialog is shown only when the value is non-null and its show flag is set; Yes confirms
        // the delete through the controller, and No only closes the dialog.
        viewModel.getDialogState().observe(viewLifecycleOwner) { dialog ->
            if (dialog == null || !dialog.show) return@observe
            AlertDialog.Builder(requireActivity()).setMessage(dialog.message)
                .setPositiveButton(Localization.translate("Yes")) { _, _ -> controller.confirmDelete() }
                .setNegativeButton(Localization.translate("No"), null)
                .show()
        }
    }

    /** The model's menu (camera, gallery, open file) as a popup under the toolbar while it is open. */
    private fun showMenu(state: DisplayFlags?) {
        // A null or closed state dismisses any open popup; its dismiss listener then reports false
        // to the model and clears menuPopup.
        if (state == null || !state.isOpen) {
            menuPopup?.dismiss()
            return
        }
        // While a popup is open, further open states do not rebuild it, so changed flags wait for
        // the next opening.
        if (menuPopup != null) return
        val popup = PopupMenu(requireContext(), requireView().findViewById(R.id.toolbar))
        // Item ids 2, 3 and 4 are the same numbers navigate uses for camera, gallery and open
        // file.
        if (state.isCameraVisible) popup.menu.add(0, 2, 0, Localization.translate("Camera"))
        if (state.isPhotoBrowseVisible) popup.menu.add(0, 3, 0, Localization.translate("Gallery"))
        if (state.isOpenFileVisible) popup.menu.add(0, 4, 0, Localization.translate("Open file"))
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                2 -> viewModel.onCameraClick()
                3 -> viewModel.onBrowseForPhoto()
                4 -> viewModel.onBrowseClick()
            }
            true
        }
        // Runs on a user dismissal and also on the dismiss call in showMenu, so the model always
        // hears that the menu closed.
        popup.setOnDismissListener {
            menuPopup = null
            viewModel.onMenuVisibilityChanged(false)
        }
        menuPopup = popup
        popup.show()
    }

    private fun showContentState(state: DisplayMode?) {
        // The spinner shows only for a non-null state that is loading; a null state hides it.
        progress?.visibility = if (state != null && state.isLoading) View.VISIBLE else View.GONE
    }

    private fun showCategories(categories: List<CategoryViewItem>) {
        // Hidden categories are filtered out before the adapter, but the ready check uses the full
        // list, so onReady fires even if every category is hidden.
        adapter.setCategories(categories.filter { !it.hidden })
        if (!ready && categories.isNotEmpty()) {
            ready = true
            onReady.dispatch(this)
        }
    }

    private fun scrollTo(cell: GridCell?) {
        cell ?: return
        // Index in the filtered list: a hidden or unknown category gives -1, and nothing scrolls.
        val index = adapter.indexOf(cell.categoryId)
        if (index < 0) return
        // Null once the view is destroyed, so a late request is dropped.
        val list = categoryList ?: return
        if (cell.smoothScroll) list.smoothScrollToPosition(index) else list.scrollToPosition(index)
    }

    /**
     * Runs a screen the model asked for; the request code is the command code and the result goes
     * back to the model in [onActivityResult].
     */
    private fun navigate(command: IntentParams?) {
        command ?: return
        val code = command.code
        Log2.log("LandscapeOrganizerFragment", "navigate: code=$code")
        val intent = when (code) {
            // The output URI is made and stored before launch, so the result can be matched to it
            // under request code 2.
            2 -> Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, LandscapePhotoFiles.createLandscapePhotoUri(requireContext()).also { cameraPhotoUri = it })
            3 -> ShareHelper.createPhotoPickIntent()
            4 -> IntentFactory.getOpenFileIntent()
            // Share is wrapped in a chooser; fillFrom fills the inner send intent, and because its
            // type is set, the URI goes into EXTRA_STREAM rather than data.
            6 -> Intent.createChooser(Intent(Intent.ACTION_SEND).setType("*/*").apply { fillFrom(this, command) }, null)
            7 -> Intent(requireContext(), ValdeRoActivity::class.java).setAction(ValdeRoActivity.ACTION_OPEN_LANDSCAPE)
            9 -> Intent(requireContext(), ValdeRoActivity::class.java)
            10 -> Intent(Intent.ACTION_VIEW)
            13 -> Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            16 -> Intent(requireContext(), LandscapeCardActivity::class.java)
            else -> Intent()
        }
        // Every code except 6 fills the outer intent; code 6 was filled inside the chooser, and
        // filling the chooser too would add the same values twice.
        if (code != 6) fillFrom(intent, command)
        try {
            // Only code 10 starts without a result; the others use the command code as the request
            // code, which is how onActivityResult can tell 2, 7 and 9 apart.
            if (code == 10) startActivity(intent) else startActivityForResult(intent, code)
        } catch (e: ActivityNotFoundException) {
            // With no activity for the intent, the command is only logged, and the model gets no
            // result for it.
            Log2.logException(e)
        }
    }

    private fun fillFrom(intent: Intent, command: IntentParams) {
        // An untyped intent gets the URI as its data; a typed one, here only the share intent,
        // gets it as EXTRA_STREAM.
        command.uri?.let { if (intent.type == null) intent.data = it else intent.putExtra(Intent.EXTRA_STREAM, it) }
        command.clipData?.let { intent.clipData = it }
        command.extras?.let { intent.putExtras(it) }
        // Target values are added after extras, so a key present in both ends up with the target's
        // value.
        command.target?.let { intent.putExtras(it.values.toBundle()) }
    }

    /** The model speaks its own result codes: 10 = OK, 11 = cancelled. */
    private fun toModelResultCode(resultCode: Int): Int = when (resultCode) {
        // Any other code, such as RESULT_FIRST_USER (1), passes through unchanged.
        Activity.RESULT_OK -> 10
        Activity.RESULT_CANCELED -> 11
        else -> resultCode
    }

    private inner class CategoryRowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var categories: List<CategoryViewItem> = emptyList()

        fun setCategories(list: List<CategoryViewItem>) {
            // The list is copied, so later changes to the caller's list do not alter the rows;
            // every row is then rebound.
            categories = ArrayList(list)
            notifyDataSetChanged()
        }

        /**
         * Returns -1 when no category has that id.
         */
        fun indexOf(categoryId: String): Int = categories.indexOfFirst { it.id == categoryId }

        /**
         * Only the category with id create_landscape gets view type 1, the create row; all others
         * use type 0.
         */
        override fun getItemViewType(position: Int): Int = if (categories[position].id == "create_landscape") 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            if (viewType == 1) {
                // Every create row shares the fragment's createCallbacks, so they all act on the
                // same model and discoveryView.
                return CreateLandscapeViewHolder(inflater.inflate(R.layout.landscape_organizer_create_item, parent, false), createCallbacks)
            }
            return CategoryRowHolder(inflater.inflate(R.layout.landscape_organizer_category, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The two type checks are separate, and a holder of any other type is left unbound.
            if (holder is CreateLandscapeViewHolder) holder.bindItem(position, categories[position])
            if (holder is CategoryRowHolder) holder.bind(categories[position])
        }

        override fun getItemCount(): Int = categories.size
    }

    private inner class CategoryRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.category_title)
        private val more: TextView = itemView.findViewById(R.id.category_more)
        private val items: RecyclerView = itemView.findViewById(R.id.category_items)
        /**
         * Each row holder keeps its own item adapter and refills it on each bind through setItems.
         */
        private val itemAdapter = ItemAdapter()

        init {
            // Items scroll sideways inside a row, while the outer list scrolls vertically.
            items.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            items.adapter = itemAdapter
        }

        fun bind(category: CategoryViewItem) {
            title.text = category.title
            // The click listener is set again on each bind, so a recycled row reports the category
            // it now shows.
            more.setOnClickListener { viewModel.onMoreClick(category) }
            itemAdapter.setItems(category.items)
        }
    }

    private inner class ItemAdapter : RecyclerView.Adapter<ItemHolder>() {
        private var items: List<LandscapeViewItem> = emptyList()

        fun setItems(list: List<LandscapeViewItem>) {
            // Copied and fully rebound, like the category list.
            items = ArrayList(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.landscape_organizer_item, parent, false)
            return ItemHolder(view)
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            holder.bind(position, items[position])
        }

        override fun getItemCount(): Int = items.size
    }

    private inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val picture: ImageView = itemView.findViewById(R.id.item_picture)
        private val name: TextView = itemView.findViewById(R.id.item_title)

        fun bind(position: Int, item: LandscapeViewItem) {
            // A non-null title wins; otherwise an item in category random shows the translated
            // Random landscape, and any other shows its landscapeName.
            name.text = item.title ?: if (item.categoryId == "random") Localization.translate("Random landscape") else item.landscapeName
            // Highlights the item whose landscapeId equals the landscapeId of the model's selected
            // landscape.
            itemView.isSelected = item.landscapeId == viewModel.selectedLandscape.value?.landscapeId
            // The position is captured at bind time and sent to the model with the item.
            itemView.setOnClickListener { viewModel.onItemClick(position, item) }
            itemView.setOnLongClickListener { viewModel.onItemLongClick(position, item) }
            // When the loader is null because the view is gone, no thumbnail is requested.
            thumbnailLoader?.loadThumbnail(position, item, picture)
            // Reported to the model on every bind.
            viewModel.onItemDismissed(item)
        }
    }

    companion object {
        /**
         * Id of the toolbar's Add item, matched in onOptionsItemSelected; the popup's own item ids
         * are separate.
         */
        private const val MENU_ADD = 1
    }
}
