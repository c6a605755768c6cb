/*
 * Base for landscape load tasks; landscape is lateinit, so it must be set before it is read.
 */
package yo.lib.gl.stage.landscape

import app.landscape4.LandscapeContext
import rs.lib.task2.Task
import yo.lib.mp.gl.landscape.core.Landscape

open class LandscapeLoadTask(protected var context: LandscapeContext, var landscapeId: String) : Task() {

    lateinit var landscape: Landscape
}
