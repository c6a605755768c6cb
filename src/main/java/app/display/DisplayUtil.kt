/*
 * Copies display-object trees and provides small helpers for measuring, validating and ancestry
 * checks. clone recurses through containers and rebuilds each node from its texture data, copying
 * name, position and pivot, plus size for quads. A node of any unhandled type is logged and yields
 * null. getBounds measures a node and returns a rectangle centred on that measurement, and
 * isDescendant walks parent links upward. The object holds no state, so its calls can come in any
 * order.
 */
package app.display

import app.config2.Log2
import app.device.DeviceInfo
import app.util.IndexUtil
import rs.lib.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObjectUtils
import rs.lib.mp.pixi.Matrix2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SubTextureMovieClip
import rs.lib.mp.pixi.TextureQuad

object DisplayUtil {
    fun clone(dob: DisplayObject): DisplayObject? {
        // The order of these checks matters: TextureQuad is assignable to DisplayObjectContainer
        // (NineSliceContainer stores quads in container fields), so testing the container branch
        // first would rebuild a quad as an empty plain container. Properties not set here, such as
        // scale, are left as the new object's constructor sets them.
        if (dob is SubTextureMovieClip) {
            val result = SubTextureMovieClip(dob.subTextures)
            result.name = dob.name
            result.x = dob.x
            result.y = dob.y
            result.pivotX = dob.pivotX
            result.pivotY = dob.pivotY
            return result
        } else if (dob is TextureQuad) {
            val result = TextureQuad(dob.subTexture)
            result.name = dob.name
            result.x = dob.x
            result.y = dob.y
            result.setSize(dob.width, dob.height)
            result.pivotX = dob.pivotX
            result.pivotY = dob.pivotY
            return result
        } else if (dob is DisplayObjectContainer) {
            val result = DisplayObjectContainer()

            result.name = dob.name
            result.x = dob.x
            result.y = dob.y
            result.pivotX = dob.pivotX
            result.pivotY = dob.pivotY

            for (child in dob.children) {
                // An unsupported child makes clone return null, and checkNotNull then throws
                // IllegalStateException, so one bad descendant aborts the whole copy rather than
                // being dropped.
                val cloned = checkNotNull(clone(child))
                result.addChild(cloned)
            }

            return result
        } else {
            Log2.i("DisplayUtil.clone() unexpected dob type")
            return null
        }
    }

    /**
     * Returns a rectangle centered on the measured bounds of [dob], each side limited against 30 density pixels.
     */
    fun getBounds(dob: DisplayObject): Rectangle {
        val b = Matrix2();
        DisplayObjectUtils.measureBounds(dob, b)
        val width = IndexUtil.limit(b.a, DeviceInfo.density * 30)
        val height = IndexUtil.limit(b.b, DeviceInfo.density * 30)
        return Rectangle(b.a / 2 - width / 2, b.b / 2 - height / 2, width, height)
    }

    fun validate2(dob: DisplayObject) {
        if (dob is UiControl) {
            dob.validate()
        }
    }

    /**
     * Climbs from node through its parent links and compares by identity. A node that is the
     * container itself counts as a descendant, while a null node, or reaching the top without a
     * match, gives false.
     */
    fun isDescendant(container: DisplayObject, node: DisplayObject?): Boolean {
        var current = node
        while (current != null) {
            if (current === container) {
                return true
            }
            current = current.parent
        }
        return false
    }
}
