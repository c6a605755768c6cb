/*
 * Draws a display-object tree with OpenGL ES 2.0 by packing quads into one shared vertex array and
 * issuing one indexed draw per batch. drawFrame clears the screen and walks the stage through
 * drawObject, which queues color quads and texture quads into the batch. Custom sprites,
 * renderable nodes and stencil masks issue their own GL calls, so drawObject flushes the batch
 * before them. flush closes a batch when the next quad needs a different texture, blend mode,
 * filtering or clip rectangle, or when MAX_QUADS are queued. The batch fields are shared by all
 * these methods, so flush must run before any direct GL work.
 */
package app.gradient

import android.opengl.GLES20
import app.config2.ErrorReporter
import util.SetUtils
import app.config2.Log2
import app.util.MathUtils
import render.GlRenderer
import rs.lib.android.pixi.GlTexture
import rs.lib.mp.gl.core.Shader
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.GlSpriteBase
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Renderable
import rs.lib.mp.pixi.TextureQuad
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * renderer supplies the stage, the shader loader, the model-view matrix and the optional override
 * matrix and clip rect (matrix, root) that drawNode clears.
 */
class SpriteBatchRenderer(private var renderer: GlRenderer) {
    /**
     * shader is the plain batch shader and discardShader the variant built with WITH_DISCARD; each
     * is created on first use, and currentShader is whichever useShader set last, which flush
     * binds.
     */
    private var shader: Shader? = null
    private var discardShader: Shader? = null
    private var currentShader: Shader? = null
    /**
     * lastDrawCount and lastQuadCount hold the previous frame's totals for the getters, while
     * drawCount and quadCount accumulate during the current frame.
     */
    private var lastDrawCount: Int = 0
    private var drawCount: Int = 0
    private var lastQuadCount = 0
    private var quadCount = 0

    /**
     * Four vertices per quad and 12 floats per vertex: 2048 × 4 × 12 = 98304 floats, reused for
     * every batch.
     */
    private val vertexData = FloatArray(MAX_QUADS * 12 * 4)

    /**
     * Six indices per quad form two triangles; createIndexBuffer fills it once and it is not
     * changed afterwards.
     */
    private val indexData = ShortArray(MAX_QUADS * 6)
    /**
     * Quads queued in vertexData since the last flush; flush resets it to zero.
     */
    private var batchQuadCount = 0
    /**
     * Direct, native-order copies that GL reads from; vertexBuffer is refilled on each flush, and
     * indexBuffer is set up once in init.
     */
    private val vertexBuffer: FloatBuffer
    private val indexBuffer: ShortBuffer
    /**
     * Texture of the queued sprites; null when the batch is empty or holds only color quads.
     */
    private var boundTexture: GlTexture? = null
    /**
     * -1 means no blend mode has been recorded yet, and drawShape and drawSprite then skip the
     * blend-mode check. flush does not reset it, so flush picks its blend function from the last
     * queued quad.
     */
    private var lastBlendMode = -1
    /**
     * Clip rectangle shared by the queued quads, which flush applies as a scissor box.
     */
    private var clipRect: Rectangle? = null
    /**
     * Starts at -1, so the first quad triggers a flush unless its filtering is -1; that flush does
     * nothing on an empty batch.
     */
    private var lastFiltering = -1

    /**
     * Loads the batch shader source; withDiscard adds the WITH_DISCARD define, which drawObject
     * uses for the mask pass.
     */
    private fun createShader(withDiscard: Boolean): Shader {
        return renderer.profiler.loadShader(renderer, "shaders/render_batch.glsl", if (withDiscard) SetUtils.singleton("WITH_DISCARD") else SetUtils.empty())
    }

