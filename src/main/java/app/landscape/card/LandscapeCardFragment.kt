/*
 * Shows the card screen for one landscape as a single vertical RecyclerView whose ConcatAdapter
 * stacks a header, the comment rows, a footer and placeholder rows. onCreate reads the item and
 * location from the arguments, adds the child fragments on first creation and wires the view
 * models. doCreateView builds the list. Each time the header is bound, onHeaderViewBound sets up
 * the toolbar, the cover, the buttons, sign-in, the binding row, the server info and the comments.
 * Sharing waits on the cover and manifest loads through the shared sharePending flag. Results go
 * back to the calling activity through finishWithCode, and onDestroyView undoes the subscriptions.
 */
package app.landscape.card

import actions.BindingController
import app.landscape6.EditLandscapeController
import app.locationsearch.RewardedVideoStats
import app.locationsearch.RewardedVideoWithFallbackController
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import actions.ActionModeMenuBuilder
import actions.CoverSizeCalculator
import com.google.android.material.button.MaterialButton
import app.comments.CommentItem
import app.comments.CommentsFragment
import app.comments.CommentsFragment2
import app.comments.ItemAdapter
import comments.ReplyFragment
import yo.comments.api.commento.model.Comment
import app.comments2.CommentNode
import app.comments2.CommentsViewModel
import app.comments2.SignInViewModel
import core.AppContext
import app.device.DeviceInfo
import core.MpLog
import app.image.CoverLoader
import app.dialog.CheckedItemAdapter
import app.dialog.SingleChoiceDialog
import events.LandscapeEvents
import fragments.FragmentUtil
import app.i18n.Localization
import app.input.TextInputDialog
import app.actionmode.LandscapeViewItemFactory
import license.LicenseManager
import listeners.BackClickListener
import app.stations.LoadState
import app.location.LocationInfoCollection
import app.backstack.ListItem
import app.backstack.OverflowMenuAdapter
import app.backstack.ShareController
import app.backstack.SurpriseDialogFactory
import app.actionmode.LandscapeViewItem
import app.actionmode.TextOption
import app.request.DialogModel
import app.request.MessageOptionItem
import app.request.IntentParams
import props.SkyEraserRequest
import props.SwitchProperty
import app.landscape.repository.AuthorLandscapeRepository
import app.landscape.repository.ImportedLandscapeRepository
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ListenerFactory
import rs.lib.mp.pixi.Point2
import app.upsell.StoreLauncher
import app.config2.DebugFlags
import app.config2.ErrorReporter
import core.Logger
import ui.ViewUtil
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.android.view.BottomPaddingDecoration
import yo.lib.android.view.PropertyView
import yo.lib.android.view.YoSwitch
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.valdero.activity.ValdeRoActivity
import yo.valdero.ui.view.ProgressView

class LandscapeCardFragment : BaseFragment() {
    /**
     * Bundle.getBoolean returns false for a missing key, so checkNotNull only throws when the
     * fragment has no arguments at all.
     */
    private val isGeoLocation: Boolean by lazy {
        checkNotNull(arguments?.getBoolean(IS_GEO_LOCATION_KEY))
    }

    /**
     * Lazy, so the first read also resolves locationId and looks the location up in
     * LocationInfoCollection; a null name becomes an empty string.
     */
    private val locationName: String by lazy {
        LocationInfoCollection.getByIdOrThrow(locationId).getName() ?: ""
    }

    /**
     * Required argument: getString returns null for a missing key, so the first read throws
     * IllegalStateException if it is absent.
     */
    private val locationId: String by lazy {
        checkNotNull(arguments?.getString(LOCATION_ID_KEY))
    }

    /**
     * A missing key yields 0 from getInt, not an exception; the value is handed to
     * bindingController in setupBindingProperty.
     */
    private val bindingType: Int by lazy {
        checkNotNull(arguments?.getInt(BINDING_TYPE_KEY))
    }

    /**
     * The literal 0xff000000 is larger than Int.MAX_VALUE, so it is a Long narrowed to the ARGB
     * int -16777216, opaque black, used for the status bar in portrait.
     */
    private val statusBarColor = 0xff000000.toInt()

    /**
     * The grid cell size scaled by COVER_BASE_FACTOR and truncated, for example a 200 px cell
     * gives a 300 px thumbnail. Lazy because it needs a context, so it is read only after attach.
     */
    private val thumbnailSize: Int by lazy {
        (CoverSizeCalculator.calcCellSize(requireContext()) * COVER_BASE_FACTOR).toInt()
    }

    init {
        setLogTag(LOG_TAG)
    }

    /**
     * Read from the arguments on each access and null when absent; onCreate passes it to the
     * comments fragment.
     */
    private val commentId: String?
        get() = arguments?.getString(COMMENT_ID_KEY)

    /**
     * Created in onCreate. The header binding, the login buttons and the footer retry callback all
     * reach it, so none of them may run before onCreate.
     */
    internal lateinit var commentsViewModel: CommentsViewModel

    /**
     * Set in onCreate from the "item" argument and replaced on a rename event, so callers should
     * read it fresh instead of caching it.
     */
    internal lateinit var landscapeItem: LandscapeViewItem

    private lateinit var landscapeCardViewModel: LandscapeCardViewModel

    /**
     * Becomes true only on a rename event. After that, back press finishes with RESULT_CODE_EDITED
     * and finishWithResult adds the "edited" extra.
     */
    private var edited = false

    /**
     * Receives the crop, outline, sky, horizon and properties menu actions. Its request and rename
     * events are subscribed in onCreate, and its events are disposed in doDestroy.
     */
    private val actions = EditLandscapeController()

    /**
     * Forwards cover loading changes to onCardLoading. It is added only in setupCoverFragment, so
     * in landscape the share flow gets no loading callbacks.
     */
    private val coverLoadingObserver = ListenerFactory.fromLambda { loading: Boolean? ->
        onCardLoading(checkNotNull(loading))
    }

    /**
     * A cover result counts as loaded only when it carries a bitmap; a null result or a null
     * bitmap both report false to onCardLoadingFinished.
     */
    private val coverItemObserver = ListenerFactory.fromLambda { result: CoverLoadResult? ->
        onCardLoadingFinished(result?.bitmap != null)
    }

    internal lateinit var coverViewModel: CoverViewModel
    /**
     * The landscape-mode thumbnail loader. The previous loader is disposed before a new one is
     * made and again in onDestroyView.
     */
    private var thumbnailController: CoverLoader? = null

    /**
     * Switches between the login and logout buttons each time the sign-in LiveData changes.
     */
    private val loginStateObserver = Observer<Boolean> { visible ->
        updateLoginStateLabels(visible)
    }
    /**
     * Any comments update, even an empty list, drops all placeholder rows, which doCreateView only
     * adds when scrolling to the comments.
     */
    private val commentsObserver: (List<CommentNode>?) -> Unit = {
        getPlaceholderAdapter().setCount(0)
    }
    /**
     * Mirrors the comments view model's saving state onto the full-screen progress view; a null
     * value throws.
     */
    private val commentsLoadingObserver: (Boolean?) -> Unit = { loading ->
        commentsLoadingChanged(checkNotNull(loading))
    }

    /**
     * Each dialog model from bindingController opens, updates or closes the binding choice dialog
     * through updateBindingDialog.
     */
    private val bindingListener = object : EventListener<DialogModel> {
        override fun onEvent(e: DialogModel?) {
            updateBindingDialog(checkNotNull(e))
        }
    }
    /**
     * Each TextOption from bindingController updates the visibility and summary of the binding
     * row.
     */
    private val commentEventListener = object : EventListener<TextOption> {
        override fun onEvent(e: TextOption?) {
            updateBinding(checkNotNull(e))
        }
    }

    /**
     * Configured and started in setupBindingProperty only for geo locations. It is disposed both
     * in onDestroyView and in doDestroy, and its changed flag adds the selected item to the
     * result.
     */
    private val bindingController = BindingController()

