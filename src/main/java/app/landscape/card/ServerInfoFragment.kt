/*
 * Shows like and download counts for a landscape item and lets the user toggle a like.
 * onViewCreated(view) stores the root view and starts loadServerInfo, whose ServerInfoLoadTask
 * writes the server reply into the shared LandscapeInfo and redraws both sections. Toggling the
 * like button starts a LikeUpdateTask whose reply updates the liked state and the likes count.
 * Each task field also acts as a busy flag; it is cleared in its finish handler or in
 * onDestroyView, which detaches the handlers and cancels the task.
 */
package app.landscape.card

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import app.actionmode.LandscapeViewItem
import app.config2.DebugFlags
import app.device2.MemoryFormatter
import app.util.view.setVisibleOrGone
import app.config2.Drawables
import app.config2.Log2
import rs.lib.task2.ResultTask
import rs.lib.task2.Task2
import yo.app.R
import yo.lib.model.landscape.api.common.LandscapeWebClient
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.ServerLandscapeInfo

class ServerInfoFragment : Fragment() {
    private val tag = "ServerInfoFragment"
    private lateinit var rootView: ViewGroup
    /**
     * Non-null while a like request is in flight; onLikeChanged throws rather than start a second
     * one.
     */
    private var likeTask: Task2? = null
    /**
     * Non-null while the server info load runs; a second loadServerInfo call then only shows the
     * loading state.
     */
    private var loadTask: Task2? = null
    private var serverInfo: ServerLandscapeInfo? = null

    /**
     * These view getters search the hierarchy on every access and read the lateinit rootView, so
     * they throw if used before onViewCreated.
     */
    private val likeCountView: TextView
        get() = likesSection.findViewById<View>(R.id.like_count) as TextView

    private val likeCountStubView: View
        get() = likesSection.findViewById(R.id.like_count_stub)

    private val progressView: View
        get() = likesSection.findViewById(R.id.progress)

    private val likesSection: View
        get() = rootView.findViewById(R.id.likes_section)


    /**
     * Every category except "native" counts as server based; this decides whether the downloads
     * section is shown.
     */
    private val isServerBased: Boolean
        get() = "native" != item.category

    private fun loadServerInfo() {
        Log2.debug(tag, "loadServerInfo: " + item)
        // Returning here keeps a single load in flight; the running task's finish handler later
        // switches the views back to content.
        if (loadTask != null) {
            showLoading()
            return
        }

        if (serverInfo == null) {
            showLoading()
            val task = ServerInfoLoadTask()
            task.item = item

            // Runs when the task finishes, with or without a result; with a null result the stored
            // info is left as is, and the sections show "?" where server info is missing.
            task.onFinishSignal.add {
                showContent()
                val result = task.result
                if (result != null) {
                    // landscapeInfo is the instance held in LandscapeInfoCollection, so changes
                    // made here reach every reader of that entry.
                    val info = checkNotNull(task.item.landscapeInfo)
                    val serverInfo = info.serverInfo
                    // The premium flag from the previously stored server info is copied onto the
                    // fresh reply, so replacing the info keeps that flag.
                    if (serverInfo != null) {
                        result.setPremium(serverInfo.isPremium())
                    }
                    info.serverInfo = result
                    info.invalidateAll()
                    info.apply()
                }
                updateServerInfoSection()
                // Cleared only after the UI update, so the busy flag covers the whole handler.
                loadTask = null
            }
            // Stored before start, so a loadServerInfo call during the run sees the task as busy.
            loadTask = task
            task.start()
        } else {
            showContent()
            updateServerInfoSection()
        }
    }

    private fun setLikeClickable(clickable: Boolean) {
        likesSection.isClickable = clickable
        likeButton.isClickable = clickable
    }

