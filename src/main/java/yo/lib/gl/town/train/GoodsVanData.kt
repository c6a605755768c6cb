/*
 * Gives goods vans the points where their loads sit and the colours, icons and designs those loads
 * take. The colours, icons and designs come from Shuffler objects, which hand out their items in a
 * random order and give each item once before any item comes again. Each Shuffler here is a single
 * top-level value, so every caller draws from the same shared sequence.
 */
package yo.lib.gl.town.train

import rs.lib.mp.pixi.Matrix2

/**
 * Places of the loads on a goods van, in vector units from the van origin (y up is negative),
 * and the colour palettes of the loads.
 */
@JvmField val FLAT_CAR_POINT = Matrix2(0f, -22f)
@JvmField val FLAT_CAR_POLES_POINT = Matrix2(0f, -30f)
@JvmField val BARRELS_POINT = Matrix2(20f, -58f)
@JvmField val WOOD_POINT = Matrix2(12f, -60f)
@JvmField val CONTAINER_POINT = Matrix2(8f, -30f)
@JvmField val NTV_POINT = Matrix2(6f, -28f)
@JvmField val OPEN_CONTAINER_POINT = Matrix2(6f, -24f)
@JvmField val COAL_POINT = Matrix2(10f, -62f)
@JvmField val SAND_POINT = Matrix2(10f, -60f)
@JvmField val TANK_POINT = Matrix2(10f, -28f)
@JvmField val TANK_CENTER_POINT = Matrix2(128f, -62f)

@JvmField val COLORS_CONTAINER = arrayOf(0xB5443A, 0x3A6EA5, 0x2F7D4F, 0xC9872E, 0x7A7A7A, 0x8C3B6E, 0x1F4E79)
@JvmField val COLORS_NTV = arrayOf(0x6E7F5B, 0x8B3A2F, 0x44546A, 0x9C7A3C)

/**
 * Wrapped palettes hand out each colour once per round, while COLORS_CONTAINER and COLORS_NTV are
 * plain arrays that callers index themselves.
 */
@JvmField val COLORS_CHINESE_CONTAINER = Shuffler(arrayOf(0xC0392B, 0xB03A2E, 0x922B21))
@JvmField val COLORS_SUNRISE_CONTAINER = Shuffler(arrayOf(0xE67E22, 0xD35400, 0xF39C12))
@JvmField val COLORS_COLOMBOS_CONTAINER = Shuffler(arrayOf(0x2E86C1, 0x1B4F72, 0x5DADE2))
@JvmField val COLORS_WHEAT_CONTAINER = Shuffler(arrayOf(0xD4AC0D, 0xB7950B, 0xF1C40F))
@JvmField val COLORS_BANANAS_CONTAINER = Shuffler(arrayOf(0x1E8449, 0x239B56, 0xF4D03F))
@JvmField val COLORS_MILK = Shuffler(arrayOf(0xEEEEEE, 0xDDE6F0, 0xF5F0E1))
@JvmField val COLORS_CHEM = Shuffler(arrayOf(0xE1B365, 0x8E9EAB, 0xD0D3D4, 0x5D6D7E))
@JvmField val ICONS_CHEM = Shuffler(arrayOf("flammable", "corrosive", "toxic", "oxidizer"))

/**
 * "container" and "tank" are listed twice, so each round of eight draws gives each of them twice
 * and every other type once.
 */
@JvmField val vanTypeRandomiser = Shuffler(arrayOf("openContainer", "tank", "wood", "barrels", "ntv", "container", "container", "tank"))
@JvmField val containerDesignRandomiser = Shuffler(arrayOf("plain", "horizon", "chinese", "sunrise", "colombos", "wheat", "bananas", "green"))
@JvmField val tankDesignRandomiser = Shuffler(arrayOf("milk", "chem", "sulfuric", "propane", "alcohol", "oink", "vegOil", "water", "oil", "well", "empty"))
@JvmField val openContainerTypes = listOf("empty", "coal", "sand")

/**
 * Gives the items in random order, each once before any repeats, so neighbouring vans differ.
 */
class Shuffler<T>(private val items: Array<T>) {
    // Holds the items left in the current round; when it is empty, the next call starts a new
    // round.
    private val order = ArrayList<T>()

    fun next(): T {
        if (order.isEmpty()) {
            // For example, items [a, b, c] shuffled to [c, a, b] come out as b, a, c, and then the
            // list is refilled.
            order.addAll(items)
            order.shuffle()
        }
        // Takes from the end, so no elements shift; with an empty items array this call is
        // removeAt(-1) and throws IndexOutOfBoundsException.
        return order.removeAt(order.size - 1)
    }
}