    private lateinit var signInViewModel: SignInViewModel

    /**
     * At most one manifest task at a time: createManifestLoadTask throws if one exists, the task
     * clears this field when it finishes, and onDestroyView cancels it.
     */
    private var manifestLoadTask: LandscapeManifestLoadTask? = null

    private lateinit var toolbar: Toolbar

    /**
     * Starts at -1 so it differs from every real orientation until onCreate records the current
     * one; onConfigurationChanged compares against it.
     */
    private var orientation: Int = ORIENTATION_STATE_INITIAL_VALUE

    /**
     * The activity's status bar color before the black portrait color is applied; it is restored
     * when the fragment is hidden.
     */
    private var originalStatusBarColor = 0

    /**
     * Makes the save happen once, so later header rebinds do not overwrite the saved color with
     * the black already applied.
     */
    private var isOriginalStatusBarColorSaved = false

    /**
     * The bound header row. It is null before the first bind, after onDestroyView and after an
     * orientation change outside the dialog activity, and the checkNotNull getters below throw
     * while it is null.
     */
    private var headerView: View? = null

    private lateinit var rootView: ViewGroup

    /**
     * Non-null only while a rewarded video flow runs. It receives onResume and onPause and is
     * disposed when the flow finishes or the view is destroyed.
     */
    var rewardedVideoController: RewardedVideoWithFallbackController? = null

    private var dialog: AlertDialog? = null

    /**
     * True while a share waits for the cover or manifest to load. It blocks repeat share clicks
     * and lets the load callbacks resume the share.
     */
    private var sharePending = false

    private lateinit var myLandscapeCoverShareController: MyLandscapeCoverShareController

    /**
     * Holds the open binding choice dialog built in updateBindingDialog, so later dialog models
     * can update or dismiss it instead of opening a second one.
     */
    private var shareDialog: androidx.appcompat.app.AlertDialog? = null

    /**
     * Looked up in the header on each bind, and used by the binding section only for geo
     * locations.
     */
    private lateinit var bindingProperty: PropertyView

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onHiddenChanged(hidden: Boolean) {
        val activity = requireActivity()
        val isPortrait = isPortrait
        if (hidden) {
            if (Build.VERSION.SDK_INT >= 21) {
                activity.window.statusBarColor = originalStatusBarColor
            }
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else if (isPortrait && Build.VERSION.SDK_INT >= 21) {
            activity.window.statusBarColor = statusBarColor
        }
    }

    override fun onStart() {
        // Before the header is bound both update methods return early because headerView is null,
        // so this only refreshes the buttons of an already bound header.
        updateButtons()

        super.onStart()
    }

    /**
     * Enabled items show their own title, or an empty title when it is null. Disabled items fall
     * back by category: "random" gets "Random landscape", any other category gets "Landscape".
     */
    private fun updateTitle() {
        val title = if (landscapeItem.enabled) {
            landscapeItem.title ?: ""
        } else if (landscapeItem.category == "random") {
            Localization.translate("Random landscape")
        } else {
            Localization.translate("Landscape")
        }
        activity?.title = title
    }

    /**
     * Runs from the header adapter callback each time the header view is bound, including after a
     * refresh. headerView must be stored first because every header getter below reads it.
     */
    private fun onHeaderViewBound(landscapeUi: View) {
        MpLog.d(LOG_TAG, "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible")
        headerView = landscapeUi

        // The new comment editor is shown only for items that have replies; items without replies
        // never load comments either.
        ViewUtil.setVisibleOrGone(getNewCommentContainer(), landscapeItem.hasReplies())

        setupToolbar()

        setupCover(landscapeUi)

        updateTitle()

        // The property switches are rebuilt here as well as on cardState changes, because a new
        // header view starts without them.
        updateLandscapePropertiesSection(landscapeCardViewModel.cardState.value)

        // The menu is rebuilt so onCreateOptionsMenu runs against the toolbar that setupToolbar
        // just made the action bar.
        activity?.invalidateOptionsMenu()

        updateButtons()

        getLogoutButton().text = Localization.translate("Logout")
        getLogoutButton().setOnClickListener { commentsViewModel.cancelSignIn() }

        getLoginButton().text = Localization.translate("Login")
        getLoginButton().setOnClickListener { signInViewModel.startSignIn() }

        // Both buttons start hidden and are shown only once the sign-in state is known, through
        // the observer or the current value below.
        ViewUtil.setVisibleOrGone(getLoginButton(), false)
        toggleLogoutButtonVisibility(false)

        // Scroll the list so that the comments start at the top
        if (shouldScrollToComments()) {
            ViewUtil.runAfterLayout(getNewCommentContainer()) {
                val layoutManager = getAdapterConcatRecycler().layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(0, -getNewCommentContainer().top)
            }
        }

        // When the view model needs a display name, a text dialog opens prefilled with the
        // suggested value. Confirming finishes sign-in with the typed name, and the negative
        // action cancels sign-in.
        commentsViewModel.onNameReady = { initialValue: String ->
            val activity = requireActivity()
            val inputDialog = TextInputDialog(activity)
            inputDialog.negativeAction = { commentsViewModel.cancelSignIn() }
            inputDialog.textCallback = { name: String -> commentsViewModel.updateNameAndFinishSignIn(name) }
            inputDialog.create(
                Localization.translate("Enter your name"),
                Localization.translate("Name"),
                initialValue,
                16
            ).show()
        }

        // When the LiveData already has an observer, as after a header rebind, only its current
        // value is applied, so the observer is not registered a second time.
        if (!commentsViewModel.signedIn.hasObservers()) {
            commentsViewModel.signedIn.observe(viewLifecycleOwner, loginStateObserver)
        } else {
            commentsViewModel.signedIn.value?.let { updateLoginStateLabels(it) }
        }

        // A tapped comment is first scrolled into place, then the reply editor opens with a
        // localized "Reply to" title and the comment position.
        commentsViewModel.onCommentClicked = { commentPosition: Int, model: CommentNode ->
            val replyTitle = Localization.format("Reply to {0}", model.author.name)
            scrollToCommentThenRun(commentPosition) {
                getReplyFragment().open(model, replyTitle, commentPosition)
            }
        }
        // Registered on every header bind; onDestroyView removes them only when a header was
        // bound, which matches where they are added.
        commentsViewModel.saving.addFunction(commentsLoadingObserver)
        commentsViewModel.comments.addFunction(commentsObserver)
        // Keeps logout disabled while the sign-in view model reports loading.
        signInViewModel.loadingListener = { loading: Boolean -> getLogoutButton().isEnabled = !loading }
        bindingProperty = landscapeUi.findViewById(R.id.landscape_binding)
        // The binding row is only set up for geo locations; otherwise bindingProperty is looked up
        // but left untouched.
        if (isGeoLocation) {
            setupBindingSection()
            setupBindingProperty()
        }

        // Adds the server info section only for remote or native landscapes, as decided inside
        // setupServerInfo.
        setupServerInfo(landscapeUi)
        // The editor is attached only when replies are allowed, matching the container visibility
        // set above.
        if (landscapeItem.hasReplies()) {
            getCommentEditFragment().setupView(getNewCommentContainer())
        }
        loadCommentsIfNeeded()
    }

    private fun commentsLoadingChanged(state: Boolean) {
        if (state) {
            showProgress()
        } else {
            hideProgress()
        }
    }

    /**
     * Free users on a premium landscape are sent to the store. Everyone else closes the card with
     * RESULT_OK and the landscape URI, without checking isUnlocked.
     */
    private fun onUnlockRequested() {
        if (LicenseManager.getLicense().isFree() && landscapeItem.isPremium) {
            onUnlockClicked()
            return
        }
        finishWithResult()
    }

    private fun onUnlockClicked() {
        MpLog.d(LOG_TAG, "onUnlockClicked")
        val activity = requireActivity()
        // Tablets go to the default store; other devices call openStore with true.
        if (DeviceInfo.isTablet) {
            StoreLauncher.openDefaultStore(activity)
        } else {
            StoreLauncher.openStore(activity, true)
        }
    }

    private fun updateButtons() {
        updateVideoSection()
        updateActionButton()
    }

    private fun updateVideoSection() {
        // The video offer applies only to a free license, a premium landscape and one that is not
        // yet unlocked. It is computed before the header check, so it is cheap to call before
        // binding.
        val showVideo = LicenseManager.getLicense().isFree() && landscapeItem.isPremium && !landscapeItem.isUnlocked
        val header = headerView ?: return
        // The buttons row and the video section both follow showVideo: the row is made invisible
        // but keeps its space, while the section is removed with GONE.
        ViewUtil.setVisibleOrInvisible(header.findViewById<ViewGroup>(R.id.buttons), showVideo)
        header.findViewById<ViewGroup>(R.id.videoSection).visibility = if (!showVideo) View.GONE else View.VISIBLE
        if (!showVideo) {
            return
        }
        val description = header.findViewById<TextView>(R.id.videoDescription)
        description.text = Localization.getVideoDescription(3)
        val button = header.findViewById<MaterialButton>(R.id.videoButton)
        button.text = Localization.getWatchVideoText()
        button.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_play_circle_outline_white_24dp)
        // Starts the rewarded video flow; a qualifying result closes the card through
        // onRewardedVideoFinish.
        button.setOnClickListener { showSharePermissionLoad() }
        limitButtonWidth(button)
    }