    private fun onLikeChanged(liked: Boolean) {
        Log2.debug(tag, "onLikeChanged: liked=" + liked)
        // A second call while likeTask is set throws; setLikeClickable(false) below keeps taps
        // from reaching here until the finish handler resets the flag.
        if (this.likeTask != null) {
            throw IllegalStateException("Check failed.")
        }
        // Progress replaces the button and clicks are disabled; the finish handler reverses all
        // three steps.
        progressView.setVisibleOrGone(true)
        likeButton.setVisibleOrGone(false)
        setLikeClickable(false)
        val task = LikeUpdateTask(liked)
        task.item = item
        task.onFinishSignal.add {
            val result = task.result
            // With a null result nothing is stored, and updateLikesSection below resets the button
            // to the stored liked state, which undoes the user's toggle.
            if (result != null) {
                val info = checkNotNull(task.item.landscapeInfo)
                if (liked) {
                    info.like()
                } else {
                    info.disLike()
                }
                // When DebugFlags.isDebug is set, missing server info throws; otherwise a new
                // ServerLandscapeInfo is created that carries only the returned likes count.
                if (DebugFlags.isDebug && info.serverInfo == null) {
                    throw IllegalStateException("Required value was null.")
                }
                val serverInfo = info.serverInfo ?: ServerLandscapeInfo()
                serverInfo.setLikesCount(result.getLikesCount())
                info.serverInfo = serverInfo
                info.invalidateAll()
                info.apply()
            }
            progressView.setVisibleOrGone(false)
            likeButton.setVisibleOrGone(true)
            setLikeClickable(true)

            updateLikesSection()
            this.likeTask = null
        }
        this.likeTask = task
        task.start()
    }

    /**
     * Swaps the downloads count for its loading view, so exactly one of the two is visible.
     */
    private fun setDownloadsLoading(loading: Boolean) {
        downloadsLoadingView.setVisibleOrGone(loading)
        downloadsCountView.setVisibleOrGone(!loading)
    }

    private fun showContent() {
        setLikesLoading(false)
        setDownloadsLoading(false)
        setLikeClickable(true)
    }

    /**
     * Loading state covers both sections at once and also blocks like clicks until showContent
     * runs.
     */
    private fun showLoading() {
        setLikesLoading(true)
        setDownloadsLoading(true)
        setLikeClickable(false)
    }

    /**
     * Same swap for likes: the count is shown only when not loading, and the stub only while
     * loading.
     */
    private fun setLikesLoading(loading: Boolean) {
        likeCountView.setVisibleOrGone(!loading)
        likeCountStubView.setVisibleOrGone(loading)
    }

    private fun updateLikesSection() {
        val context = requireActivity()
        if (Build.VERSION.SDK_INT < 23) {
            likeButton.setBackgroundDrawable(Drawables.get(context, R.drawable.ic_heart_selector))
        }

        val info = checkNotNull(item.landscapeInfo)
        // The listener is removed before setting isChecked, so syncing the button to the stored
        // state does not call onLikeChanged and send a request.
        likeButton.setOnCheckedChangeListener(null)
        likeButton.isChecked = info.isLiked()
        likeButton.setOnCheckedChangeListener { buttonView, isChecked -> this.onLikeChanged(isChecked) }

        // A tap anywhere in the section flips the toggle, which fires the listener set just above.
        likesSection.setOnClickListener {
            // emulates click on a button
            likeButton.isChecked = !likeButton.isChecked
        }

        val serverInfo = info.serverInfo
        val likesString: String
        // Missing server info shows "?"; otherwise the count is formatted with MemoryFormatter.
        if (serverInfo == null) {
            likesString = "?"
        } else {
            likesString = MemoryFormatter.format(serverInfo.getLikesCount())
        }
        likeCountView.text = likesString
        Log2.debug(tag, "updateLikesSection: liked=" + info.isLiked() + ", count=" + likesString)
    }

    /**
     * Also refreshes the likes section, then the downloads count; the downloads section stays
     * hidden for native items.
     */
    private fun updateServerInfoSection() {
        updateLikesSection()

        val info = checkNotNull(item.landscapeInfo)
        val serverInfo = info.serverInfo
        val downloadsSection = rootView.findViewById<View>(R.id.downloads)
        downloadsSection.setVisibleOrGone(isServerBased)
        val downloadsCountText: String
        if (serverInfo == null) {
            downloadsCountText = "?"
        } else {
            downloadsCountText = MemoryFormatter.format(serverInfo.getDownloadsCount())
        }
        downloadsSection.findViewById<TextView>(R.id.downloads_count).text = downloadsCountText
        Log2.debug(tag, "updateServerInfoSection: downloads=" + downloadsCountText)
    }

