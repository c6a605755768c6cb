package rs.lib.mp.fb

/**
 * Keeps the tree node a display object was built from (in DisplayObject.data), so that its
 * children can be built later by name.
 */
class MpFbDisplayObjectHolder(val dob: MpFbDisplayObject) {
    /**
     * The first descendant of the node with the name, depth first; null when there is none.
     */
    fun findDob(name: String): MpFbDisplayObject? = find(dob, name)

    private fun find(node: MpFbDisplayObject, name: String): MpFbDisplayObject? {
        for (i in 0 until node.childCount) {
            val child = node.getChild(i)
            if (child.name == name) return child
            val found = find(child, name)
            if (found != null) return found
        }
        return null
    }
}
