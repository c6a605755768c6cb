/*
 * Loads a sprite tree file and shows content built from it only while the part is attached and the
 * subclass reports that content is needed. updateContent compares doNeedContent with the last
 * requested state. A first request starts a single disk load task. Content is added at once if the
 * tree is loaded, or later by the finish callback, which checks attachment and need again.
 * Removing content only takes it out of its parent; the task is kept for reuse and is only
 * cancelled and disposed on dispose.
 */
package yo.lib.gl.stage.landscape.parts

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent
import yo.lib.mp.gl.landscape.core.LandscapePart

abstract class SpriteTreePart(private val filePath: String, name: String?, id: String?): LandscapePart(name, id) {
    /**
     * Created once by preload and reused; after a load error it is kept, and later requests add
     * nothing.
     */
    private var _preloadTask: SpriteTreeLoadTask? = null
    @JvmField
    protected var content: DisplayObjectContainer? = null
    private var isContentRequested: Boolean = false
    @JvmField
    var scale: Float = 1f

    /**
     * Throws if read before preload has created the task.
     */
    protected val spriteTree: SpriteTree?
        get() = _preloadTask!!.spriteTree

    protected abstract fun doCreateContent(spriteTree: SpriteTree?): DisplayObjectContainer?

    protected abstract fun doNeedContent():Boolean

    override fun doAttach() {
        updateContent()
    }

    protected open fun doAfterAddContent() {

    }

    protected open fun doBeforeRemoveContent() {

    }

    /**
     * Clearing the flag lets the next attach request content again.
     */
    override fun doDetach() {
        if (isContentRequested) {
            isContentRequested = false
            removeContent()
        }
    }

    private fun requestContent() {
        val preloadTask = _preloadTask
        if (preloadTask == null) {
            this.preload()
            return
        }
        // While loading, onPreloadFinish adds the content when the load ends.
        if (preloadTask.isRunning) return
        if (preloadTask.error != null) {
            return
        }
        this.addContent()
    }

    private fun removeContent() {
        val content = this.content
        if (content == null) return
        doBeforeRemoveContent()
        val parent = content.parent ?: throw IllegalStateException("Required value was null.")
        parent.removeChild(content)
        this.content = null
    }

    override fun doDispose() {
        val task = _preloadTask
        if (task == null) return
        if (task.isRunning) {
            task.cancel()
        }
        task.dispose()
    }

    private val onPreloadFinish = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            val task = _preloadTask!!
            // The part may have been detached or stopped needing content during the load.
            if (task.isCancelled) return
            if (task.error != null) return
            if (!isAttached) return
            if (!doNeedContent()) return
            addContent()
        }
    }

    private fun preload() {
        if (_preloadTask != null) return
        val filePath = this.filePath
        val task = SpriteTreeDiskLoadTask(renderer,filePath,4)
        _preloadTask = task
        task.onFinishCallback = onPreloadFinish
        task.start()
    }

    private fun addContent() {
        // Callers must ensure there is no content yet, that it is still needed, and that the
        // subclass returns non-null content; otherwise this throws.
        if (this.content != null) throw IllegalArgumentException("Failed requirement.")
        val task = _preloadTask!!
        val spriteTree: SpriteTree? = task.spriteTree
        if (!doNeedContent()) throw IllegalArgumentException("Failed requirement.")
        val content = this.doCreateContent(spriteTree)
        this.content = content ?: throw IllegalArgumentException("Failed requirement.")
        this.container.addChild(content)
        this.doAfterAddContent()

    }

    protected fun updateContent() {
        val have = doNeedContent()
        // Acts only on a change, e.g. two calls that both need content request it once.
        if (this.isContentRequested == have) return
        this.isContentRequested = have

        if (!have) {
            removeContent();
            return
        }
        requestContent();
    }
}
