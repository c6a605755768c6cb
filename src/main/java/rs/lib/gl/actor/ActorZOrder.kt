/*
 * Reorders a container's children so that those with a larger pseudoZ come first. It does this in
 * place, one position at a time, and leaves children whose own pseudoZ is NaN where they are.
 */
package rs.lib.gl.actor

import core.Logger
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

object ActorZOrder {
    /**
     * Sort children of the given display object container by property pseudo z.
     * Objects with greater pseudo Z are going first.
     */
    @JvmStatic
    fun sortByPseudoZ(container: DisplayObjectContainer) {
        val len = container.children.size

        // For each index i, the loop scans i..len-1 for a child whose pseudoZ is strictly greater
        // than the child at i, and inserts that child at i's index. For example, [1,3,2] becomes
        // [3,1,2], then [3,2,1]. A NaN pseudoZ never compares greater, so it is never picked as
        // the larger one.
        for (i in 0 until len) {
            val a = container.getChildAt(i)
            val aPseudoZ = a.pseudoZ
            if (aPseudoZ.isNaN()) continue
            var max = aPseudoZ
            var maxItem: DisplayObject? = null

            if (i < len) {
                var j = i
                while (true) {
                    val b = container.getChildAt(j)
                    val bPseudoZ = b.pseudoZ
                    if (bPseudoZ > max) {
                        max = bPseudoZ
                        maxItem = b
                    }
                    j++
                    if (j >= len) {
                        break
                    }
                }
            }

            if (maxItem == null) continue
            if (maxItem === a) {
                Logger.warn("unexpected")
            }
            container.addChildAt(maxItem, container.children.indexOf(a))
        }
    }

}
