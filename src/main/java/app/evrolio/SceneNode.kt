/*
 * Views one node of a tree stored in a FlatBuffers buffer. A node holds string attributes, a
 * vector of child SceneNode tables, a vector of NodeRef tables and a single main NodeRef.
 * getRootAs positions the root, and each child is reached by index through children, so the tree
 * is walked without copying it.
 */
package app.evrolio

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SceneNode : Table() {
    fun __init(i: Int, _bb: ByteBuffer) {
        bb_pos = i
        bb = _bb
    }

    fun __assign(i: Int, _bb: ByteBuffer): SceneNode {
        __init(i, _bb)
        return this
    }

    val label: String?
        get() {
            val o = __offset(26)
            return if (o != 0) __string(o + bb_pos) else null
        }

    /**
     * The non-null form throws IllegalStateException when the node has no ref vector. j must stay
     * below refSize, because no bound is checked.
     */
    fun ref(j: Int): NodeRef = checkNotNull(ref(NodeRef(), j))
    fun ref(obj: NodeRef, j: Int): NodeRef? {
        val o = __offset(24);
        return if (o != 0) {
            // Element j's 4-byte offset sits at the vector start plus 4 times j. Passing obj lets
            // callers reuse one NodeRef while iterating.
            val a = __vector(o) + j * 4; obj.__assign(__indirect(
                a
            ), bb)
        } else {
            null
        }
    }

    val refSize: Int
        get() {
            val o = __offset(24); return if (o != 0) __vector_len(o) else 0
        }

    val tag: String?
        get() {
            val o = __offset(8)
            return if (o != 0) __string(o + bb_pos) else null
        }

    /**
     * Children are SceneNode tables themselves, so recursing over childrenSize walks the whole
     * tree.
     */
    fun children(j: Int): SceneNode = checkNotNull(children(SceneNode(), j))
    fun children(obj: SceneNode, j: Int): SceneNode? {
        val o = __offset(20)
        return if (o != 0) {
            val a = __vector(o) + j * 4; obj.__assign(__indirect(
                a
            ), bb)
        } else {
            null
        }
    }

    val childrenSize: Int
        get() {
            val o = __offset(20); return if (o != 0) __vector_len(o) else 0
        }

    val kind: String?
        get() {
            val o = __offset(12)
            return if (o != 0) __string(o + bb_pos) else null
        }

    val category: String?
        get() {
            val o = __offset(14)
            return if (o != 0) __string(o + bb_pos) else null
        }

    fun main(obj: NodeRef = NodeRef()): NodeRef? {
        val o = __offset(22)
        // Unlike the vectors, main is one table referenced directly from the field, so __indirect
        // is applied to the field's own position. The default argument allocates a new NodeRef on
        // each call.
        return if (o != 0) obj.__assign(__indirect(o + bb_pos), bb) else null
    }

    val path: String?
        get() {
            val o = __offset(18)
            return if (o != 0) __string(o + bb_pos) else null
        }

    val description: String?
        get() {
            val o = __offset(16)
            return if (o != 0) __string(o + bb_pos) else null
        }

    val color: String?
        get() {
            val o = __offset(10)
            return if (o != 0) __string(o + bb_pos) else null
        }

    val alias: String?
        get() {
            val o = __offset(6)
            return if (o != 0) __string(o + bb_pos) else null
        }

    val type: String?
        get() {
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else null
        }

    companion object {
        fun getRootAs(_bb: ByteBuffer) = getRootAs(_bb, SceneNode())
        fun getRootAs(_bb: ByteBuffer, obj: SceneNode): SceneNode {
            // Sets the buffer's byte order to little-endian before reading the root offset
            // relative to its current position.
            _bb.order(ByteOrder.LITTLE_ENDIAN); return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)
        }
    }
}
