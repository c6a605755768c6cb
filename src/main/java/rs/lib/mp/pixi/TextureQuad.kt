/*
 * A textured display node with four vertices that holds a texture region, an optional vertex
 * position array and per-vertex colour data in lights and covers. Size setters rewrite vertex
 * positions, while the width and height getters report the frame size times scale.
 * updateColorTransform combines the parent's composite transform with the quad's own and writes
 * the result to all four vertices. doAdded refuses a texture that its manager has not registered.
 */
package rs.lib.mp.pixi

import rs.lib.mp.color.ColorUtils

open class TextureQuad @JvmOverloads constructor (subTextureOrNull: TextureRegion?, val ignoreTextureScaleHack: Boolean = false): DisplayObjectContainer(), Transformable {
    var subTextureOrNull: TextureRegion? = subTextureOrNull
        set(value) {
            if (field == value) return
            // A region whose texture has a hackScale other than 1 overwrites scaleX and scaleY,
            // unless ignoreTextureScaleHack is set; assigning the same region again does nothing.
            if (value != null && !ignoreTextureScaleHack){
                val scale = value.texture.hackScale
                if (scale != 1f) {
                    scaleX = scale
                    scaleY = scale
                }
            }
            field = value
        }
    var subTexture: TextureRegion
        get() = subTextureOrNull ?: throw IllegalStateException("Required value was null.")
        set(value) {subTextureOrNull = value}
    /**
     * Eight floats, x then y for vertices 0 to 3, created by setVertexPosition on first use.
     */
    var vertices: FloatArray? = null
    /**
     * Four floats per vertex, at 4*index to 4*index+3; lights takes entries 0 to 3 of an
     * eight-float colour transform and covers takes entries 4 to 7.
     */
    var lights = floatArrayOf(1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f)
    var covers = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
    var keepAspectRatio = false
    // 1 falls back to the texture's own filter
    var filtering = 1
        get() = if (field == 1) subTextureOrNull?.texture?.filter ?: 1
        else field
    @JvmField
    var blendMode = 0

    init {
        isRenderable = true
    }

    fun debugGetCovers(): FloatArray {
        return covers
    }

    fun debugGetLights(): FloatArray {
        return lights
    }

    override fun doAdded() {
        val texture = subTextureOrNull?.texture
        if (texture != null) {
            // Throws before super.doAdded, so an unregistered texture stops the add; the message
            // lists every registered texture's name and hash.
            if (!texture.textureManager.isRegistered(texture)) {
                var s = ""
                val list = texture.textureManager.textures
                val n = list.size
                for (i in 0..n-1) {
                    val t = list[i]
                    s += "texture, name=${t.name}, hash=${t.hashCode()}\n"
                }
                val message = "texture is not registered, texture.name=${texture.name}, disposed=${texture.isDisposed}, baseTexture=${texture.hashCode()}"
                val messageWithInfo = message + "\ntextures...\n" + s
                throw RuntimeException(messageWithInfo)
            }
        }
        super.doAdded()
    }

    override fun getHeight(): Float {
        val sub = subTextureOrNull?.frame ?: return 0f
        // abs keeps the size positive when the scale is negative.
        return Math.abs(scaleY * sub.height)
    }

    override fun getWidth(): Float {
        val sub = subTextureOrNull?.frame ?: return 0f
        return Math.abs(scaleX * sub.width)
    }

    /**
     * Bounds are local and strict, so the edges miss; with a region set, the raw frame size is
     * used and scale is ignored.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        if (hitRect != null) {
            return super.hitTest(x, y)
        }
        var w = getWidth()
        var h = getHeight()
        val frame = subTextureOrNull
        if (frame != null) {
            w = frame.frame.width
            h = frame.frame.height
        }
        return (x > 0f && x < 0f + w && y > 0f && y < 0f + h)
    }

    override fun setHeight(value: Float) {
        // Width comes from frame size times scale, not from vertices, and all four vertices are
        // rebuilt.
        val aW = getWidth()
        setVertexPosition(0, 0f, 0f)
        setVertexPosition(1, aW, 0f)
        setVertexPosition(2, aW, value)
        setVertexPosition(3, 0f, value)
    }

    override fun setSize(width: Float, height: Float) {
        setVertexPosition(0, 0f, 0f)
        setVertexPosition(1, width, 0f)
        setVertexPosition(2, width, height)
        setVertexPosition(3, 0f, height)
    }

    override fun setWidth(value: Float) {
        // With keepAspectRatio, height follows the same ratio: width 100 set to 200 with height 50
        // gives aH 100. Vertex 0 is left as it was.
        val scaleY = if (keepAspectRatio && getWidth() != 0f) value / getWidth() else 1f
        val aH = getHeight() * scaleY
        setVertexPosition(1, value, 0f)
        setVertexPosition(2, value, aH)
        setVertexPosition(3, 0f, aH)
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    open fun setVertexColor(index: Int, color : Int) {
        // Takes RGB from the low 24 bits: 0xFF8000 gives 1, about 0.502 and 0, with alpha 1 and
        // all covers zeroed.
        val i = 4 * index
        lights[i + 0] = ((color shr 16) and 0xff)/255f
        lights[i + 1] = ((color shr 8) and 0xff)/255f
        lights[i + 2] = ((color shr 0) and 0xff)/255f
        lights[i + 3] = 1f
        covers[i + 0] = 0f
        covers[i + 1] = 0f
        covers[i + 2] = 0f
        covers[i + 3] = 0f
    }

    fun setVertexColorTransform(index: Int, colorTransform: FloatArray) {
        val i = 4 * index
        lights[i + 0] = colorTransform[0]
        lights[i + 1] = colorTransform[1]
        lights[i + 2] = colorTransform[2]
        lights[i + 3] = colorTransform[3]
        covers[i + 0] = colorTransform[4]
        covers[i + 1] = colorTransform[5]
        covers[i + 2] = colorTransform[6]
        covers[i + 3] = colorTransform[7]
    }

    fun setVertexPosition(index: Int, x: Float, y: Float) {
        // Reuses the array or creates and stores it.
        val v = vertices ?: FloatArray(8).apply {vertices = this}
        val i = 2 * index
        v[i + 0] = x
        v[i + 1] = y
    }

    override fun updateColorTransform() {
        // Cleared first (even when ct ends up null, so vertex colors keep their previous values):
        // reading this quad's own composite below must not recompute it again.
        isColorTransformInvalid = false
        var p = parent
        var ct = p?.compositeColorTransform
        // With no parent composite, the quad's own transform is used and its composite is dropped;
        // with only the parent's, that one is used; with both, they are multiplied into a reused
        // compositeColorTransform.
        if (ct == null) {
            ct = colorTransform
            compositeColorTransform = null
        }
        else if (colorTransform == null) {
            compositeColorTransform = null
        }
        else {
            if (compositeColorTransform== null)  compositeColorTransform = ColorUtils.createTransform()
            ct = ColorUtils.multiply(colorTransform, ct, compositeColorTransform)
        }
        if (ct == null) return
        setVertexColorTransform(0, ct)
        setVertexColorTransform(1, ct)
        setVertexColorTransform(2, ct)
        setVertexColorTransform(3, ct)
    }

    companion object {
    }
}
