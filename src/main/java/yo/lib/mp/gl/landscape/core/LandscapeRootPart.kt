/*
 * Top part of a landscape's part tree: it adds a new container named root to the landscape, uses
 * it as dob, and passes attach and detach down to child parts.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.DisplayObjectContainer

class LandscapeRootPart(landscape: Landscape) : LandscapePart() {
    init {
        this.landscape = landscape
        val root = DisplayObjectContainer()
        landscape.addChild(root)
        root.name = "root"
        dob = root
    }

    override fun attach() {
        isStarted = true
        isAttached = true
        attachChildren()
    }

    override fun detach() {
        isStarted = false
        isAttached = false
        detachChildren()
    }

    override fun dispose() {
        // Always takes index 0, so each child's dispose has to take it out of children for the
        // loop to end.
        while (children.size != 0) {
            val part = children[0] as LandscapePart
            part.dispose()
        }

        children = ArrayList()
    }
}
