package app.gradient

import rs.lib.mp.pixi.DisplayObject

/**
 * Puts a color transform on a display object (and through it on its subtree).
 */
object ColorTransforms {
    /**
     * Copies the transform into the object's own transform; a null object is skipped.
     */
    @JvmStatic
    fun apply(dob: DisplayObject?, colorTransform: FloatArray?) {
        if (dob == null) return
        dob.setColorTransform(colorTransform)
    }

    @JvmStatic
    fun applyTransform(dob: DisplayObject?, colorTransform: FloatArray?) = apply(dob, colorTransform)
}
