package yo.lib.gl.town.train

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A train on the rails: its cars one after another from the locomotive on, riding at vx px per ms
 * in its direction (1 = to the left, 2 = to the right) at depth z. The cars are added to the
 * container given at start; when the last car is past the far edge (x1..x2 is the visible stretch
 * of rails) the train is gone and disposes its cars.
 */
open class Train(@JvmField val x1: Float, @JvmField val x2: Float, @JvmField val z: Float) {
    @JvmField
    val vans = ArrayList<Van>()
    @JvmField
    var direction = 2
    @JvmField
    var vx = 0.1f
    @JvmField
    val onFinish = EventDispatcher<Any?>()

    private var headX = 0f
    var isRunning = false
        private set
    var isDisposed = false
        private set

    fun add(van: Van) {
        vans.add(van)
    }

    /**
     * Total length of the cars, px.
     */
    val length: Float
        get() = vans.fold(0f) { sum, v -> sum + v.attachX }

    /**
     * Puts the train just off the side it comes from and lets it go.
     */
    fun start(container: DisplayObjectContainer) {
        headX = if (direction == 2) x1 else x2
        for (van in vans) {
            van.direction = direction
            van.worldZ = z
            container.addChild(van)
        }
        isRunning = true
        layout()
    }

    private fun layout() {
        val sign = if (direction == 2) 1 else -1
        var x = headX
        for (van in vans) {
            van.worldX = x
            x -= sign * van.attachX
        }
    }

    fun tick(dt: Long) {
        if (!isRunning) return
        val sign = if (direction == 2) 1 else -1
        headX += sign * vx * dt
        layout()
        val tailX = headX - sign * length
        val gone = if (direction == 2) tailX > x2 else tailX < x1
        if (gone) {
            isRunning = false
            onFinish.dispatch(this)
            dispose()
        }
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        isRunning = false
        for (van in vans) {
            van.parent?.removeChild(van)
            if (!van.isDisposed()) van.dispose()
        }
        vans.clear()
    }
}
