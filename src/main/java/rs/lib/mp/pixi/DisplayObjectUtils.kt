/*
 * Static helpers for display-object trees: a recursive text dump for debugging, bounds
 * measurement, path lookup, attach/detach, and sizing that acts only on Transformable objects.
 * describe and measureBounds are entry points that walk the tree through the private recursive
 * helpers, and getChildByPath recurses one path segment at a time. No state is kept between calls.
 */
package rs.lib.mp.pixi

import app.config2.Log2
import rs.lib.mp.gl.display.ValidatedDisplayObject

object DisplayObjectUtils {
    /**
     * Writes one line per object prefixed by s, then appends each container child's text with two
     * more spaces of indent, so depth shows as indentation.
     */
    private fun buildDescription(c: DisplayObject, s: String, f: Float): String {
        var result = "" + s
        if(!c.isVisible) {
            result += "[INVISIBLE]"
        }
        val name = c.name
        val z = c is SubTextureMovieClip
        if (z) {
            result += "[MovieClip] "
        }

        // If formatting the name and position fails, a warning is logged and the line goes on
        // without that part.
        try {
            result += "$name, x=${c.x}, y=${c.y}"
        } catch (e: RuntimeException) {
            Log2.warning("$e o.x=${c.x}, o.y=${c.y}, name=$name")
        }

        if(c is TextureQuad) {
            result += ", width=${c.width}, height=${c.height}"
        }

        if(c.pivotX != 0f || c.pivotY != 0f) {
            result += ", pivotX=" + c.pivotX + ", pivotY=" + c.pivotY
        }
        // Rotation is stored in radians and printed in degrees, e.g. PI/2 prints as 90.0.
        if (!c.rotation.isNaN() && c.rotation != 0f) {
            result += ", angle=" + c.rotation.toDouble() * 180.0 / Math.PI
        }
        if(!c.pseudoZ.isNaN()) {
            result += ", pseudoZ=" + c.pseudoZ
        }

        if (c is ValidatedDisplayObject) {
            result += ", size: " + c.width + ", " + c.height
        }

        if(z) {
            c as SubTextureMovieClip
            result += ", currentFrame=" + c.frameIndex + ", numFrames=" + c.frameCount
        }

        if(c.alpha != 1f) {
            result += ", alpha=" + c.alpha
        }
        val sx = c.scaleX
        val sy = c.scaleY
        if(sx != 1f || sy != 1f)  {
            // Scale goes on its own line under the object, with the same indent prefix.
            result += "\n$s" + "scaleX=$sx, scaleY=$sy"
        }
        result += "\n"
        if(c is DisplayObjectContainer) {
            for (ch in c.children) {
                result += buildDescription(ch, s + "  ", f + 1f)
            }
        }
        return result
    }

    /**
     * Grows outSize to cover this object and each visible descendant; hidden subtrees are skipped
     * whole.
     */
    private fun expandBounds(dob: DisplayObject, outSize: Matrix2) {
        // Keeps the larger of the current and the object's own size and ignores position, so a
        // 100x50 parent with an 80x120 child yields 100x120; objects that are not Transformable
        // count as 0.
        outSize.width = outSize.width.coerceAtLeast(widthOf(dob))
        outSize.height = outSize.height.coerceAtLeast(heightOf(dob))
        (dob as? DisplayObjectContainer)?.let {
            for(i in 0 until it.children.size) {
                val c = it.children[i]
                // The object passed in is always measured; visibility only decides which children
                // are descended into.
                if(c.isVisible) {
                    expandBounds(c, outSize)
                }
            }

        }
    }

    @JvmStatic
    fun setChildAttachedAtEnd(parent: DisplayObjectContainer?, child: DisplayObject?, attached: Boolean) {
        setChildAttachedAt(parent, child, attached)
    }

    @JvmStatic
    fun setChildAttachedAt(parent: DisplayObjectContainer?, child: DisplayObject?, attached: Boolean, index: Int = -1) {
        if(child == null) return
        if(parent == null) {
            Log2.warning("UiUtil.nest(), parent is null")
            return
        }

        // Returns early when the child is already in the requested state; attachment is judged by
        // having any parent, not by belonging to this parent.
        if(attached == (child.parent != null)) return
        if(attached) {
            // The default index of -1 appends at the end; any other value inserts at that
            // position.
            if(index == -1) {
                parent.addChild(child)
            } else {
                parent.addChildAt(child, index)
            }
            return
        }

        parent.removeChild(child)
    }

    fun getChildByPath(c: DisplayObject?, path: String): DisplayObject? {
        if(c !is DisplayObjectContainer) return null
        var path = path;
        var childPath: String? = null
        // Only the first slash splits, so "a/b/c" looks up "a" and recurses with "b/c"; a missing
        // or non-container segment makes the recursion return null.
        val i = path.indexOf("/")
        if(i != -1) {
            val name = path.substring(0, i)
            childPath = path.substring(i + 1)
            path = name
        }
        val child = c.getChildByNameOrNull(path)
        if(childPath == null) return child
        return getChildByPath(child, childPath)
    }

    fun getSpriteByPath(parent: DisplayObject, path: String): TextureQuad? {
        val c = getChildByPath(parent , path)
                return (c as? TextureQuad)
    }

    fun widthOf(dob: DisplayObject): Float {
        return (dob as? Transformable)?.width ?: 0f
    }

    fun heightOf(dob: DisplayObject): Float {
        return (dob as? Transformable)?.height ?: 0f
    }

    fun setSizedWidth(dob: DisplayObject, width: Float) {
        (dob as? Transformable)?.setWidth(width)
    }

    fun setSizedHeight(dob: DisplayObject, height: Float) {
        (dob as? Transformable)?.setHeight(height)
    }

    fun setSizedSize(c: DisplayObject?, width: Float, height: Float) {
        if(c == null) return
        (c as? Transformable)?.setSize(width, height)
    }

    fun describe(o: DisplayObject): String {
        return buildDescription(o, "", 1f)
    }

    @JvmStatic
    fun measureBounds(dob: DisplayObject, outSize: Matrix2) {
        // Resetting to zero first makes the result the largest size in the tree rather than a
        // value grown from the previous contents.
        outSize.width = 0f
        outSize.height = 0f
        expandBounds(dob, outSize)
    }

    fun setBoundsRect(dob: DisplayObject, x: Int, y: Int, width: Int, height: Int) {
        dob.x = x.toFloat()
        dob.y = y.toFloat()
        setSizedSize(dob, width.toFloat(), height.toFloat())
    }
}
