/*
 * Keeps an ordered list of child display objects and pushes state changes down the tree. Attaching
 * a child through addChild or addChildAt unhooks it from its old parent, marks its world alpha,
 * clip rect, transform and visibility for recalculation, and hands it a stage root. Removal clears
 * the child's parent and stage. The invalidate methods walk the subtree. updateTransform and
 * updateColorTransform finish this container before its children, so a parent's result is ready
 * before a child reads it.
 */
package rs.lib.mp.pixi

import app.config2.Log2
import rs.lib.mp.color.ColorUtils

open class DisplayObjectContainer : DisplayObject() {
    private var isReported: Boolean = false
    private var lastColorTransform: FloatArray? = null
    /**
     * Changing this list directly skips the parent, stage and invalidation steps that addChild and
     * removeChild perform.
     */
    var children: ArrayList<DisplayObject> = ArrayList()

    init {
        this.isRenderable = false
    }

    open fun addChild(child: DisplayObject) {
        if (!isReported) {
            isReported = true
        }
        // A child still attached elsewhere is removed there first, so it is not left in two
        // containers' lists.
        child.parent?.removeChild(child)
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateColorTransform()
        child.setStageRoot(stage)
        children.add(child)
        child.afterAdded()
    }

    open fun addChildAt(child: DisplayObject, index: Int) {
        threadController.checkThread()
        // Accepts -1 to mean append, and any index up to the current size; for [a, b] the valid
        // values are -1, 0, 1 and 2.
        if (index < -1 || index > children.size) {
            throw IndexOutOfBoundsException()
        }
        val parent: DisplayObjectContainer? = child.parent
        // When the child moves within this container it is removed first, so the index refers to
        // the shortened list. For [a, b, c], moving a to 2 leaves [b, c] and then appends, giving
        // [b, c, a]. No invalidation runs because the parent and stage stay the same.
        if (parent === this) {
            children.remove(child)
            if (index == -1 || index >= children.size) {
                children.add(child)
            } else {
                children.add(index, child)
            }
        } else {
            parent?.removeChild(child)
            if (index == -1 || index == children.size) {
                children.add(child)
            } else {
                children.add(index, child)
            }
            child.parent = this
            child.invalidateWorldAlpha()
            child.invalidateWorldClipRect()
            child.invalidateWorldTransform(true)
            child.invalidateWorldVisible()
            child.setStageRoot(getStageRoot())
            child.afterAdded()
        }
    }

    override fun dispose() {
        if (isDisposed) {
            Log2.info("DisplayObjectContainer() Attempt to dispose for the second time, name=${name}")
            return
        }
        this.doBeforeChildrenDispose()
        // Always disposes index 0, once for each child counted at the start, which relies on each
        // disposed child leaving the list.
        for (i in 0..<children.size) {
            children[0].dispose()
        }
        super.dispose()
    }

    protected open fun doAfterChildrenAdded() {
    }

    protected open fun doBeforeChildrenDispose() {
    }

    override fun dragged() {
        for (i in 0..<children.size) {
            children[i].dragged()
        }
        super.dragged()
    }

    fun getChildAt(index: Int): DisplayObject {
        return children[index]
    }

    /**
     * Throws IllegalStateException when no child has this name; with duplicate names the first
     * child in list order wins.
     */
    fun getChildByName(name: String): DisplayObject {
        return getChildByNameOrNull(name)
            ?: error("Required value was null.")
    }

    fun getChildByNameOrNull(name: String): DisplayObject? {
        val index = getChildIndexByName(name)
        return if (index != -1) children[index] else null
    }

    fun getChildIndexByName(name: String): Int {
        for (i in 0..<children.size) {
            if (children[i].name == name) {
                return i
            }
        }
        return -1
    }

    /**
     * Recomputes lazily: after invalidateColorTransform, the next read runs updateColorTransform
     * and then returns the cached array.
     */
    override fun getCompositeColorTransform(): FloatArray? {
        if (isColorTransformInvalid) {
            updateColorTransform()
        }
        return lastColorTransform
    }

    protected override fun setCompositeColorTransform(value: FloatArray?) {
        super.setCompositeColorTransform(value)
        this.lastColorTransform = value
    }

    override fun getStageRoot(): Stage? {
        return super.getStageRoot()
    }

