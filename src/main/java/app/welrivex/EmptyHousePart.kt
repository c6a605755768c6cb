/*
 * A SimpleHousePart whose doAddRooms override is empty, so it adds no rooms of its own.
 */
package app.welrivex

import yo.lib.gl.town.house.SimpleHousePart

internal class EmptyHousePart(path: String, scale: Float) :
    SimpleHousePart(path, scale) {
    override fun doAddRooms() {
    }
}
