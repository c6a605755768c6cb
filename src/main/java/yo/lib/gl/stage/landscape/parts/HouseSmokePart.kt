/*
 * Shows a chimney smoke effect and switches it on and off by a daily schedule of "on" and "off"
 * entries. doStart turns the entries (random morning, afternoon and evening spells unless
 * setEvents supplied a list) into a SleepSchedule driven by the context moment, and creates the
 * HouseSmoke at the stored location. Attaching adds the smoke, subscribes to schedule changes and
 * runs update, which copies wind and temperature into the smoke and recolours it. validateLife is
 * the one place that starts or stops the puffs, reached from schedule, play and weather changes.
 * doAttach uses the lateinit smoke and fireMonitor, so doStart must have run first.
 */
package yo.lib.gl.stage.landscape.parts

import app.datetime.ScheduleEntry
import app.datetime.SleepSchedule
import app.config2.DebugFlags
import app.landscape4.LandscapeDelta
import landscape.applyColorTransform
import app.random.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.effects.smoke.HouseSmoke
import yo.lib.mp.gl.core.CoreGlView
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart

class HouseSmokePart @JvmOverloads constructor(distance: Float, name: String? = "smoke") : LandscapePart(name) {
    private var x = 0f
    private var y = 0f
    lateinit var smoke: HouseSmoke
    /**
     * Stays null until randomiseEvents or setEvents fills it; doStart randomises only when it is
     * null, so a list set before start is used instead.
     */
    private var events: List<ScheduleEntry>? = null
    private lateinit var fireMonitor: SleepSchedule


    init {
        this.distance = distance
    }

    /**
     * True while playing with the schedule "on"; DEBUG or the debug flag force it true even when
     * not playing.
     */
    private val checkLife: Boolean get() {
        if (isPlay) {
            if (fireMonitor.state == "on") return true
        }
        return DEBUG || DebugFlags.isEnabled
    }

    private fun randomiseEvents() {
        val entries = ArrayList<ScheduleEntry>()

        // morning
        val morningStart = RandomUtils.interpolate(7f, 9f)
        // Each end uses start plus 0.5 as its lower bound, so a start of 9 leaves 9.5 to 10 for
        // the end.
        val morningEnd = RandomUtils.interpolate(morningStart + 0.5f, 10f)
        entries.add(ScheduleEntry(morningStart, "on"))
        entries.add(ScheduleEntry(morningEnd, "off"))

        // aftermiddle
        val afterStart = RandomUtils.interpolate(13f, 15f)
        val afterEnd = RandomUtils.interpolate(afterStart + 0.5f, 16f)
        entries.add(ScheduleEntry(afterStart, "on"))
        entries.add(ScheduleEntry(afterEnd, "off"))

        // evening
        val eveningStart = RandomUtils.interpolate(17f, 21f)
        val eveningEnd = RandomUtils.interpolate(eveningStart + 0.5f, 23f)
        entries.add(ScheduleEntry(eveningStart, "on"))
        entries.add(ScheduleEntry(eveningEnd, "off"))

        this.events = entries
    }

    private fun update() {
        var value = context.windSpeed
        // A missing wind speed counts as calm.
        if (value.isNaN()) value = 0f
        val temperature = context.weather.temperature.value.let{ if (it.isNaN()) DEFAULT_TEMPERATURE else it}
        // DEBUG forces a cold -20, otherwise the weather value or the 10 default.
        smoke.temperature = if (DEBUG) -20f else temperature
        updateLight()
        if (smoke.windSpeed != value) {
            smoke.windSpeed = value
        }
        // Runs last so the on/off state matches the current schedule after every full update.
        validateLife()
    }

    private fun updateLight() {
        // The smoke hands out its transform, the context fills it for this part's distance, then
        // the smoke applies it.
        val pv = smoke.requestColorTransform()
        context.applyColorTransform(pv, distance)
        smoke.applyColorTransform()
    }

    private fun validateLife() {
        val alive = checkLife
        // No change means no work, so puffs are not cleared or repopulated twice.
        if (smoke.play == alive) return
        if (!alive) {
            smoke.clearPuffs()
        }
        if (alive) {
            smoke.populate()
        }
        smoke.play = alive
    }

    /**
     * Kept as one instance so the remove in doDetach matches the add in doAttach.
     */
    private val onFireChange = EventListener<Event> { validateLife() }

    override fun doAttach() {
        container.addChild(smoke)
        fireMonitor.onChange.add(onFireChange)
        update()
    }

    override fun doDetach() {
        container.removeChild(smoke)
        fireMonitor.onChange.remove(onFireChange)
    }

    override fun doDispose() {
        // fireMonitor and smoke exist only after doStart, so an unstarted part has nothing to
        // dispose.
        if (!isStarted) return
        fireMonitor.dispose()
        smoke.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        // Weather or full changes need wind, temperature and life rechecked; a light-only change
        // just recolours.
        if (delta.all || delta.weatherChanged) {
            update()
            return
        }
        if (delta.lightChanged) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        validateLife()
    }

    override fun doStart() {
        if (events == null) randomiseEvents()

        fireMonitor = SleepSchedule()
        fireMonitor.setEntries(events!!)
        fireMonitor.setMoment(context.moment)

        run {
            val spriteTree = checkNotNull(CoreGlView.instance.coreTexturesRepo.getSpriteTreeTask().spriteTree)
            val puffTexture = spriteTree.getTextures("Puff2")
            smoke = HouseSmoke(puffTexture)
        }

        val smoke = smoke
        smoke.rotationEnabled = false
        // Location is stored unscaled; x = 100 with scale 2 puts the smoke at 200.
        val scale = vectorScale
        smoke.x = x * scale
        smoke.y = y * scale
    }

    fun setLocation(x: Float, y: Float) {
        this.x = x
        this.y = y
        // When not attached the values are only stored; doStart places the smoke from them.
        if (isAttached) {
            // location is kept unscaled, the smoke is placed in scaled units as in doStart()
            val scale = vectorScale
            smoke.x = x * scale
            smoke.y = y * scale
        }
    }

    /**
     * list of schedule events
     */
    fun setEvents(value: List<ScheduleEntry>) {
        events = value
    }

    companion object {
        var DEBUG = false
        private const val DEFAULT_TEMPERATURE = 10f

        @JvmStatic
        fun add(parent: LandscapePart, x: Float, y: Float, distance: Float) {
            // In lite mode no smoke part is created at all.
            if (Landscape.isLiteMode()) return
            val part = HouseSmokePart(distance)
            part.setLocation(x, y)
            parent.add(part)
        }
    }

}
