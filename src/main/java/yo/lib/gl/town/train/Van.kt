package yo.lib.gl.town.train

import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * One car of a train, drawn from a symbol of the train sprite tree. attachX is the length of the
 * car from its coupling to the next one (px); the train lines its cars up by it.
 */
open class Van(@JvmField val train: Train, landscapeView: LandscapeView, dob: DisplayObject) : LandscapeActor(landscapeView, dob) {
    @JvmField
    var attachX = 0f

    init {
        setZOrderUpdateEnabled(true)
        toDisposeOnExit = true
    }
}
