/*
 * Reads four string fields of a FlatBuffers table in place. Each getter resolves its vtable slot
 * and decodes the string on every access, and __assign sets the position.
 */
package app.evrolio

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

class NodeRef : Table() {
    fun __init(i: Int, _bb: ByteBuffer) {
        bb_pos = i
        bb = _bb
    }

    fun __assign(i: Int, _bb: ByteBuffer): NodeRef {
        __init(i, _bb)
        return this
    }

    val sourceName: String get() = { val o = __offset(10); __string(o + bb_pos) }()
    val displayName: String get() = { val o = __offset(8); __string(o + bb_pos) }()
    val fileName: String get() = { val o = __offset(4); __string(o + bb_pos) }()
    val keyName: String get() = { val o = __offset(6); __string(o + bb_pos) }()

    companion object {
    }
}
