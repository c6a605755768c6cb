/*
 * Reads one record's string fields in place from a FlatBuffers buffer. Each getter looks up its
 * vtable slot and decodes the string on every call. AssetList.asset positions an instance with
 * __assign, and it can later be moved to another record.
 */
package app.evrolio

import com.google.flatbuffers.Table
import java.nio.ByteBuffer

class Asset : Table() {
    fun __init(i: Int, _bb: ByteBuffer) {
        bb_pos = i
        bb = _bb
    }

    /**
     * Returns the same instance, so one Asset can be reused while walking many records.
     */
    fun __assign(i: Int, _bb: ByteBuffer): Asset {
        __init(i, _bb)
        return this
    }

    val caption: String?
        get() {
            // A zero offset means the field was not written, and these optional getters return
            // null for it.
            val o = __offset(14)
            return if (o != 0) __string(o + bb_pos) else null
        }

    val note: String?
        get() {
            val o = __offset(16)
            return if (o != 0) __string(o + bb_pos) else null
        }

    val author: String?
        get() {
            val o = __offset(12)
            return if (o != 0) __string(o + bb_pos) else null
        }

    val unit: String
        get() {
            val o = __offset(8)
            return __string(o + bb_pos)
        }

    val tag: String?
        get() {
            val o = __offset(10)
            return if (o != 0) __string(o + bb_pos) else null
        }

    val code: String?
        get() {
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else null
        }

    val summary: String?
        get() {
            val o = __offset(6)
            return if (o != 0) __string(o + bb_pos) else null
        }

    companion object {
    }
}
