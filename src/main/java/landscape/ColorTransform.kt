@file:JvmName("ColorTransform")

package landscape

import app.landscape4.LandscapeContext
import rs.lib.mp.pixi.DisplayObject

/**
 * Lights the object as the landscape's light and fog show a thing at that distance, made of that
 * material ("ground", "snow", ...): the context fills the object's colour transform, then the
 * object applies it.
 */
fun DisplayObject.applyColorTransform(context: LandscapeContext, distance: Float, material: String? = "ground") {
    val colorTransform = requestColorTransform()
    context.applyColorTransform(colorTransform, distance, material)
    applyColorTransform()
}