    private val downloadsCountView: TextView
        get() {
            return downloadsSection.findViewById<View>(R.id.downloads_count) as TextView
        }

    private val downloadsLoadingView: View
        get() = downloadsSection.findViewById(R.id.downloads_count_loading)

    private val downloadsSection: View
        get() = rootView.findViewById(R.id.downloads)

    /**
     * Rebuilt on each access: reads the "item" argument (throws if absent), makes sure
     * LandscapeInfoCollection has an entry for its landscapeId by creating and storing one if
     * needed, and attaches that entry, so every access shares the same info object.
     */
    private val item: LandscapeViewItem
        get() {
            val item = checkNotNull(arguments?.getParcelable<LandscapeViewItem>("item"))
            var info = LandscapeInfoCollection.get(item.landscapeId)
            if (info == null) {
                info = LandscapeInfo(item.landscapeId)
                LandscapeInfoCollection.put(info)
            }
            item.landscapeInfo = info
            return item
        }

    private val likeButton: ToggleButton
        get() = rootView.findViewById<View>(R.id.like_button) as ToggleButton

    /**
     * Fetches server info by landscape name through LandscapeWebClient; item is lateinit and must
     * be set before start. The result is whatever the client returned, which may be null.
     */
    class ServerInfoLoadTask : ResultTask<ServerLandscapeInfo>() {
        lateinit var item: LandscapeViewItem
        private var info: ServerLandscapeInfo? = null

        override fun doRun() {
            val client = LandscapeWebClient()
            setResult(client.getInfo(this.item.landscapeName))
        }

        override val result: ServerLandscapeInfo?
            get() = info

        fun setResult(b: ServerLandscapeInfo?) {
            info = b
        }
    }

    /**
     * Must run before any view getter is used; it sets the downloads visibility up front, then
     * starts the load, which first shows the loading state.
     */
    fun onViewCreated(view: View) {
        rootView = view as ViewGroup
        downloadsSection.apply {
            setVisibleOrGone(isServerBased)
        }
        loadServerInfo()
    }

    override fun onDestroyView() {
        // Finish handlers are removed before cancel, so they cannot run against views that are
        // being torn down; clearing the fields lets a recreated view start new tasks.
        val runningLikeTask = likeTask
        if (runningLikeTask != null) {
            runningLikeTask.onFinishSignal.removeAll()
            runningLikeTask.cancel()
            likeTask = null
        }

        val runningLoadTask = loadTask
        if (runningLoadTask != null) {
            runningLoadTask.onFinishSignal.removeAll()
            runningLoadTask.cancel()
            loadTask = null
        }
        super.onDestroyView()
    }

    /**
     * Sends a like or a dislike depending on the constructor flag and keeps the server's reply,
     * from which the fragment reads only the likes count.
     */
    class LikeUpdateTask(private val liked: Boolean) : ResultTask<ServerLandscapeInfo>() {
        private var info: ServerLandscapeInfo? = null
        lateinit var item: LandscapeViewItem

        override fun doRun() {
            val client = LandscapeWebClient()
            setResult(if (liked) client.like(item.landscapeName) else client.dislike(item.landscapeName))
        }

        override val result: ServerLandscapeInfo?
            get() = info

        fun setResult(b: ServerLandscapeInfo?) {
            info = b
        }
    }

    companion object {
        /**
         * @return instance of [ServerInfoFragment] for the given item
         */
        fun createInstance(item: LandscapeViewItem): ServerInfoFragment {
            // The item goes under the "item" key that the item getter reads back.
            val fragment = ServerInfoFragment()
            val args = Bundle()
            args.putParcelable("item", item)
            fragment.setArguments(args)
            return fragment
        }
    }
}
