/*
 * Views the root table of a FlatBuffers buffer as a vector of Asset tables. getRootAs positions
 * the view, assetSize gives the count, and asset(j) decodes element j.
 */
package app.evrolio

import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AssetList : Table() {
        fun __init(i: Int, _bb: ByteBuffer) {
            bb_pos = i
            bb = _bb
        }

        fun __assign(i: Int, _bb: ByteBuffer): AssetList {
            __init(i, _bb)
            return this
        }

        fun asset(obj: Asset, j: Int): Asset? {
            val o = __offset(10)
            return if (o != 0) {
                // Each vector slot holds a 4-byte relative offset, so element 2 sits 8 bytes past
                // the vector start. __indirect follows that offset to the Asset table.
                val a = __vector(o) + j * 4; obj.__assign(__indirect(
                    a
                ), bb)
            } else {
                null
            }
        }

        fun asset(j: Int): Asset = checkNotNull(asset(Asset(), j))

        val assetSize: Int
            get() {
                val o = __offset(10); return if (o != 0) __vector_len(o) else 0
            }

        companion object {
            fun getRootAs(_bb: ByteBuffer) = getRootAs(_bb, AssetList())
            fun getRootAs(_bb: ByteBuffer, obj: AssetList): AssetList {
                // Switches the caller's buffer to little-endian, then adds the root offset stored
                // at the current position to that position.
                _bb.order(ByteOrder.LITTLE_ENDIAN); return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)
            }
        }
    }
