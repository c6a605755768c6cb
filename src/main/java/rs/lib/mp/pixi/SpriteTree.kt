/*
 * Turns a parsed display-object description and one shared texture into live display objects. The
 * constructor indexes by name each descendant whose named flag parses as true. Build methods then
 * create a node by type: image, movieClip, or otherwise a container. buildTree recurses only into
 * unnamed children, so named parts are built on demand by key. Objects whose data holds a
 * MpFbDisplayObjectHolder can later receive keyed children, placed in their dob sibling order.
 * dispose empties the index and disposes the texture.
 */
package rs.lib.mp.pixi

import app.config2.ErrorReporter
import app.config2.Log2
import app.data.Labels
import rs.lib.mp.fb.MpFbDisplayObject
import rs.lib.mp.fb.MpFbDisplayObjectHolder

class SpriteTree(
    private val texture: Texture,
    private val dobTree: MpFbDisplayObject,
) {
    /**
     * Filled once during init. Children register before their parent, and a later node with the
     * same name replaces an earlier one.
     */
    private val dobsByKey = HashMap<String, MpFbDisplayObject>()
    private var rootCache: DisplayObjectContainer? = null
    private var disposed = false

    /**
     * Starts from dobTree's children, so the top node itself is never indexed.
     */
    init {
        var i = 0
        val l = dobTree.childCount
        while (i < l) {
            val child = checkNotNull(dobTree.getChild(i))
            i++
            registerNamedNodes(child)
        }
    }

    /**
     * region, x and y are required and throw when missing. pivot and alpha are applied only when
     * present and not NaN.
     */
    private fun buildImage(dob: MpFbDisplayObject): TextureQuad {
        val regionLabels = dob.region
            ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        val textureRegion = buildTexture(regionLabels)
        val quad = TextureQuad(textureRegion)
        quad.name = dob.name
        quad.x = checkNotNull(dob.x).toFloat()
        quad.y = checkNotNull(dob.y).toFloat()
        dob.pivotX?.toFloat()?.let { if (!it.isNaN()) quad.pivotX = it }
        dob.pivotY?.toFloat()?.let { if (!it.isNaN()) quad.pivotY = it }
        dob.alpha?.toFloat()?.let { if (!it.isNaN()) quad.alpha = it }
        return quad
    }

    /**
     * Follows the same rules as buildImage, but the frames come from buildTexturesForNode.
     */
    private fun buildMovieClip(dob: MpFbDisplayObject): SubTextureMovieClip {
        val textures: ArrayList<TextureRegion> = requireNotNull(buildTexturesForNode(dob))
        val quad = SubTextureMovieClip(textures.toTypedArray())
        quad.name = dob.name
        quad.x = checkNotNull(dob.x).toFloat()
        quad.y = checkNotNull(dob.y).toFloat()
        dob.pivotX?.toFloat()?.let { if (!it.isNaN()) quad.pivotX = it }
        dob.pivotY?.toFloat()?.let { if (!it.isNaN()) quad.pivotY = it }
        dob.alpha?.toFloat()?.let { if (!it.isNaN()) quad.alpha = it }
        return quad
    }

    /**
     * With regionCount 0, the single region becomes one frame and must exist. Otherwise each
     * region from 0 until regionCount becomes a frame in order.
     */
    private fun buildTexturesForNode(dob: MpFbDisplayObject?): ArrayList<TextureRegion>? {
        if (dob == null) {
            Log2.i("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        val result = ArrayList<TextureRegion>()
        val count = dob.regionCount
        if (count == 0) {
            val regionLabels = checkNotNull(dob.region)
            val texture =
                TextureRegion(texture, Rectangle(regionLabels.unit.toFloat(), regionLabels.symbol.toFloat(), regionLabels.subtitle.toFloat(), regionLabels.title.toFloat()))
            result.add(texture)
            return result
        }
        var i = 0
        while (i < count) {
            val regionLabels = dob.regionAt(i)
            val texture =
                TextureRegion(texture, Rectangle(regionLabels.unit.toFloat(), regionLabels.symbol.toFloat(), regionLabels.subtitle.toFloat(), regionLabels.title.toFloat()))
            result.add(texture)
            i++
        }
        return result
    }

    private fun buildTexture(regionLabels: Labels): TextureRegion {
        return TextureRegion(
            texture,
            Rectangle(regionLabels.unit.toFloat(), regionLabels.symbol.toFloat(), regionLabels.subtitle.toFloat(), regionLabels.title.toFloat())
        )
    }

    private fun registerNamedNodes(dob: MpFbDisplayObject) {
        var i = 0
        val l = dob.childCount
        while (i < l) {
            val child = dob.getChild(i)
            i += 1
            registerNamedNodes(child)
        }
        // named is parsed with String.toBoolean, so only a case-insensitive "true" registers the
        // node, and such a node must have a name.
        if (dob.named?.toBoolean() ?: false) {
            dobsByKey[checkNotNull(dob.name)] = dob
        }
    }

    fun buildTree(fbDob: MpFbDisplayObject): DisplayObject {
        val myDisplay = buildNode(fbDob)
        // Image and movie clip nodes are leaves, so their dob children are not built.
        if (myDisplay !is DisplayObjectContainer) return myDisplay
        val container = myDisplay
        var i = 0
        val l = fbDob.childCount
        while (i < l) {
            val childFbDobObject = fbDob.getChild(i)
            i += 1
            // Any non-null named value, even one that is not "true", keeps the child out of the
            // built structure.
            if (childFbDobObject.named == null) { // structure child
                val child: DisplayObject = buildTree(childFbDobObject)
                container.addChild(child)
            }
        }
        return myDisplay
    }

    fun buildByKey(key: String): DisplayObject? {
        val dob: MpFbDisplayObject? = dobsByKey.get(key)
        if (dob == null) {
            // A missing key is reported with the key and with whether dispose already ran, then
            // null is returned instead of throwing.
            val error = ErrorReporter
            error.addParam("key", key)
            error.setFlag("SpriteTree.isDisposed", disposed)
            error.reportException(IllegalStateException("SpriteTree, dob not found"))
            return null
        }
        return buildTree(dob)
    }

    fun buildWithData(key: String): DisplayObject? {
        val dob: MpFbDisplayObject = findDob(key) ?: return null
        val displayObject = buildNode(dob)
        // The holder lets addChildByKey, addChildWithData and addChildInOrder later find this
        // node's dob.
        displayObject.data = MpFbDisplayObjectHolder(dob)
        return displayObject
    }

    fun buildNode(fbDob: MpFbDisplayObject): DisplayObject {
        // A null or unrecognised type falls through to a plain container.
        when (fbDob.type) {
            "image" -> {
                val quad = buildImage(fbDob)
                return quad
            }

            "movieClip" -> {
                val mc = buildMovieClip(fbDob)
                return mc
            }
        }
        val container = DisplayObjectContainer()
        container.name = fbDob.name
        val x = fbDob.x
        // y is read only when x is present and must then exist. Without x, the container keeps the
        // position it was created with.
        if (x != null) {
            container.x = x.toFloat()
            container.y = checkNotNull(fbDob.y).toFloat()
        }
        fbDob.pivotX?.toFloat()?.let { if (!it.isNaN()) container.pivotX = it }
        fbDob.pivotY?.toFloat()?.let { if (!it.isNaN()) container.pivotY = it }
        fbDob.rotation?.toFloat()?.let { if (!it.isNaN()) container.rotation = it }
        fbDob.alpha?.toFloat()?.let { if (!it.isNaN()) container.alpha = it }
        return container
    }

    fun buildNodeByKey(key: String): DisplayObject? {
        // Unlike buildByKey, a missing key returns null without a report.
        val dob: MpFbDisplayObject = dobsByKey.get(key) ?: return null
        return buildNode(dob)
    }

    fun getTextures(key: String): Array<TextureRegion> {
        return checkNotNull(findTextures(key))
    }

    fun findTextures(key: String): Array<TextureRegion>? {
        val dob: MpFbDisplayObject? = dobsByKey.get(key)
        if (dob == null) {
            Log2.i("SpriteTree.buildTexturesForKey(), node not found, key=" + key)
            return null
        }
        val result = buildTexturesForNode(dob)
        return result?.toTypedArray()
    }

    /**
     * Clearing dobsByKey makes later key lookups miss, so buildByKey then reports with the
     * disposed flag set.
     */
    fun dispose() {
        disposed = true
        dobsByKey.clear()
        rootCache = null
        this.texture.dispose()
    }

    fun findDob(key: String): MpFbDisplayObject? {
        return dobsByKey.get(key)
    }

    fun addChildByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val dobObject = parent.data as? MpFbDisplayObjectHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
        // The key is looked up through the parent's holder, not through dobsByKey.
        val dob: MpFbDisplayObject = dobObject.findDob(key) ?: return null // dob not found
        val child: DisplayObject = buildTree(dob)
        addChildInOrder(parent, child)
        return child
    }

    fun addChildWithData(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val dobObject = parent.data as? MpFbDisplayObjectHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val dob: MpFbDisplayObject = dobObject.findDob(key) ?: return null // dob not found
        // Builds only this node, not its structure children, and tags it so it can itself take
        // keyed children.
        val child: DisplayObject = buildNode(dob)
        child.data = MpFbDisplayObjectHolder(dob)
        addChildInOrder(parent, child)
        return child
    }

    val root: DisplayObjectContainer
        get() {
            if (rootCache == null) {
                // Built once on first access. The cast throws ClassCastException if the top dob's
                // type is image or movieClip.
                rootCache = buildTree(dobTree) as DisplayObjectContainer
            }
            return rootCache!!
        }

    companion object {

        /**
         * Walks the parent's display children and the dob's children with one shared cursor j. For
         * each display child, j advances until it meets a dob child with that display child's
         * name, then moves on to the next display child. If it meets the new child's name first,
         * the new child is inserted before that display child. Example: dob children a, b, c and
         * display children a, c; adding b matches a at j 0, then for c finds b at j 1, so index is
         * 1. If no spot is found, index stays -1 and goes to addChildAt unchanged.
         */
        private fun insertChildInOrder(parent: DisplayObjectContainer, dob: MpFbDisplayObject, child: DisplayObject) {
            val childDobCount = dob.childCount
            val l = parent.children.size
            // the dob index is shared across all display children and is not restarted
            var j = 0
            var index = -1
            for (i in 0 until l) {
                val dobChild = parent.getChildAt(i)
                while (j < childDobCount) {
                    val childDob = dob.getChild(j)
                    // This name is checked before the target name, so a dob name equal to both
                    // counts as the display child's match.
                    if (childDob.name == dobChild.name) break
                    if (childDob.name == child.name) {
                        index = i
                        break // found target
                    }
                    j++
                }
                if (index != -1) break

            }
            parent.addChildAt(child, index)
        }

        fun addChildInOrder(parent: DisplayObjectContainer, child: DisplayObject) {
            val dobObject = parent.data as? MpFbDisplayObjectHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
            insertChildInOrder(parent, dobObject.dob, child)
        }

    }
}