    /**
     * The plain button is hidden first and then one button is shown. A free license on a premium
     * item shows unlockButton with a key icon; otherwise R.id.button is shown again as "Open" with
     * no icon. Both call onUnlockRequested.
     */
    private fun updateActionButton() {
        val header = headerView
        var id = R.id.button
        if (header != null) {
            val button = header.findViewById<View?>(R.id.button)
            if (button != null) {
                ViewUtil.setVisibleOrInvisible(button, false)
            }
        }
        val useUnlock: Boolean = LicenseManager.getLicense().isFree() && landscapeItem.isPremium
        if (useUnlock) {
            id = R.id.unlockButton
        }
        val button = headerView?.findViewById<MaterialButton>(id) ?: return
        ViewUtil.setVisibleOrInvisible(button, true)
        if (useUnlock) {
            button.text = Localization.translate("Unlock landscape")
            button.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_key_24dp_v)
        } else {
            button.icon = null
            button.text = Localization.translate("Open")
        }

        button.setOnClickListener { onUnlockRequested() }
        limitButtonWidth(button)
    }

    /**
     * Only in landscape: the button gets 60% of the window width left beside the thumbnail. For
     * example a 1920 px decor view and a 300 px thumbnail give (1920 - 300) * 0.6 = 972 px.
     */
    private fun limitButtonWidth(view: View) {
        if (!isPortrait) {
            val width = requireActivity().window.decorView.width - thumbnailSize
            val layoutParams = view.layoutParams
            layoutParams.width = (width * 0.6f).toInt()
            view.layoutParams = layoutParams
        }
    }

    /**
     * Runs on every header bind, because the header owns a new Toolbar that must become the
     * support action bar again.
     */
    private fun setupToolbar() {
        val header = headerView ?: return
        val activity = requireActivity() as AppCompatActivity
        toolbar = header.findViewById(R.id.toolbar)
        activity.setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener(BackClickListener(activity))
        val isPortrait = isPortrait
        // In portrait the toolbar overlays the cover, so it and its children get transparent
        // backgrounds.
        if (isPortrait) {
            val backgroundColor = ContextCompat.getColor(activity, R.color.transparent_actionbar_color)
            toolbar.setBackgroundColor(backgroundColor)
            tintToolbarChildren()
        }
        if (isPortrait && Build.VERSION.SDK_INT >= 21) {
            if (!isOriginalStatusBarColorSaved) {
                originalStatusBarColor = activity.window.statusBarColor
                isOriginalStatusBarColorSaved = true
            }
            activity.window.statusBarColor = statusBarColor
        }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Clears the background of every toolbar child. It is repeated after the menu is built because
     * building the menu can add new children.
     */
    private fun tintToolbarChildren() {
        val activity = requireActivity()
        val childCount = toolbar.childCount
        for (i in 0 until childCount) {
            toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
        }
    }

    /**
     * Detaches the previous cover observers and loader before building a new cover, so header
     * rebinds do not stack observers or leave two loaders running.
     */
    private fun setupCover(view: View) {
        coverViewModel.isLoadingState.remove(coverLoadingObserver)
        coverViewModel.coverState.remove(coverItemObserver)
        thumbnailController?.dispose()
        if (isPortrait) {
            setupCoverFragment(view as ViewGroup)
        } else {
            initThumbnail()
        }
    }

    /**
     * Any old cover fragment is removed first. commitNow attaches the new one at once, so
     * bindViews runs on an attached fragment before its loading and cover observers are added.
     */
    private fun setupCoverFragment(group: ViewGroup) {
        FragmentUtil.removeFragment(childFragmentManager, COVER_FRAGMENT_TAG)
        val fragment = CoverFragment.create(landscapeItem)
        childFragmentManager.beginTransaction().add(fragment, COVER_FRAGMENT_TAG).commitNow()
        val view = ViewUtil.getLayoutInflater(group).inflate(R.layout.card_fragment_layout, group, false)
        group.findViewById<ViewGroup>(R.id.card_fragment).addView(view)
        // Tapping anywhere on the portrait header takes the same unlock-or-open path as the main
        // button.
        group.setOnClickListener { onUnlockRequested() }
        fragment.bindViews(view)
        coverViewModel.isLoadingState.add(coverLoadingObserver)
        coverViewModel.coverState.add(coverItemObserver)
    }

    /**
     * Landscape cover. The author label may be the thumbnail width minus two margins, for example
     * 300 - 2 * 16 = 268 px. The image view is made square and filled by a CoverLoader of the same
     * size.
     */
    private fun initThumbnail() {
        val imageView = getThumbnailView() ?: return
        thumbnailController?.dispose()
        val authorView = getAuthorView()
        if (authorView != null) {
            authorView.maxWidth = thumbnailSize - resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
        }
        val layoutParams = imageView.layoutParams
        layoutParams.width = thumbnailSize
        layoutParams.height = thumbnailSize
        imageView.layoutParams = layoutParams
        val onThumbnailLoaded = ListenerFactory.fromLambda { bitmap: Bitmap? ->
            imageView.setImageBitmap(bitmap)
        }
        val loader = CoverLoader(requireContext())
        loader.setSize(Point2(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
        loader.onLoaded.add(onThumbnailLoaded)
        loader.load(landscapeItem)
        thumbnailController = loader
        // Tapping the thumbnail takes the same unlock-or-open path as the main button.
        getThumbnailContainer().setOnClickListener { onUnlockRequested() }
    }

    private fun getThumbnailView(): ImageView? {
        return getThumbnailContainer().findViewById(R.id.thumbnail)
    }

    /**
     * Throws if the header is not bound or has no thumbnail container.
     */
    private fun getThumbnailContainer(): View {
        return checkNotNull(headerView?.findViewById<View>(R.id.thumbnail_container))
    }

    /**
     * Returns null before the header is bound. On API levels above 19 each call also sets the bold
     * typeface.
     */
    private fun getAuthorView(): TextView? {
        val textView = headerView?.findViewById<TextView>(R.id.author) ?: return null
        if (Build.VERSION.SDK_INT > 19) {
            textView.typeface = Typeface.DEFAULT_BOLD
        }
        return textView
    }

    private fun getBottomRightIcon(): View? {
        return headerView?.findViewById(R.id.bottom_right_icon)
    }

    private fun scrollToCommentThenRun(position: Int, action: () -> Unit) {
        // Comment positions index the comments adapter, which is slot 1 of the ConcatAdapter.
        val adapter = getAdapterConcat().adapters[1] as ItemAdapter
        val item = adapter.getItem(position) as CommentItem
        // A null holder means the row is not laid out yet. The list first jumps to position + 1
        // and, after a second layout pass, when the holder exists, aligns the row to the bottom
        // before running the action.
        if (item.holder == null) {
            ViewUtil.runAfterLayout(getAdapterConcatRecycler()) {
                val layoutManager = getAdapterConcatRecycler().layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(position + 1, 0)
                ViewUtil.runAfterLayout(getAdapterConcatRecycler()) {
                    scrollItemToTheBottom(position)
                    action()
                }
            }
            return
        }
        scrollItemToTheBottom(position)
        action()
    }

    private fun getNewCommentContainer(): View {
        return checkNotNull(headerView?.findViewById<View>(R.id.new_comment_edit_container))
    }

    /**
     * Logged in shows only logout, logged out shows only login; invisible rather than gone keeps
     * the header layout stable.
     */
    private fun updateLoginStateLabels(isLoggedIn: Boolean) {
        toggleLogoutButtonVisibility(isLoggedIn)
        toggleLoginButtonVisibility(!isLoggedIn)
    }

    private fun toggleLoginButtonVisibility(state: Boolean) {
        val button = getLoginButton()
        ViewUtil.setVisibleOrInvisible(button, state)
    }

    private fun toggleLogoutButtonVisibility(state: Boolean) {
        val button = getLogoutButton()
        ViewUtil.setVisibleOrInvisible(button, state)
    }

    private fun getLoginButton(): Button = checkNotNull(headerView?.findViewById<Button>(R.id.login))
    private fun getLogoutButton(): Button {
        return checkNotNull(headerView?.findViewById<Button>(R.id.logout))
    }

    /**
     * Places the comment so its bottom sits a double margin above the list bottom. For example a
     * 1600 px list, a 400 px row and a 32 px margin give offset 1168. Nothing scrolls when the
     * holder is missing or the row does not fit (offset <= 0).
     */
    private fun scrollItemToTheBottom(scrollToPosition: Int) {
        val adapter = getAdapterConcat().adapters[1] as ItemAdapter
        val bodyItem = adapter.getItem(scrollToPosition) as CommentItem
        MpLog.d(LOG_TAG, "scrollItemToTheBottom: scroll to item " + bodyItem.item)

        val recyclerView: RecyclerView = getAdapterConcatRecycler()
        var offset = 0
        val holder = bodyItem.holder
        if (holder != null) {
            val innerMargin = resources.getDimensionPixelSize(R.dimen.double_content_margin)
            offset += recyclerView.height - holder.itemView.height - innerMargin
        }
        if (offset > 0) {
            val layoutManager = getAdapterConcatRecycler().layoutManager as LinearLayoutManager
            layoutManager.scrollToPositionWithOffset(scrollToPosition + 1, offset)
        }
    }

    /**
     * The progress view is made non-cancelable, so it stays up until hideProgress or a load
     * callback hides it.
     */
    private fun showProgress() {
        val message = Localization.translate("Please wait...")
        getProgressView().setText(message)
        getProgressView().setCancelable(false)
        ViewUtil.setVisibleOrInvisible(getProgressView(), true)
    }

    private fun hideProgress() {
        ViewUtil.setVisibleOrInvisible(getProgressView(), false)
    }

    /**
     * The views below are looked up under rootView, which doCreateView sets; calling them before
     * that throws because the lateinit is unset.
     */
    private fun getProgressView(): ProgressView {
        return rootView.findViewById(R.id.main_progress)
    }

    private fun getAdapterConcatRecycler(): RecyclerView {
        return rootView.findViewById(R.id.recycler_view)
    }

    private fun getAdapterConcat(): ConcatAdapter {
        return checkNotNull(getAdapterConcatRecycler().adapter) as ConcatAdapter
    }

    /**
     * Adapter slots follow the add order in doCreateView: 0 header, 1 comments, 2 footer, 3
     * placeholder. These casts depend on that order.
     */
    private fun getHeaderAdapter(): HeaderViewAdapter {
        return getAdapterConcat().adapters[0] as HeaderViewAdapter
    }

    private fun getFooterAdapter(): FooterViewAdapter {
        return getAdapterConcat().adapters[2] as FooterViewAdapter
    }

    private fun getPlaceholderAdapter(): PlaceholderViewAdapter {
        return getAdapterConcat().adapters[3] as PlaceholderViewAdapter
    }

    /**
     * The key is missing when not requested, and getBoolean then gives false.
     */
    private fun shouldScrollToComments(): Boolean {
        return checkNotNull(arguments?.getBoolean("scrollToComments"))
    }

    /**
     * Releasing a touch on the list while the reply editor is open closes it and consumes the
     * event; every other touch passes through.
     */
    private fun onRecyclerTouch(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && getReplyFragment().isOpen()) {
            getReplyFragment().close()
            return true
        }
        return false
    }

    private fun loadCommentsIfNeeded() {
        if (landscapeItem.hasReplies()) {
            setupComments()
        }
    }

    /**
     * The new comment editor shows or hides as the reply fragment's visibility changes, and the
     * comments fragment is bound to the comments adapter.
     */
    private fun setupComments() {
        getReplyFragment().setOnVisibilityChange { visible: Boolean ->
            ViewUtil.setVisibleOrGone(getNewCommentContainer(), visible)
        }
        getCommentsFragment().setupViewModel(getCommentsAdapter())
    }

    private fun getCommentsAdapter(): ItemAdapter {
        val adapterConcat = getAdapterConcat()

        return adapterConcat.adapters[1] as ItemAdapter
    }

    private fun setupServerInfo(landscapeUi: View) {
        val landscapeId = landscapeItem.landscapeId
        // Only remote or native landscape ids get a server info section.
        if (!LandscapeInfo.isRemote(landscapeId) && !LandscapeInfo.isNative(landscapeId)) return
        val inflater = ViewUtil.getLayoutInflater(landscapeUi)
        // Inflated against the fragment's root view only for its layout params (attach is false);
        // it is then added to the header's own container.
        val serverInfoSection = inflater.inflate(R.layout.landscape_card_server_info_fragment, view as ViewGroup, false) as ViewGroup
        val container = landscapeUi.findViewById<ViewGroup>(R.id.server_info_fragment)
        container.addView(serverInfoSection)
        getServerInfoFragment().onViewCreated(serverInfoSection)
    }

    /**
     * Child fragments are found by tag. onCreate adds them only on first creation, because on
     * recreation the child fragment manager restores them under the same tags.
     */
    private fun getServerInfoFragment(): ServerInfoFragment {
        return childFragmentManager.findFragmentByTag(SERVER_INFO_FRAGMENT_TAG) as ServerInfoFragment
    }

    private fun getCommentsFragment(): CommentsFragment2 {
        return childFragmentManager.findFragmentByTag(COMMENTS_FRAGMENT_TAG) as CommentsFragment2
    }

    private fun getCommentEditFragment(): CommentsFragment {
        return childFragmentManager.findFragmentByTag(COMMENT_EDIT_FRAGMENT_TAG) as CommentsFragment
    }

    /**
     * Added in doCreateView with an asynchronous commit, so it is found by tag only once that
     * transaction has run.
     */
    private fun getReplyFragment(): ReplyFragment {
        return childFragmentManager.findFragmentByTag(REPLY_FRAGMENT_TAG) as ReplyFragment
    }

    /** The list of the card: header, comments, footer and placeholder rows. */
    internal fun containerView(): RecyclerView = getAdapterConcatRecycler()

    /** The editor of new comments. */
    internal fun commentsController(): CommentsFragment = getCommentEditFragment()

    /** Rebinds the comment row at [index] of the comments list. */
    internal fun bindItem(index: Int) {
        getCommentsAdapter().notifyItemChanged(index)
    }

    /** Draws the cover again: the cover fragment in portrait, the thumbnail otherwise. */
    internal fun reloadCover() {
        if (isPortrait) {
            getCoverFragment().reload()
        } else {
            initThumbnail()
        }
    }

    /**
     * Lets another component hand over a running manifest task, which loadManifest then reuses
     * instead of starting its own.
     */
    internal fun setManifestLoadTask(task: LandscapeManifestLoadTask?) {
        manifestLoadTask = task
    }

    private fun getCoverFragment(): CoverFragment {
        return childFragmentManager.findFragmentByTag(COVER_FRAGMENT_TAG) as CoverFragment
    }

    /**
     * Throws when LandscapeInfoCollection had no info for the item's id.
     */
    private fun getLandscapeInfo(): LandscapeInfo {
        return checkNotNull(landscapeItem.landscapeInfo)
    }

    /**
     * Gives the binding row its padding and title; a click goes to bindingController, which
     * answers through bindingListener.
     */
    private fun setupBindingSection() {
        val padding = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        bindingProperty.setTopBottomPadding(padding)
        bindingProperty.setTitle(Localization.translate("Where to show the landscape?"))
        bindingProperty.setOnClickListener { bindingController.onClick() }
    }

    /**
     * The controller is configured before start, so anything start emits already reflects this
     * location and binding type.
     */
    private fun setupBindingProperty() {
        bindingController.isGeoLocation = isGeoLocation
        bindingController.locationName = locationName
        bindingController.setBindingType(bindingType)
        bindingController.start()
    }

    private fun updateBinding(option: TextOption) {
        ViewUtil.setVisibleOrInvisible(bindingProperty, option.isVisible)
        bindingProperty.setSummary(option.summary)
    }

    /**
     * Handles four cases: an open dialog with a hidden model is dismissed; an open dialog with a
     * visible model only moves its selection; no dialog and a hidden model does nothing; no dialog
     * and a visible model builds a new one.
     */
    private fun updateBindingDialog(model: DialogModel) {
        val currentDialog = shareDialog
        if (currentDialog != null && !model.isVisible) {
            currentDialog.dismiss()
            shareDialog = null
            return
        }
        if (currentDialog != null && model.isVisible) {
            val adapter = currentDialog.listView.adapter as CheckedItemAdapter
            adapter.selectIndex(model.selectedIndex)
            return
        }
        if (!model.isVisible) {
            return
        }
        val builder = SingleChoiceDialog()
        builder.title = Localization.translate("Where to show the landscape?")
        builder.showOkButton = true
        builder.selectedIndex = model.selectedIndex
        builder.options = checkNotNull(model.items)
        // OK applies the selection, cancel forgets the dialog and rolls the controller back, and
        // each choice is passed to the controller right away.
        builder.okSignal.addOnce(ListenerFactory.fromLambda { _: Any? ->
            bindingController.apply()
        })
        builder.cancelSignal.addOnce(ListenerFactory.fromLambda { _: Any? ->
            shareDialog = null
            bindingController.cancel()
        })
        builder.choiceSignal.add(ListenerFactory.fromLambda { index: Int? ->
            bindingController.select(checkNotNull(index))
        })
        val activity = requireActivity()
        val newDialog = builder.buildDialog(activity)
        newDialog.show()
        shareDialog = newDialog
    }

    /**
     * The header group is skipped when unbound and hidden when the view model has no properties.
     * Old switches are removed back to front so removing one does not shift the indices still to
     * be visited.
     */
    private fun updateLandscapePropertiesSection(item: LandscapeViewItem?) {
        val group = headerView?.findViewById<ViewGroup>(R.id.landscape_properties) ?: return
        val properties = landscapeCardViewModel.getPropertyItems()
        if (properties.isEmpty()) {
            ViewUtil.setVisibleOrInvisible(group, false)
            return
        }
        ViewUtil.setVisibleOrInvisible(group, true)
        for (i in group.childCount - 1 downTo 0) {
            if (group.getChildAt(i) is YoSwitch) {
                group.removeViewAt(i)
            }
        }
        // The index passed to onPropertyChanged is the position in the full property list, so
        // entries that are not MessageOptionItem still count.
        for ((index, property) in properties.withIndex()) {
            if (property is MessageOptionItem) {
                val yoSwitch = YoSwitch(requireContext())
                yoSwitch.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                yoSwitch.setSummary(null)
                yoSwitch.setText(property.text?.toString())
                yoSwitch.setChecked(property.checked)
                yoSwitch.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _, checked ->
                    landscapeCardViewModel.onPropertyChanged(index, checked)
                })
                group.addView(yoSwitch)
            }
        }
    }

    /**
     * Each menu handler logs and forwards the current item to the edit controller; results come
     * back through its activity request and rename events.
     */
    private fun onPropsClick() {
        MpLog.d(LOG_TAG, "onPropsClick")
        actions.onCropClick(landscapeItem)
    }

    private fun onPropertiesClick() {
        MpLog.d(LOG_TAG, "onPropsClick")
        actions.onPropertiesClick(landscapeItem)
    }

    private fun onBlurClick() {
        MpLog.d(LOG_TAG, "onBlurClick")
        actions.onOutlineClick(landscapeItem)
    }

    private fun onEditClick() {
        MpLog.d(LOG_TAG, "onEditClick")
        actions.onSkyEditorClick(landscapeItem)
    }

    private fun onHorizonClick() {
        MpLog.d(LOG_TAG, "onHorizonClick")
        actions.onHorizonLevelClick(landscapeItem)
    }

    /**
     * Confirmation step: "Yes" runs onAuthorClick, which performs the deletion, and "No" does
     * nothing.
     */
    private fun onDeleteClick() {
        MpLog.d(LOG_TAG, "onDeleteClick")
        val dialog = AlertDialog.Builder(activity)
        dialog.setMessage(Localization.format("Delete landscape \"{0}\"?", landscapeItem.title))
        dialog.setPositiveButton(Localization.translate("Yes")) { _, _ ->
            onAuthorClick()
        }
        dialog.setNegativeButton(Localization.translate("No")) { _, _ -> }

        dialog.create().show()
    }

    /**
     * Progress shows until the repository callback arrives. Only the "author" and "recent"
     * categories can be deleted, and any other category throws IllegalStateException.
     */
    private fun onAuthorClick() {
        showProgress()
        val item = landscapeItem
        if (item.category == "author") {
            AuthorLandscapeRepository.deleteLandscapeAsync(item) { this.finishWithUnlock(it) }
        } else if (item.category == "recent") {
            ImportedLandscapeRepository.deleteLandscapeAsync(item) { this.finishWithUnlock(it) }
        } else {
            throw IllegalStateException("Not implemented")
        }
    }

    /**
     * On success the deletion is announced and the card closes with RESULT_CODE_DELETED (12). On
     * failure an error toast appears and the card stays open.
     */
    private fun finishWithUnlock(success: Boolean) {
        hideProgress()
        if (success) {
            LandscapeEvents.onLandscapeDeleted(landscapeItem)
            finishWithCode(RESULT_CODE_DELETED)
        } else {
            Toast.makeText(activity, Localization.translate("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The result is RESULT_OK with the landscape id parsed as the data URI. The edited and
     * unlocked flags are added only when true.
     */
    private fun finishWithResult(unlocked: Boolean = false) {
        val extras = Bundle()
        if (edited) {
            extras.putBoolean("edited", true)
        }
        val uri = Uri.parse(landscapeItem.landscapeId)
        if (unlocked) {
            extras.putBoolean(EXTRA_LANDSCAPE_UNLOCKED, true)
        }
        finishWithCode(Activity.RESULT_OK, extras, uri)
    }

    /**
     * The intent carries all fragment arguments first and the given extras second, so an extra
     * with the same key replaces the argument. Geo locations with a changed binding also carry the
     * selected binding item.
     */
    internal fun finishWithCode(code: Int, extras: Bundle = Bundle(), uri: Uri? = null) {
        MpLog.d(LOG_TAG, "finishWithCode: code=$code")
        if (isGeoLocation && bindingController.changed) {
            extras.putInt("bindingPropItem", bindingController.getSelectedItem())
        }
        val activity = requireActivity()
        val intent = Intent()
        intent.putExtras(requireArguments())
        intent.putExtras(extras)
        if (uri != null) {
            intent.data = uri
        }
        activity.setResult(code, intent)
        activity.finish()
    }

    /**
     * A repeated request while a share is already pending is ignored. Content URLs and local
     * landscapes share directly. Otherwise the share waits for the
     * cover to finish loading, for the cover to be reloaded, or for the manifest to load, and the
     * progress view stays visible until then.
     */
    private fun onShareClick() {
        MpLog.d(LOG_TAG, "onShareClick")
        if (sharePending) {
            MpLog.d(LOG_TAG, "onShareClick: share already pending")
            return
        }
        val activity = requireActivity()
        val id = landscapeItem.landscapeId
        // Content URLs and local landscapes build the share intent directly from their
        // LandscapeInfo, without the cover or manifest.
        val hasContent = LandscapeInfo.isContentUrl(id) || LandscapeInfo.isLocal(id)
        if (hasContent) {
            val intent = ShareController.createShareIntent(requireActivity(), getLandscapeInfo())
            startActivityForResult(intent, REQUEST_SHARE)
            return
        }
        MpLog.d(
            LOG_TAG,
            "onShareClick: isLoading=" + coverViewModel.isLoadingState.value + " isLoaded=" + coverViewModel.coverState.value
        )
        // While the cover is still loading, onCardLoadingFinished resumes the share. With no
        // bitmap the info is reloaded, with no manifest loadManifest resumes it, and with both
        // present startShare runs at once.
        if (coverViewModel.isLoadingState.value) {
            sharePending = true
        } else {
            val coverItem = coverViewModel.coverState.value
            if (coverItem?.bitmap == null) {
                sharePending = true
                coverViewModel.loadLandscapeInfo()
            } else if (!checkNotNull(landscapeItem.landscapeInfo).hasManifest) {
                sharePending = true
                loadManifest()
            }
        }
        if (sharePending) {
            ViewUtil.setVisibleOrInvisible(getProgressView(), true)
            return
        }
        startShare()
    }

    /**
     * While a share waits, the progress view follows the cover loading state.
     */
    private fun onCardLoading(loading: Boolean) {
        MpLog.d(LOG_TAG, "onCardLoading: loading=$loading isSharePending=$sharePending")
        if (sharePending) {
            ViewUtil.setVisibleOrInvisible(getProgressView(), loading)
            return
        }
        sharePending = false
    }

    /**
     * A loaded cover without a manifest moves on to loadManifest and returns before clearing
     * sharePending, because the manifest finish handler requires it to still be true. A failed
     * load shows an error.
     */
    private fun onCardLoadingFinished(loaded: Boolean) {
        MpLog.d(LOG_TAG, "onCardLoadingFinished: loaded=$loaded isSharePending=$sharePending")
        if (sharePending) {
            if (loaded) {
                val landscapeInfo = checkNotNull(landscapeItem.landscapeInfo)
                if (!landscapeInfo.hasManifest) {
                    loadManifest()
                    return
                }
                startShare()
            } else {
                showError()
            }
        }
        sharePending = false
    }

    private fun showSharePermissionLoad() {
        val activity = requireActivity()
        // With the debug flag the video is skipped and a fixed result goes straight to
        // onRewardedVideoFinish.
        if (DebugFlags.skipRewardedVideo) {
            onRewardedVideoFinish(RewardedVideoWithFallbackController.Result(1))
            return
        }
        val controller = RewardedVideoWithFallbackController(activity)
        // The finish listener handles the result, then disposes the controller and clears the
        // field, so one flow runs per click.
        controller.onFinishSignal.add(object : EventListener<RewardedVideoWithFallbackController.FinishEvent> {
            override fun onEvent(e: RewardedVideoWithFallbackController.FinishEvent?) {
                val event = e as RewardedVideoWithFallbackController.FinishEvent
                onRewardedVideoFinish(event.result)
                controller.dispose()
                rewardedVideoController = null
            }
        })

        controller.start()
        rewardedVideoController = controller
    }

    private fun onRewardedVideoFinish(result: RewardedVideoWithFallbackController.Result) {
        Logger.i("onRewardedVideoFinish(), result=" + result.code)
        // Results with codes 6, 2 and 5 are ignored and the card stays open. Any other code is
        // reported and closes the card with the result's unlocked flag.
        if (result.code != 6 && result.code != 2 && result.code != 5) {
            RewardedVideoStats.report(getLandscapeInfo(), result)
            finishWithResult(result.isUnlocked)
        }
    }

    /**
     * The callbacks are rewired before each share so they point at this fragment's current
     * progress view and activity.
     */
    private fun startShare() {
        MpLog.d(LOG_TAG, "startShare")
        sharePending = false
        myLandscapeCoverShareController.onError = { this.showError(it) }
        myLandscapeCoverShareController.onProgress = { ViewUtil.setVisibleOrInvisible(getProgressView(), it) }
        myLandscapeCoverShareController.onStartActivity = { this.startActivityForResult(it, REQUEST_SHARE) }
        myLandscapeCoverShareController.share(landscapeItem)
    }

    /**
     * Reuses a task handed over or already running, otherwise creates one. The finish handler
     * asserts that a share is still pending, then starts it or shows an error.
     */
    private fun loadManifest() {
        val task = manifestLoadTask ?: createManifestLoadTask()
        task.onFinishSignal.listen(ListenerFactory.fromLambda { _: Event? ->
            check(sharePending)
            sharePending = false
            if (task.isSuccess) {
                startShare()
            } else {
                showError()
            }
        })
    }

    /**
     * The self-clearing listener compares instances, so a finished task does not clear a newer
     * task that was set in the meantime. The task is started before it is returned.
     */
    private fun createManifestLoadTask(): LandscapeManifestLoadTask {
        if (manifestLoadTask != null) {
            throw IllegalStateException("Manifest load task already created")
        }
        val landscapeId = landscapeItem.landscapeId
        val task = LandscapeManifestLoadTask(landscapeId)
        task.onFinishSignal.listen(ListenerFactory.fromLambda { _: Event? ->
            if (manifestLoadTask === task) {
                manifestLoadTask = null
            }
        })
        manifestLoadTask = task
        task.start()
        return task
    }

    /**
     * With no message a generic localized "Error" is shown.
     */
    private fun showError(error: String? = null) {
        val message = error ?: Localization.translate("Error")
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The request's URI and extras are forwarded. The result returns to onActivityResult under the
     * request's own code.
     */
    private fun openValdeRo(request: SkyEraserRequest) {
        val intent = Intent(activity, ValdeRoActivity::class.java)
        intent.action = "ACTION_OPEN_LANDSCAPE.yo.valdero.activity"
        intent.data = request.uri
        val extras = request.extras
        if (extras != null) {
            intent.putExtras(extras)
        }
        startActivityForResult(intent, request.requestCode)
    }

    /**
     * TV and tablets always count as portrait. Phones use the application configuration at the
     * time of reading.
     */
    private val isPortrait: Boolean
        get() = DeviceInfo.isTv || DeviceInfo.isTablet ||
            AppContext.get().context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * An edit finishes with RESULT_CODE_EDITED (13) and consumes the press. A selected item with a
     * changed binding finishes with RESULT_OK and still falls through to the base handling.
     */
    override fun onBackPressed(): Boolean {
        if (edited) {
            finishWithCode(RESULT_CODE_EDITED)
            return true
        }
        if (landscapeItem.isSelected && bindingController.changed) {
            finishWithCode(Activity.RESULT_OK)
        }
        return super.onBackPressed()
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        MpLog.d(LOG_TAG, "doCreateView: isPortrait=$isPortrait")
        // Any orientation other than portrait or landscape, such as ORIENTATION_UNDEFINED, is
        // reported in debug builds only.
        val orientation = resources.configuration.orientation
        val isUnexpected = orientation != Configuration.ORIENTATION_PORTRAIT &&
            orientation != Configuration.ORIENTATION_LANDSCAPE
        if (DebugFlags.isDebug && isUnexpected) {
            ErrorReporter.report(IllegalStateException("Unexpected orientation value $orientation"))
        }
        rootView = inflater.inflate(R.layout.landscape_card_fragment, container, false) as ViewGroup
        val activity = requireActivity() as AppCompatActivity
        // The reply fragment is added here, not in onCreate, because it needs the send container
        // from this layout.
        val replyFragment = ReplyFragment()
        val sendContainer = rootView.findViewById<ViewGroup>(R.id.send_fragment)
        childFragmentManager.beginTransaction().add(replyFragment, REPLY_FRAGMENT_TAG).commit()
        replyFragment.setContainer(sendContainer)
        myLandscapeCoverShareController = MyLandscapeCoverShareController(activity)
        getAdapterConcatRecycler().layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        getAdapterConcatRecycler().addItemDecoration(BottomPaddingDecoration(activity))
        getAdapterConcatRecycler().setOnTouchListener { _, event -> onRecyclerTouch(event) }
        // With shared stable ids, every adapter must give ids that are unique across the whole
        // list. With isolated view types, the adapters' view type numbers cannot clash.
        val config = ConcatAdapter.Config.Builder()
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .setIsolateViewTypes(true)
            .build()
        val concatAdapter = ConcatAdapter(config)
        // The add order fixes the slot indices that the adapter getters cast by.
        concatAdapter.addAdapter(createHeaderViewAdapter())
        concatAdapter.addAdapter(ItemAdapter())
        val footerCallback = object : FooterViewHolder.Callback {
            override fun onRetryClick() {
                commentsViewModel.refreshComments()
            }
        }
        val footerAdapter = FooterViewAdapter()
        footerAdapter.setHasStableIds(true)
        footerAdapter.setCallback(footerCallback)
        concatAdapter.addAdapter(footerAdapter)
        val placeholderAdapter = PlaceholderViewAdapter()
        placeholderAdapter.setHasStableIds(true)
        concatAdapter.addAdapter(placeholderAdapter)
        getAdapterConcatRecycler().adapter = concatAdapter
        // Fills about one screen with placeholders so the list can scroll the comments to the top
        // before they load. For example 2000 / 300 = 6, plus 1 gives 7 rows. commentsObserver
        // clears them.
        if (shouldScrollToComments()) {
            val placeholderHeight = resources.getDimensionPixelSize(R.dimen.comments_placeholder_height)
            placeholderAdapter.setCount(resources.displayMetrics.heightPixels / placeholderHeight + 1)
        }
        return rootView
    }

    /**
     * Clears every listener on the cover view model's states, including any added elsewhere, as
     * the fragment is finally destroyed.
     */
    override fun doDestroy() {
        actions.disposeEvents()
        coverViewModel.isLoadingState.removeAll()
        coverViewModel.coverState.removeAll()
        bindingController.dispose()
        super.doDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only successful results are handled. Request codes 3 and 4 both pass the editor result
        // to the edit controller before the base handling.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        val result = ValdeRoActivity.getResult(data)
        if (result != null) {
            if (requestCode == 3) {
                actions.onEraserResult(result)
            } else if (requestCode == 4) {
                actions.onEraserResult(result)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Tablets get no menu from here. optionsState must already hold a value, otherwise
     * checkNotNull throws.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (DeviceInfo.isTablet) return
        menu.clear()
        val menuModel = checkNotNull(landscapeCardViewModel.optionsState.value)

        val activity = requireActivity()
        // Surprise appears only when its flag is set. Share goes into the main bar when enabled
        // and into the overflow otherwise. Delete, blur and edit always get main items, and
        // horizon, props and properties go into the overflow.
        if (menuModel.menuFlags.hasFlag(MENU_SURPRISE)) {
            ActionModeMenuBuilder.createMenuItem(activity, menu, menuModel, MENU_SURPRISE)
        }
        if (menuModel.isActionEnabled(MENU_SHARE)) {
            ActionModeMenuBuilder.createMenuItem(activity, menu, menuModel, MENU_SHARE)
        }
        ActionModeMenuBuilder.createMenuItem(activity, menu, menuModel, MENU_DELETE)
        ActionModeMenuBuilder.createMenuItem(activity, menu, menuModel, MENU_BLUR)
        ActionModeMenuBuilder.createMenuItem(activity, menu, menuModel, MENU_EDIT)
        if (!menuModel.isActionEnabled(MENU_SHARE)) {
            ActionModeMenuBuilder.createSecondaryMenuItem(activity, menu, menuModel, MENU_SHARE)
        }
        ActionModeMenuBuilder.createSecondaryMenuItem(activity, menu, menuModel, MENU_HORIZON)
        ActionModeMenuBuilder.createSecondaryMenuItem(activity, menu, menuModel, MENU_PROPS)
        ActionModeMenuBuilder.createSecondaryMenuItem(activity, menu, menuModel, MENU_PROPERTIES)
        ActionModeMenuBuilder.showOptionalIcons(menu)

        tintToolbarChildren()
    }

    /**
     * Every known menu id is handled and consumed; any other id goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_PROPERTIES -> onPropertiesClick()
            MENU_SURPRISE -> showSurpriseMenu()
            MENU_SHARE -> onShareClick()
            MENU_DELETE -> onDeleteClick()
            MENU_PROPS -> onPropsClick()
            MENU_HORIZON -> onHorizonClick()
            MENU_BLUR -> onBlurClick()
            MENU_EDIT -> onEditClick()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only a real orientation change outside the dialog activity drops headerView. The header
        // adapter is then refreshed for the new configuration.
        val changed = orientation != newConfig.orientation
        MpLog.d(LOG_TAG, "onConfigurationChanged: isPortrait=$isPortrait, orientationChanged=$changed")
        val isDialogActivity = requireActivity() is LandscapeCardDialogActivity
        if (changed && !isDialogActivity) {
            headerView = null
        }
        orientation = newConfig.orientation
        getHeaderAdapter().refresh()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters: the item and its info must be set before the view model and child
        // fragments receive them, and the binding listeners must be registered before
        // setupBindingProperty starts the controller.
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
        landscapeCardViewModel = ViewModelProviders.of(this).get(LandscapeCardViewModel::class.java)
        val item = checkNotNull(arguments?.getParcelable<LandscapeViewItem>("item"))
        // The info lookup may return null; getLandscapeInfo and the share path assume it is
        // present.
        item.landscapeInfo = LandscapeInfoCollection.get(item.landscapeId)
        landscapeItem = item
        landscapeCardViewModel.locationId = locationId
        landscapeCardViewModel.cardState.value = landscapeItem
        bindingController.onPropertyChange.add(commentEventListener)
        bindingController.onDialogChange.add(bindingListener)
        // Child fragments are created only on first creation, because on recreation they are
        // restored. The footer status callback is set only here, so it is attached only on that
        // first creation.
        if (savedInstanceState == null) {
            val fragment = ServerInfoFragment.createInstance(landscapeItem)
            childFragmentManager.beginTransaction().add(fragment, SERVER_INFO_FRAGMENT_TAG).commit()
            val commentsFragment = CommentsFragment2.newInstance(landscapeItem.commentsKey, commentId)
            childFragmentManager.beginTransaction().add(commentsFragment, COMMENTS_FRAGMENT_TAG).commit()
            commentsFragment.itemSelectedListenerProperty = { status: LoadState ->
                getFooterAdapter().setStatus(status)
            }
            val commentEditFragment = CommentsFragment()
            childFragmentManager.beginTransaction().add(commentEditFragment, COMMENT_EDIT_FRAGMENT_TAG).commit()
        }

        val activity = requireActivity()
        commentsViewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        coverViewModel = ViewModelProviders.of(this).get(CoverViewModel::class.java)
        // The author label is shown only for a non-empty author. Tapping it asks the cover view
        // model to retry.
        coverViewModel.photoAuthorEvent.addFunction { author: String? ->
            val authorView = getAuthorView()
            if (authorView != null) {
                ViewUtil.setVisibleOrInvisible(authorView, !author.isNullOrEmpty())
            }
            getAuthorView()?.text = author
            getAuthorView()?.setOnClickListener { coverViewModel.retry() }
        }
        // The bottom-right night icon follows the view model's flag; a null value throws.
        coverViewModel.hasNightViewEvent.addFunction { visible: Boolean? ->
            checkNotNull(visible)
            getBottomRightIcon()?.visibility = if (visible) View.VISIBLE else View.GONE
        }
        // Scoped to the activity, not the fragment, so the sign-in state is shared with everything
        // else in the activity.
        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)

        MpLog.d(LOG_TAG, "onCreate: $landscapeItem")
        setHasOptionsMenu(true)
        actions.activityRequestEvent.add(ListenerFactory.fromLambda { request: IntentParams? ->
            openValdeRo(SkyEraserRequest.of(checkNotNull(request)))
        })
        // Any rename marks the card as edited. A different id closes the card. The same id
        // rebuilds the item in the "author" category, republishes it and redraws the cover when a
        // header is bound.
        actions.renamedLandscapeEvent.add(ListenerFactory.fromLambda { id: String? ->
            edited = true
            if (landscapeItem.landscapeId != id) {
                finishWithCode(RESULT_CODE_EDITED)
            } else {
                val landscapeInfo = checkNotNull(LandscapeInfoCollection.get(checkNotNull(id)))
                landscapeItem = LandscapeViewItemFactory.create("author", landscapeInfo)
                landscapeCardViewModel.cardState.value = landscapeItem
                if (headerView == null) return@fromLambda
                if (isPortrait) {
                    getCoverFragment().reload()
                } else {
                    initThumbnail()
                }
            }
        })
    }

    /**
     * Bridges the header holder's inflation callback to onHeaderViewBound; stable ids are on, as
     * the shared stable id mode expects.
     */
    private fun createHeaderViewAdapter(): HeaderViewAdapter {
        val callback = object : HeaderViewHolder.HeaderCallback {
            override fun onViewInflated(view: View) {
                onHeaderViewBound(view)
            }
        }
        val headerAdapter = HeaderViewAdapter(callback)
        headerAdapter.setHasStableIds(true)
        return headerAdapter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The property section starts following cardState here; onDestroyView removes the same
        // function.
        landscapeCardViewModel.cardState.addFunction(::updateLandscapePropertiesSection)
        // Tells the view model the card is selected, once per created view.
        landscapeCardViewModel.onSelect()
    }

    /**
     * Undoes the view-scoped work: the dialog, binding controller, share controller, manifest
     * task, thumbnail loader, sign-in request, comment observers, video flow and card state
     * subscription, then clears headerView.
     */
    override fun onDestroyView() {
        dialog?.let {
            it.dismiss()
            dialog = null
        }
        bindingController.dispose()
        myLandscapeCoverShareController.dispose()
        // The finish listeners are removed before cancelling, so a cancel does not resume a share
        // or show an error.
        manifestLoadTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            manifestLoadTask = null
        }
        thumbnailController?.let {
            it.dispose()
            thumbnailController = null
        }
        if (DebugFlags.isSignInEnabled) {
            signInViewModel.cancelAccessTokenRequest()
        }
        // The comment observers are added only in onHeaderViewBound, so they are removed only when
        // a header was bound.
        if (headerView != null) {
            commentsViewModel.saving.removeFunction(commentsLoadingObserver)
            commentsViewModel.comments.removeFunction(commentsObserver)
        }
        rewardedVideoController?.dispose()
        rewardedVideoController = null
        landscapeCardViewModel.cardState.removeFunction(::updateLandscapePropertiesSection)
        headerView = null
        super.onDestroyView()
    }

    override fun onResume() {
        // The rewarded video controller follows the fragment's resume and pause while a flow runs.
        super.onResume()
        rewardedVideoController?.onResume()
    }

    override fun onPause() {
        super.onPause()
        rewardedVideoController?.onPause()
    }

    private fun showSurpriseMenu() {
        val items = ArrayList<ListItem>()
        // Returns silently when the current item has no manifest or no surprise menu. Each child
        // becomes a list item whose id is its index, with its translated label and emoji.
        val ui = landscapeCardViewModel.cardState.value?.landscapeInfo?.manifest?.surpriseMenuUi ?: return
        val children = ui.children
        for ((k, child) in children.withIndex()) {
            val listItem = ListItem(k, -1, Localization.translate(child.label))
            listItem.emoji = child.emoji
            items.add(listItem)
        }

        val activity = requireActivity()
        val overflowMenuAdapter = OverflowMenuAdapter(activity, items)
        // The dialog may be null, in which case nothing is shown. The selection is handled by
        // SurpriseSelectListener with the same children list.
        val dialog = SurpriseDialogFactory.createSurpriseDialog(activity, overflowMenuAdapter, SurpriseSelectListener(children, this))
        dialog?.show()
    }

    companion object {
        private const val LOG_TAG = "LandscapeOrganizer::LandscapeCardFragment"

        /**
         * The request code for both share paths, the direct intent and the cover share controller.
         */
        private const val REQUEST_SHARE = 11

        /**
         * Result codes returned to the caller after a deletion and after an edit or rename.
         */
        private const val RESULT_CODE_DELETED = 12

        private const val RESULT_CODE_EDITED = 13

        /**
         * Argument keys read by the lazy properties and getters above.
         */
        private const val BINDING_TYPE_KEY = "bindingType"

        private const val IS_GEO_LOCATION_KEY = "isGeoLocation"

        private const val LOCATION_ID_KEY = "locationId"

        private const val COMMENT_ID_KEY = "commentHex"

        private const val EXTRA_LANDSCAPE_UNLOCKED = "extra_landscape_unlocked"

        /**
         * Tags by which the child fragments are found again, including after recreation.
         */
        private const val SERVER_INFO_FRAGMENT_TAG = "ServerInfoFragment"

        private const val COMMENTS_FRAGMENT_TAG = "CommentsFragment"

        private const val COMMENT_EDIT_FRAGMENT_TAG = "CommentEditFragment"

        private const val REPLY_FRAGMENT_TAG = "ReplyFragment"

        private const val COVER_FRAGMENT_TAG = "CoverFragment"

        /**
         * Each id is a distinct power of two. They serve as menu item ids and are also tested
         * against the options model's flags, as MENU_SURPRISE is with hasFlag.
         */
        private const val MENU_PROPERTIES = 1
        private const val MENU_SURPRISE = 2
        private const val MENU_SHARE = 16
        private const val MENU_DELETE = 4096
        private const val MENU_PROPS = 65536
        private const val MENU_HORIZON = 1048576
        private const val MENU_BLUR = 16777216
        private const val MENU_EDIT = 268435456

        /**
         * Scale from the grid cell size to the landscape thumbnail size used by thumbnailSize.
         */
        private const val COVER_BASE_FACTOR = 1.5f

        /**
         * Matches no Configuration orientation value, so the first comparison in
         * onConfigurationChanged cannot falsely match.
         */
        private const val ORIENTATION_STATE_INITIAL_VALUE = -1
    }
}