    override fun setStageRoot(value: Stage?) {
        super.setStageRoot(value)
        // Example: with [a, b, c] and b disposed during its attach, the list becomes [a, c]. Both
        // i and l drop by one, so c is checked at index 1 and the loop ends after the last child.
        var i = 0
        var l = children.size
        while (i < l) {
            val child: DisplayObject = children[i]
            child.setStageRoot(value)
            // a child disposed while being attached leaves the list, so the same index is visited again
            if (child.isDisposed) {
                i--
                l--
            }
            ++i
        }
        // The hook runs only on attach, after every child has the new stage, and not on detach
        // with null.
        if (value != null) {
            this.doAfterChildrenAdded()
        }
    }

    override fun invalidateColorTransform() {
        for (i in 0..<children.size) {
            children[i].invalidateColorTransform()
        }
        isColorTransformInvalid = true
    }

    override fun invalidateWorldAlpha() {
        // Stopping at a node that is already invalid keeps repeated calls cheap; this assumes
        // every descendant of an invalid node is invalid too.
        if (isWorldAlphaInvalid) {
            return
        }
        super.invalidateWorldAlpha()
        for (i in 0..<children.size) {
            children[i].invalidateWorldAlpha()
        }
    }

    override fun invalidateWorldClipRect() {
        if (isWorldClipRectInvalid) {
            return
        }
        super.invalidateWorldClipRect()
        for (i in 0..<children.size) {
            children[i].invalidateWorldClipRect()
        }
    }

    /**
     * byParent forces the walk even when this node is already invalid, so a change driven by the
     * parent reaches every descendant.
     */
    override fun invalidateWorldTransform(byParent: Boolean) {
        if (!byParent && this.isWorldTransformInvalid) {
            return
        }
        super.invalidateWorldTransform(byParent)
        for (i in 0..<children.size) {
            children[i].invalidateWorldTransform(byParent)
        }
    }

    override fun invalidateWorldVisible() {
        if (isWorldVisibleInvalid) {
            return
        }
        super.invalidateWorldVisible()
        for (i in 0..<children.size) {
            children[i].invalidateWorldVisible()
        }
    }

    /**
     * Throws RuntimeException if the child is not in this list. The child loses its parent and
     * stage before it leaves the list, and afterRemoved runs last.
     */
    open fun removeChild(child: DisplayObject) {
        threadController.checkThread()
        val index = children.indexOf(child)
        if (index == -1) {
            throw RuntimeException("child not found, child=${child}, this=${this}")
        }
        child.parent = null
        if (child.getStageRoot() != null) {
            child.setStageRoot(null)
        }
        children.removeAt(index)
        child.afterRemoved()
    }

    fun removeChildren() {
        threadController.checkThread()
        // The count is taken once and index 0 is removed that many times; with three children the
        // loop runs three times and leaves the list empty.
        val l = children.size
        if (l > 0) {
            var i = 0
            do {
                ++i
                removeChild(children[0])
            } while (i < l)
        }
    }

    override fun updateColorTransform() {
        // This is the parent's composite, recomputed first if invalid; it is null when there is no
        // parent or the parent has none.
        val stageColorTransform = parent?.getCompositeColorTransform()
        // Marked valid first, so the composite lookups below do not run this update again.
        isColorTransformInvalid = false
        // Three cases. With no parent composite, this object's own colorTransform is used, which
        // may be null. With no own transform, the parent's array is inherited. When both exist,
        // their product is written into a reused composite buffer, created as identity the first
        // time it is needed.
        if (stageColorTransform == null) {
            this.lastColorTransform = this.colorTransform
        } else if (this.colorTransform == null) {
            this.lastColorTransform = stageColorTransform
        } else {
            if (super.getCompositeColorTransform() == null) {
                setCompositeColorTransform(ColorUtils.identity())
            }
            ColorUtils.multiply(this.colorTransform, stageColorTransform, super.getCompositeColorTransform())
            this.lastColorTransform = super.getCompositeColorTransform()
        }
        // Children apply afterwards, so each one reads this container's fresh composite.
        for (i in 0..<children.size) {
            children[i].applyColorTransform()
        }
    }

    override fun updateTransform() {
        super.updateTransform()
        for (i in 0..<children.size) {
            children[i].updateTransform()
        }
    }
}
