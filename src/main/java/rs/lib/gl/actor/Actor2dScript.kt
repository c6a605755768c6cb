/*
 * Script bound to one Actor2d that receives its motion and tap events; taps go first to an
 * Actor2dScript sub-script, then to the doTap hook.
 */
package rs.lib.gl.actor

import rs.lib.mp.pixi.PixiEvent
import rs.lib.script.Script

open class Actor2dScript(@JvmField var actor: Actor2d) : Script() {

    open fun doMotion(e: PixiEvent) {
        // override me please
    }

    protected open fun doTap(e: PixiEvent) {
        // override me please
    }

    fun motion(e: PixiEvent) {
        doMotion(e)
    }

    open fun tap(e: PixiEvent) {
        val s = subScript
        if (s != null && s is Actor2dScript) {
            s.tap(e)
        }

        doTap(e)
    }
}
