package rs.lib.mp.pixi

import app.data.ControllerTask
import rs.lib.task2.CompositeTask

/**
 * A task that loads a sprite tree (a texture and the display-object tree cut from it) for the
 * renderer; spriteTree is set when it finishes with success.
 */
abstract class SpriteTreeLoadTask(val renderer: AbstractRenderer) : CompositeTask() {
    var spriteTree: SpriteTree? = null

    /**
     * The task that loads the display-object tree, once started.
     */
    var dobTree: ControllerTask? = null
}
