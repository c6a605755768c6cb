/*
 * Decides whether the snowman and the garlands should be shown, from the landscape context's
 * current moment, season and sun setting, and announces each change through its own dispatcher.
 * The constructor subscribes to the context's onChange and runs update once. After that, only
 * deltas flagged all or dayChanged cause another update. A dispatcher fires only when its flag
 * actually flips. The static forceVisible turns both flags on at the next update, and dispose
 * detaches the listener.
 */
package app.dates

import app.datetime.TimeUtils
import app.landscape4.LandscapeContext
import app.landscape4.LandscapeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener

class SeasonalVisibility(private val context: LandscapeContext) {
    private var snowmanVisible = false
    private var garlandsVisible = false
    @JvmField
    var snowmanVisibleEvent = EventDispatcher<Any>()
    @JvmField
    var garlandsVisibleEvent = EventDispatcher<Any>()

    private val deltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            var delta = (e as DeltaEvent).value as LandscapeDelta
            if (delta.all || delta.dayChanged) {
                update()
            }
        }
    }

    init {
        context.onChange.add(deltaListener)
        update()
    }

    fun dispose() {
        context.onChange.remove(deltaListener)
    }

    fun isSnowmanVisible(): Boolean {
        return snowmanVisible
    }

    fun isGarlandsVisible(): Boolean {
        return garlandsVisible
    }

    /**
     * The first street bench gives way to the new-year tree, which stands in its place while the
     * garlands are visible.
     */
    val isBenchHidden: Boolean get() = garlandsVisible

    fun update() {
        // Without current locality info, update returns early and both flags keep their previous
        // values, so no event fires.
        if (context.getEnvironmentModel().getCurrentInfo() == null) return
        val isSunEnabled = context.isSunEnabled()
        val now = context.moment.getGmtMs()
        var prologEndDate = DateConstants.INSTANCE.january10
        val locality = checkNotNull(context.getEnvironmentModel().getCurrentInfo())
        // The prolog window for garlands normally ends at january10 and is stretched to january15
        // on special-season days.
        if (context.getMomentDay().isSpecialSeason()) {
            prologEndDate = DateConstants.INSTANCE.january15
        }
        val isWinter1 = TimeUtils.compare(now, DateConstants.INSTANCE.december2009, false) >= 0
        val isInProlog = TimeUtils.compare(now, prologEndDate, false) <= 0
        val isWinter3 = TimeUtils.compare(now, DateConstants.INSTANCE.june2009, false) <= 0
        val isWinterSeason = context.getMomentDay().getSeasonId() == "winter"

        // The snowman needs the sun enabled, the "winter" season id, and a moment on or after
        // december2009 or on or before june2009.
        var snowmanVisible = isSunEnabled && isWinterSeason && (isWinter1 || isWinter3)
        if (forceVisible) {
            snowmanVisible = true
        }

        // The field is set before dispatching, so listeners that call isSnowmanVisible see the new
        // value.
        if (this.snowmanVisible != snowmanVisible) {
            this.snowmanVisible = snowmanVisible
            var e = Event("snowmanVisibleChange")
            snowmanVisibleEvent.dispatch(e)
        }

        // Unlike the snowman, garlands ignore the season id and use the prolog window instead of
        // the june2009 bound.
        var garlandsVisible = isSunEnabled && (isWinter1 || isInProlog)
        if (forceVisible) {
            garlandsVisible = true
        }
        if (this.garlandsVisible != garlandsVisible) {
            this.garlandsVisible = garlandsVisible
            var e = Event("garlandsVisibleChange")
            garlandsVisibleEvent.dispatch(e)
        }
    }

    companion object {
        /**
         * This is only read inside update, so changing it has no visible effect until the next day
         * change or full delta.
         */
        @JvmField
        var forceVisible: Boolean = false
    }
}