    /**
     * Builds indices for quad i as triangles (0,1,2) and (0,2,3) offset by 4i, matching the corner
     * order 0-1-2-3 written by drawShape and drawSprite. For example, quad 1 gets 4,5,6,4,6,7. The
     * largest index is 2047×4+3 = 8191.
     */
    private fun createIndexBuffer(): ShortBuffer {
        val byteOrder = ByteOrder.nativeOrder()
        for (i in 0 until MAX_QUADS) {
            val indexStart = (i * 6).toShort()
            val tIndex = (i * 4).toShort()
            indexData[indexStart + 0] = (tIndex + 0).toShort()
            indexData[indexStart + 1] = (tIndex + 1).toShort()
            indexData[indexStart + 2] = (tIndex + 2).toShort()
            indexData[indexStart + 3] = (tIndex + 0).toShort()
            indexData[indexStart + 4] = (tIndex + 2).toShort()
            indexData[indexStart + 5] = (tIndex + 3).toShort()
        }
        // Two bytes per short; position is reset to 0 so glDrawElements reads from the first
        // index.
        val b = ByteBuffer.allocateDirect(indexData.size * 2).order(byteOrder).asShortBuffer()
        b.put(indexData)
        b.position(0)
        return b
    }

    /**
     * Flushes first so queued quads are drawn beneath the custom sprite, which renders with the
     * model-view matrix on its own.
     */
    private fun drawCustom(custom: GlSpriteBase) {
        flush()
        // renderer.root, when set, overrides the object's own world clip rect; if both are null,
        // checkNotNull throws.
        var clipRect = renderer.root ?: custom.getWorldClipRect()
        checkNotNull(clipRect)
        // A zero or negative area means no clipping, so the scissor test stays off.
        var scissor = clipRect.area > 0
        if (scissor) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            // GL scissor coordinates start at the bottom, so m, taken from the y scale of
            // mvMatrix, flips the top-based rect. For example, mvMatrix[5] = -0.0025 gives m =
            // 800, so a rect with top 100 and height 50 starts at y 650.
            val y = renderer.mvMatrix[5].toDouble()
            val m = MathUtils.toInt(-2 / y)
            GLES20.glScissor(
                clipRect.left.toInt(),
                m - clipRect.top.toInt() - clipRect.height.toInt(),
                clipRect.width.toInt(),
                clipRect.height.toInt()
            )
        }
        custom.render(renderer, renderer.mvMatrix)
        if (scissor) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        // Counted as one draw call in the frame statistics.
        drawCount++
    }

    /**
     * A child whose isWorldVisible is false is skipped along with its subtree. Each other child
     * goes back through drawObject, so masks and nested containers are handled.
     */
    private fun drawContainer(container: DisplayObjectContainer) {
        val children = container.children
        for (i in children.indices) {
            val doc = children[i] as DisplayObject
            if (!doc.isWorldVisible()) continue
            drawObject(doc)
        }
    }

    /**
     * Flushes, then renders the node with no override matrix or root clip rect, and restores both
     * for the objects drawn after it.
     */
    private fun drawNode(node: Renderable) {
        flush()
        val oldMatrix = renderer.matrix
        val oldRoot = renderer.root
        renderer.matrix = null
        renderer.root = null
        node.render(renderer)
        renderer.matrix = oldMatrix
        renderer.root = oldRoot
        drawCount++
    }

    /**
     * Queues a flat-colored quad: the light slots are zeroed and covers supplies RGBA per corner.
     * It leaves boundTexture as it is, so the quad can join a batch of sprites.
     */
    private fun drawShape(shape: ColorQuad) {
        var clipRect = renderer.root
        if (clipRect == null) {
            clipRect = shape.getWorldClipRect()
        }
        checkNotNull(clipRect)
        val blendMode = shape.blendMode
        val filtering = shape.filtering
        // A full batch, or any change of blend mode, filtering or clip rect (compared with
        // almostEquals), closes the current batch, because one draw call uses one GL state.
        if (batchQuadCount >= MAX_QUADS) {
            flush()
        } else if (lastBlendMode != -1 && lastBlendMode != blendMode) {
            flush()
        } else if (lastFiltering != filtering) {
            flush()
        } else if (this.clipRect != null && !(this.clipRect as Rectangle).almostEquals(clipRect)) flush()
        val vertices = shape.vertices
        val covers = shape.covers
        /*
			0 - 1
			|   |
			3 - 2
		*/
        val vx0 = vertices!![0]
        val vy0 = vertices[1]
        val vx1 = vertices[2]
        val vy1 = vertices[3]
        val vx2 = vertices[4]
        val vy2 = vertices[5]
        val vx3 = vertices[6]
        val vy3 = vertices[7]
        val transform = shape.getWorldTransform()
        var a: Float
        var b: Float
        var tx: Float
        var c: Float
        var d: Float
        var ty: Float
        // Combines the override matrix with the world transform, both as 2×3 affine rows [a b tx;
        // c d ty], giving matrix × transform. For example, a matrix translating x by 10 and a
        // transform scaling by 2 give a=2, d=2, tx=10, so corner (5,3) maps to (20,6).
        val matrix = renderer.matrix
        if (matrix != null) {
            a = matrix[0] * transform[0] + matrix[1] * transform[3]
            b = matrix[0] * transform[1] + matrix[1] * transform[4]
            tx = matrix[0] * transform[2] + matrix[1] * transform[5] + matrix[2]
            c = matrix[3] * transform[0] + matrix[4] * transform[3]
            d = matrix[3] * transform[1] + matrix[4] * transform[4]
            ty = matrix[3] * transform[2] + matrix[4] * transform[5] + matrix[5]
        } else {
            a = transform[0]
            c = transform[3]
            b = transform[1]
            d = transform[4]
            tx = transform[2]
            ty = transform[5]
        }
        val alpha = shape.getWorldAlpha()
        // Each quad takes 48 floats starting at batchQuadCount × 48. Per vertex, slots 0-1 hold
        // position, 4-7 light RGBA and 8-11 cover RGBA.
        var vIndex = batchQuadCount * 12 * 4
        vertexData[vIndex + 0 + 0] = vx0 * a + vy0 * b + tx
        vertexData[vIndex + 0 + 1] = vx0 * c + vy0 * d + ty
        vertexData[vIndex + 0 + 4] = 0f
        vertexData[vIndex + 0 + 5] = 0f
        vertexData[vIndex + 0 + 6] = 0f
        vertexData[vIndex + 0 + 7] = 0f
        vertexData[vIndex + 0 + 8] = covers[0]
        vertexData[vIndex + 0 + 9] = covers[1]
        vertexData[vIndex + 0 + 10] = covers[2]
        // Only the cover alpha is scaled by world alpha; for example, cover alpha 0.8 under world
        // alpha 0.5 gives 0.4.
        vertexData[vIndex + 0 + 11] = covers[3] * alpha
        vIndex += 12
        vertexData[vIndex + 0 + 0] = vx1 * a + vy1 * b + tx
        vertexData[vIndex + 0 + 1] = vx1 * c + vy1 * d + ty
        vertexData[vIndex + 0 + 4] = 0f
        vertexData[vIndex + 0 + 5] = 0f
        vertexData[vIndex + 0 + 6] = 0f
        vertexData[vIndex + 0 + 7] = 0f
        vertexData[vIndex + 0 + 8] = covers[4]
        vertexData[vIndex + 0 + 9] = covers[5]
        vertexData[vIndex + 0 + 10] = covers[6]
        vertexData[vIndex + 0 + 11] = covers[7] * alpha
        vIndex += 12
        vertexData[vIndex + 0 + 0] = vx2 * a + vy2 * b + tx
        vertexData[vIndex + 0 + 1] = vx2 * c + vy2 * d + ty
        vertexData[vIndex + 0 + 4] = 0f
        vertexData[vIndex + 0 + 5] = 0f
        vertexData[vIndex + 0 + 6] = 0f
        vertexData[vIndex + 0 + 7] = 0f
        vertexData[vIndex + 0 + 8] = covers[8]
        vertexData[vIndex + 0 + 9] = covers[9]
        vertexData[vIndex + 0 + 10] = covers[10]
        vertexData[vIndex + 0 + 11] = covers[11] * alpha
        vIndex += 12
        vertexData[vIndex + 0 + 0] = vx3 * a + vy3 * b + tx
        vertexData[vIndex + 0 + 1] = vx3 * c + vy3 * d + ty
        vertexData[vIndex + 0 + 4] = 0f
        vertexData[vIndex + 0 + 5] = 0f
        vertexData[vIndex + 0 + 6] = 0f
        vertexData[vIndex + 0 + 7] = 0f
        vertexData[vIndex + 0 + 8] = covers[12]
        vertexData[vIndex + 0 + 9] = covers[13]
        vertexData[vIndex + 0 + 10] = covers[14]
        vertexData[vIndex + 0 + 11] = covers[15] * alpha
        // Recorded after writing so the next quad's flush checks compare against this one.
        lastBlendMode = blendMode
        this.clipRect = clipRect
        lastFiltering = filtering
        // quadCount feeds the frame statistic, while flush resets batchQuadCount.
        batchQuadCount++
        quadCount++
    }

    /**
     * Queues a textured quad. Its texture, blend mode, filtering and clip rect become the batch
     * state that the next call checks.
     */
    private fun drawSprite(sprite: TextureQuad) {
        val subTexture = sprite.subTexture
        checkNotNull(subTexture)
        val frame = subTexture.frame
        val filtering = sprite.filtering
        var clipRect = renderer.root
        if (clipRect == null) {
            clipRect = sprite.getWorldClipRect()
        }
        checkNotNull(clipRect)
        val texture = subTexture.texture
        // non-bitmap textures get their V coordinates flipped
        val invertV = !texture.isBitmap
        val blendMode = sprite.blendMode
        if (batchQuadCount >= MAX_QUADS) {
            flush()
        } else if (boundTexture != null && boundTexture !== texture) flush() else if (lastBlendMode != -1 && lastBlendMode != blendMode) flush() else if (lastFiltering != filtering) flush() else if (this.clipRect != null && !this.clipRect!!.almostEquals(clipRect)) flush()
        val vertices = sprite.vertices
        /*
			0 - 1
			|   |
			3 - 2
		*/
        var vx0 = 0f
        var vy0 = 0f
        var vx1 = 0f
        var vy1 = 0f
        var vx2 = 0f
        var vy2 = 0f
        var vx3 = 0f
        var vy3 = 0f
        // Without explicit vertices, the quad spans the frame size from the origin; for example, a
        // 32×16 frame gives corners (0,0), (32,0), (32,16), (0,16).
        if (vertices != null) {
            vx0 = vertices[0]
            vy0 = vertices[1]
            vx1 = vertices[2]
            vy1 = vertices[3]
            vx2 = vertices[4]
            vy2 = vertices[5]
            vx3 = vertices[6]
            vy3 = vertices[7]
        } else {
            vx1 = frame.width.toFloat()
            vx2 = vx1
            vy2 = frame.height.toFloat()
            vy3 = vy2
        }
        val transform = sprite.getWorldTransform()
        var a: Float
        var b: Float
        var tx: Float
        var c: Float
        var d: Float
        var ty: Float
        val matrix = renderer.matrix
        if (matrix != null) {
            a = matrix[0] * transform[0] + matrix[1] * transform[3]
            b = matrix[0] * transform[1] + matrix[1] * transform[4]
            tx = matrix[0] * transform[2] + matrix[1] * transform[5] + matrix[2]
            c = matrix[3] * transform[0] + matrix[4] * transform[3]
            d = matrix[3] * transform[1] + matrix[4] * transform[4]
            ty = matrix[3] * transform[2] + matrix[4] * transform[5] + matrix[5]
        } else {
            a = transform[0]
            c = transform[3]
            b = transform[1]
            d = transform[4]
            tx = transform[2]
            ty = transform[5]
        }
        val bw = texture.width.toFloat()
        val bh = texture.height.toFloat()
        val lights = sprite.lights
        val covers = sprite.covers
        // Light alpha per corner is scaled by world alpha and renderer.scaleFactor; unlike in
        // drawShape, cover values are copied unscaled.
        val sceneAlpha = sprite.getWorldAlpha() * renderer.scaleFactor
        var vIndex = batchQuadCount * 12 * 4
        // Both guards record the sprite, its parent and vIndex in ErrorReporter and then throw.
        // checkNotNull throws first if the sprite has no parent.
        if (batchQuadCount > 50000) {
            ErrorReporter.putInt("vIndex", vIndex)
            ErrorReporter.putString("sprite.name", sprite.name)
            ErrorReporter.putString("sprite", sprite.toString())
            val parent = checkNotNull(sprite.parent)
            ErrorReporter.putString("parent.name", parent.name)
            ErrorReporter.putString("parent", sprite.parent.toString())
            throw IllegalStateException("too many myQuadCounts=" + batchQuadCount)
        }
        if (vIndex > 100000) {
            ErrorReporter.putInt("vIndex", vIndex)
            ErrorReporter.putString("sprite.name", sprite.name)
            ErrorReporter.putString("sprite", sprite.toString())
            val parent = checkNotNull(sprite.parent)
            ErrorReporter.putString("parent.name", parent.name)
            ErrorReporter.putString("parent", sprite.parent.toString())
            throw IllegalStateException("The index is too big")
        }
        vertexData[vIndex + 0 + 0] = vx0 * a + vy0 * b + tx
        vertexData[vIndex + 0 + 1] = vx0 * c + vy0 * d + ty
        // UV is the frame position in texture pixels divided by the texture size. For example, a
        // 256-wide texture with frame left 64 and width 32 gives u 0.25 at corners 0 and 3, and
        // 0.375 at corners 1 and 2.
        var u = frame.left / bw
        var v = frame.top / bh
        vertexData[vIndex + 0 + 2] = u
        // With invertV, v is mirrored as 1 - v, so 0.25 becomes 0.75.
        vertexData[vIndex + 0 + 3] = if (invertV) 1 - v else v
        vertexData[vIndex + 0 + 4] = lights[0]
        vertexData[vIndex + 0 + 5] = lights[1]
        vertexData[vIndex + 0 + 6] = lights[2]
        vertexData[vIndex + 0 + 7] = lights[3] * sceneAlpha
        vertexData[vIndex + 0 + 8] = covers[0]
        vertexData[vIndex + 0 + 9] = covers[1]
        vertexData[vIndex + 0 + 10] = covers[2]
        vertexData[vIndex + 0 + 11] = covers[3]
        vIndex += 12
        vertexData[vIndex + 0 + 0] = vx1 * a + vy1 * b + tx
        vertexData[vIndex + 0 + 1] = vx1 * c + vy1 * d + ty
        u = (frame.left + frame.width) / bw
        v = frame.top / bh
        vertexData[vIndex + 0 + 2] = u
        vertexData[vIndex + 0 + 3] = if (invertV) 1 - v else v
        vertexData[vIndex + 0 + 4] = lights[4]
        vertexData[vIndex + 0 + 5] = lights[5]
        vertexData[vIndex + 0 + 6] = lights[6]
        vertexData[vIndex + 0 + 7] = lights[7] * sceneAlpha
        vertexData[vIndex + 0 + 8] = covers[4]
        vertexData[vIndex + 0 + 9] = covers[5]
        vertexData[vIndex + 0 + 10] = covers[6]
        vertexData[vIndex + 0 + 11] = covers[7]
        vIndex += 12
        vertexData[vIndex + 0 + 0] = vx2 * a + vy2 * b + tx
        vertexData[vIndex + 0 + 1] = vx2 * c + vy2 * d + ty
        u = (frame.left + frame.width) / bw
        v = (frame.top + frame.height) / bh
        vertexData[vIndex + 0 + 2] = u
        vertexData[vIndex + 0 + 3] = if (invertV) 1 - v else v
        vertexData[vIndex + 0 + 4] = lights[8]
        vertexData[vIndex + 0 + 5] = lights[9]
        vertexData[vIndex + 0 + 6] = lights[10]
        vertexData[vIndex + 0 + 7] = lights[11] * sceneAlpha
        vertexData[vIndex + 0 + 8] = covers[8]
        vertexData[vIndex + 0 + 9] = covers[9]
        vertexData[vIndex + 0 + 10] = covers[10]
        vertexData[vIndex + 0 + 11] = covers[11]
        vIndex += 12
        vertexData[vIndex + 0 + 0] = vx3 * a + vy3 * b + tx
        vertexData[vIndex + 0 + 1] = vx3 * c + vy3 * d + ty
        u = frame.left / bw
        v = (frame.top + frame.height) / bh
        vertexData[vIndex + 0 + 2] = u
        vertexData[vIndex + 0 + 3] = if (invertV) 1 - v else v
        vertexData[vIndex + 0 + 4] = lights[12]
        vertexData[vIndex + 0 + 5] = lights[13]
        vertexData[vIndex + 0 + 6] = lights[14]
        vertexData[vIndex + 0 + 7] = lights[15] * sceneAlpha
        vertexData[vIndex + 0 + 8] = covers[12]
        vertexData[vIndex + 0 + 9] = covers[13]
        vertexData[vIndex + 0 + 10] = covers[14]
        vertexData[vIndex + 0 + 11] = covers[15]
        // The cast throws if the texture is not a GlTexture; flush binds this texture to unit 0.
        boundTexture = texture as GlTexture
        lastBlendMode = blendMode
        lastFiltering = filtering
        this.clipRect = clipRect
        batchQuadCount++
        quadCount++
    }

    /**
     * Created on first call and then cached; getDiscardShader works the same way.
     */
    private fun getShader(): Shader {
        if (shader == null) shader = createShader(false)
        return shader as Shader
    }

    private fun getDiscardShader(): Shader {
        if (discardShader == null) discardShader = createShader(true)
        return discardShader as Shader
    }

    /**
     * flush binds currentShader, so queued quads must be flushed before switching shaders, or they
     * draw with the new one.
     */
    private fun useShader(shader: Shader) {
        currentShader = shader
        shader.bind()
    }

    /**
     * Resets the position and limit of both buffers; their contents are kept.
     */
    fun clearBuffers() {
        vertexBuffer.clear()
        indexBuffer.clear()
    }

    /**
     * Renders the current batch
     */
    fun flush() {
        // With an empty batch there is nothing to draw, and the state fields are left as they are.
        if (batchQuadCount == 0) return
        boundTexture?.let {
            // A texture that is not loaded drops the queued quads without drawing them;
            // lastBlendMode and lastFiltering are kept.
            if (!it.isLoaded) {
                batchQuadCount = 0
                boundTexture = null
                clipRect = null
                return
            }
            it.bind(0)
        }
        drawCount++
        GLES20.glEnable(GLES20.GL_BLEND)
        // Blend mode 0 is normal alpha blending, and with renderer.invalidated the alpha channel
        // uses ONE, ONE_MINUS_SRC_ALPHA instead. Any other mode blends additively with SRC_ALPHA,
        // ONE.
        if (lastBlendMode == 0) {
            if (renderer.invalidated) {
                GLES20.glBlendFuncSeparate(
                    GLES20.GL_SRC_ALPHA,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    GLES20.GL_ONE,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA
                )
            } else {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            }
        } else GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
        clipRect?.let {
            // The loop runs at most once; as in drawCustom, a non-positive area skips the scissor.
            bc@ for (clipRect in listOf(it)) {
                if (!(clipRect.area > 0)) continue@bc
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
                val y = renderer.mvMatrix[5].toDouble()
                val m = MathUtils.toInt(-2 / y)
                GLES20.glScissor(
                    clipRect.left.toInt(),
                    m - clipRect.top.toInt() - clipRect.height.toInt(),
                    clipRect.width.toInt(),
                    clipRect.height.toInt()
                )
            }
        }
        // Throws while currentShader is null, that is, before the first useShader call.
        val current = checkNotNull(currentShader)
        current.bind()
        current.setMatrix3("uMVMatrix", renderer.mvMatrix, 1)
        // Start Rendering
        GLES20.glEnableVertexAttribArray(0) // enable
        GLES20.glEnableVertexAttribArray(1) // enable
        GLES20.glEnableVertexAttribArray(2)
        GLES20.glEnableVertexAttribArray(3)
        vertexBuffer.position(0)
        // Copies only the queued floats, batchQuadCount × 48.
        vertexBuffer.put(vertexData, 0, batchQuadCount * 12 * 4)
        // 12 floats per vertex: x, y, u, v, light rgba, cover rgba
        val Stride = 4 * 4 * 3
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, Stride, vertexBuffer.position(0))
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, Stride, vertexBuffer.position(2))
        GLES20.glVertexAttribPointer(2, 4, GLES20.GL_FLOAT, false, Stride, vertexBuffer.position(4))
        GLES20.glVertexAttribPointer(
            3,
            4,
            GLES20.GL_FLOAT,
            false,
            Stride,
            vertexBuffer.position(8)
        )
        // Draws batchQuadCount × 6 indices from the fixed index buffer; for example, 10 quads give
        // 60 indices over 40 vertices.
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES,
            batchQuadCount * 6,
            GLES20.GL_UNSIGNED_SHORT,
            indexBuffer
        )
        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(2)
        GLES20.glDisableVertexAttribArray(3)
        // Unbind Texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // Disables the scissor only under the same area test that enabled it.
        bc@ for (clipRect in listOfNotNull(clipRect)) {
            if (!(clipRect.area > 0)) continue@bc
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }
        // Clearing the batch state lets the next quad start a new batch with no texture or clip
        // rect.
        batchQuadCount = 0
        boundTexture = null
        clipRect = null
    }

    /**
     * Both getters return totals from the last finished frame, not the frame in progress.
     */
    fun getDrawCount(): Int {
        return lastDrawCount
     }

    fun getQuadCount(): Int {
        return lastQuadCount
    }

    /**
     * Clears the screen and renders the stage in batches
     */
    fun drawFrame() {
        // Throws if the renderer has no stage.
        val stage = renderer.stage
        checkNotNull(stage)
        quadCount = 0
        GLES20.glClearColor(
            stage.backgroundColor[0],
            stage.backgroundColor[1],
            stage.backgroundColor[2],
            1f
        )
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // drawCount rotates at the start of the frame, while quadCount rotates after the final
        // flush at its end.
        lastDrawCount = drawCount
        drawCount = 0
        // A shader must be current before any flush, since flush requires currentShader.
        useShader(getShader())
        val children = stage.children
        for (i in children.indices) {
            val doc = children[i] as DisplayObject
            if (!doc.isWorldVisible()) continue
            drawObject(doc)
        }
        // Draws whatever the last objects left queued.
        flush()
        renderer.onResume()
        lastQuadCount = quadCount
        quadCount = 0
    }

    /**
     * Draws an object and then its subtree. With a mask, the mask is first drawn into the stencil
     * buffer only, and the object then draws only where the stencil value is above 0.
     */
    fun drawObject(dob: DisplayObject) {
        val mask = dob.mask
        if (mask != null) {
            // end drawing the current sprites, as we need to start drawing the requested mask instead
            flush()
            // init the stencil buffer
            GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT)
            // Color writes are off, so the mask only raises the stencil value of each pixel it
            // covers (GL_INCR on pass).
            GLES20.glColorMask(false, false, false, false)
            GLES20.glStencilOp(
                GLES20.GL_KEEP,
                GLES20.GL_KEEP,
                GLES20.GL_INCR
            )
            // With GL_ALWAYS, ref 0 and mask 0, every mask fragment passes and increments the
            // stencil.
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0)
            GLES20.glEnable(GLES20.GL_STENCIL_TEST)
            useShader(getDiscardShader())
            drawObject(mask)
            // Flushes the mask quads while the discard shader and the stencil setup are still
            // active.
            flush()
            useShader(getShader())
            GLES20.glColorMask(true, true, true, true)
            // Passes where 0 < the stencil value, that is, only on pixels the mask touched.
            GLES20.glStencilFunc(GLES20.GL_LESS, 0, -1)
            val glError = GLES20.glGetError()
            if (glError != GLES20.GL_NO_ERROR) {
                Log2.e("Error: " + glError)
            }
        }
        when {
            // The first matching type is queued or drawn. The Renderable or container check below
            // also runs, so one object can draw its own quad and then its children.
            dob is ColorQuad -> {
                drawShape(dob)
            }

            dob is TextureQuad -> {
                drawSprite(dob)
            }

            dob is GlSpriteBase -> {
                drawCustom(dob)
            }
        }
        if (dob is Renderable) {
            drawNode(dob)
        } else if (dob is DisplayObjectContainer) {
            drawContainer(dob)
        }
        // Flushes the masked content before the stencil test is turned off, so that content is
        // still clipped.
        if (mask != null) {
            flush()
            GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        }
        // This second flush finds an empty batch and returns.
        if (mask != null) {
            flush()
        }
    }

    init {
        // Runs after the property initializers above, so vertexData and indexData already exist;
        // each float takes 4 bytes.
        vertexBuffer =
            ByteBuffer.allocateDirect(vertexData.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        indexBuffer = createIndexBuffer()
    }

    companion object {
        /**
         * 2048 quads give 8192 vertices, within the unsigned short index range; the value also
         * sizes vertexData and indexData.
         */
        private const val MAX_QUADS = 2048
    }
}
