/*
 * Owns the fixed list of 15 eggs, with an active flag and counts and lookups over them. Each Egg
 * registers itself here from the constructor, so the init block fills the list in index order.
 * Found changes flow from Egg.setFound into onEggFound, which fires eggFoundSignal and then
 * changedSignal. setActive only drives stateSignal.
 */
package app.egg

import rs.lib.mp.event.EventDispatcher

class EggModel {
    var eggFoundSignal = EventDispatcher<Any?>()
    var changedSignal = EventDispatcher<Any?>()
    var stateSignal = EventDispatcher<Any?>()
    val eggs = ArrayList<Egg>(15)
    private var active = false
    var notified = false

    /**
     * Eggs 8 to 10 get only a package name, so they keep order -1, progress 0 and visible false.
     */
    init {
        var e = Egg(this, 0)
        e.order = 6867199
        e.progress = 16777215
        e.visible = true
        e.packageName = "com.yowindow.village"
        e = Egg(this, 1)
        e.order = 1858089
        e.progress = 9029510
        e.visible = true
        e.packageName = "com.yowindow.village"
        e = Egg(this, 2)
        e.order = 2135595
        e.progress = 13421772
        e.visible = true
        e.packageName = "com.yowindow.seaside"
        e = Egg(this, 3)
        e.order = 16745576
        e.progress = 16777215
        e.visible = true
        e.packageName = "com.yowindow.airport"
        e = Egg(this, 4)
        e.order = 4405303
        e.progress = 8286579
        e.visible = true
        e.packageName = "com.yowindow.oriental"
        e = Egg(this, 5)
        e.order = 6969669
        e.progress = 10654595
        e.visible = true
        e.packageName = "com.yowindow.valley"
        e = Egg(this, 6)
        e.order = 2336717
        e.progress = 16777215
        e.visible = true
        e.packageName = "com.yowindow.town"
        e = Egg(this, 7)
        e.order = 5335175
        e.progress = 16777215
        e.visible = true
        e.packageName = "com.yowindow.town"
        e = Egg(this, 8)
        e.packageName = "com.yowindow.town"
        e = Egg(this, 9)
        e.packageName = "com.yowindow.town"
        e = Egg(this, 10)
        e.packageName = "com.yowindow.town"
        e = Egg(this, 11)
        e.order = 14511720
        e.visible = true
        e.progress = 16777215
        e.packageName = "com.yowindow.americana"
        e = Egg(this, 12)
        e.order = 6189187
        e.visible = true
        e.progress = 16777215
        e.packageName = "com.yowindow.americana"
        e = Egg(this, 13)
        e.order = 6867199
        e.visible = true
        e.progress = 16777215
        e.packageName = "com.yowindow.station"
        e = Egg(this, 14)
        e.order = 9225289
        e.visible = true
        e.progress = 11464290
        e.packageName = "com.yowindow.station"
    }

    /**
     * Counts the eggs not yet found, for example 12 when 3 of the 15 are found.
     */
    val remainingCount: Int
        get() {
            var n = eggs.size
            var result = 0
            for (i in 0 until n) {
                val egg = eggs[i]
                if (egg.isFound) continue
                result++
            }
            return result
        }

    val isActive: Boolean
        get() = active

    /**
     * Returns the first unfound egg whose package name matches. Otherwise it returns the last
     * unfound egg in the list, or null once every egg is found. For example, if no name matches
     * and only egg 14 is found, it returns egg 13.
     */
    fun findEgg(packageName: String?): Egg? {
        var n = eggs.size
        var result: Egg? = null
        for (i in 0 until n) {
            val egg = eggs[i]
            if (egg.isFound) continue
            if (packageName == egg.packageName) return egg
            result = egg
        }
        return result
    }

    fun getEgg(index: Int): Egg {
        return eggs[index]
    }

    /**
     * Called only by Egg.setFound on a change to found, before that egg's own foundSignal fires.
     */
    fun onEggFound(egg: Egg) {
        eggFoundSignal.dispatch(EggFoundEvent(egg))
        changedSignal.dispatch(null)
    }

    /**
     * setFound(false) never reaches onEggFound, so this dispatches changedSignal once itself, even
     * when no egg was found.
     */
    fun resetEggs() {
        var n = eggs.size
        for (i in 0 until n) {
            val egg = eggs[i]
            egg.setFound(false)
        }
        changedSignal.dispatch(null)
    }

    /** The same as isActive, under the name the lamps and eggs ask. */
    fun isEnabled(): Boolean = active

    /**
     * Repeated calls with the same value dispatch nothing.
     */
    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        stateSignal.dispatch(null)
    }

    companion object {
    }
}
