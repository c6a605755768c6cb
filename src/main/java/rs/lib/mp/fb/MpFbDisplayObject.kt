package rs.lib.mp.fb

import app.data.Controller
import app.data.Labels
import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * One node of a decoded display-object tree (a sprite tree): its type ("image", "movieClip" or a
 * container), name, placement attributes as text (null when absent), the texture region(s) it
 * shows and its children.
 *
 * A region is a [Labels] whose unit, symbol, subtitle and title hold the region's left, top,
 * width and height.
 */
class MpFbDisplayObject(
    val type: String?,
    val name: String?,
) : Controller(null) {
    var x: String? = null
    var y: String? = null
    var pivotX: String? = null
    var pivotY: String? = null
    var rotation: String? = null
    var alpha: String? = null

    /**
     * "true" for nodes that can be built on their own by key.
     */
    var named: String? = null

    /**
     * The single region of an image.
     */
    var region: Labels? = null

    private val regions = ArrayList<Labels>()
    private val children = ArrayList<MpFbDisplayObject>()

    val childCount: Int
        get() = children.size

    val regionCount: Int
        get() = regions.size

    fun getChild(index: Int): MpFbDisplayObject = children[index]

    fun regionAt(index: Int): Labels = regions[index]

    fun addChild(child: MpFbDisplayObject) {
        children.add(child)
    }

    fun addRegion(region: Labels) {
        regions.add(region)
    }

    /**
     * A region from pixel coordinates.
     */
    class Region(left: Float, top: Float, width: Float, height: Float) : Labels {
        private val left = left.toString()
        private val top = top.toString()
        private val width = width.toString()
        private val height = height.toString()

        override fun getUnit(): String = left
        override fun getSymbol(): String = top
        override fun getSubtitle(): String = width
        override fun getTitle(): String = height
    }

    /**
     * Reads the flatbuffer tables: a node is a table of strings (0 type, 1 name, 2 x, 3 y,
     * 4 pivotX, 5 pivotY, 6 rotation, 7 alpha, 8 named), 9 a region table, 10 a vector of region
     * tables and 11 a vector of child nodes; a region is a table of strings (0 left, 1 top,
     * 2 width, 3 height).
     */
    private class Node : Table() {
        fun init(i: Int, bb: ByteBuffer): Node {
            __reset(i, bb)
            return this
        }

        fun string(field: Int): String? {
            val o = __offset(4 + field * 2)
            return if (o != 0) __string(o + bb_pos) else null
        }

        fun table(field: Int): Int {
            val o = __offset(4 + field * 2)
            return if (o != 0) __indirect(o + bb_pos) else 0
        }

        fun vectorLength(field: Int): Int {
            val o = __offset(4 + field * 2)
            return if (o != 0) __vector_len(o) else 0
        }

        fun vectorTable(field: Int, j: Int): Int {
            val o = __offset(4 + field * 2)
            return __indirect(__vector(o) + j * 4)
        }
    }

    companion object {
        @JvmStatic
        fun parse(buffer: ByteBuffer): MpFbDisplayObject {
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            val root = buffer.getInt(buffer.position()) + buffer.position()
            return read(Node().init(root, buffer), buffer)
        }

        private fun readRegion(pos: Int, bb: ByteBuffer): Labels {
            val t = Node().init(pos, bb)
            return Region(
                t.string(0)?.toFloatOrNull() ?: 0f,
                t.string(1)?.toFloatOrNull() ?: 0f,
                t.string(2)?.toFloatOrNull() ?: 0f,
                t.string(3)?.toFloatOrNull() ?: 0f
            )
        }

        private fun read(node: Node, bb: ByteBuffer): MpFbDisplayObject {
            val result = MpFbDisplayObject(node.string(0), node.string(1))
            result.x = node.string(2)
            result.y = node.string(3)
            result.pivotX = node.string(4)
            result.pivotY = node.string(5)
            result.rotation = node.string(6)
            result.alpha = node.string(7)
            result.named = node.string(8)
            val region = node.table(9)
            if (region != 0) result.region = readRegion(region, bb)
            for (j in 0 until node.vectorLength(10)) {
                result.addRegion(readRegion(node.vectorTable(10, j), bb))
            }
            for (j in 0 until node.vectorLength(11)) {
                result.addChild(read(Node().init(node.vectorTable(11, j), bb), bb))
            }
            return result
        }
    }
}
