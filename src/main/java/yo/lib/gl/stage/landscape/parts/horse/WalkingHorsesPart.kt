/*
 * Shows a few walking horses and a cow in a landscape and keeps their number topped up, using role
 * 0 for horse and role 1 for cow. doInit builds one atlas load task per role, and
 * requestHorseSource turns a finished atlas into a cached MovieClipSource. doAttach starts a
 * delayed preload of one role, and the preload callback then schedules the other role. The spawn
 * timer adds WalkingHorsePart children through addHorsePart and createHorsePart until the child
 * limit set in updateNextSpawn is reached. The shared state is the sources array, roleToPreload
 * and the two role counters, and in winter all children are removed.
 */
package yo.lib.gl.stage.landscape.parts.horse

import app.config2.DebugFlags
import app.config2.DensityBuckets
import app.datetime.PeriodicTimer
import display.MovieClipSource
import app.landscape4.LandscapeDelta
import app.device.DeviceInfo
import app.config2.Log2
import app.random.RandomUtils
import rs.lib.android.pixi.GlTexture
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.task2.CallbackTask
import rs.lib.task2.Task2
import util.StringUtil
import yo.lib.gl.animals.horse.Horse
import yo.lib.mp.gl.landscape.core.LandscapePart

open class WalkingHorsesPart @JvmOverloads constructor(path: String?, name: String? = null) : LandscapePart(path, name) {
    /**
     * Finished by onRoleLoaded after both roles have reported back, so the preload task waits for
     * the horse and the cow together.
     */
    private lateinit var rolesLoadedTask: CallbackTask
    private var roleLoadedCount = 0
    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
    private lateinit var horseSources: Array<MovieClipSource?>
    lateinit var areas: ArrayList<HorseWalkingArea>

    /**
     * Sources in use, indexed by role. These are copied from horseSources on attach or when a
     * preload arrives, and a null entry means that role cannot be spawned yet.
     */
    private val sources = arrayOfNulls<MovieClipSource>(2)
    /**
     * Role waiting for the preload timer, or -1 when no preload is pending.
     */
    private var roleToPreload = -1

    @JvmField
    var distanceScale = 1.0f
    private var horseCount = 0
    private var cowCount = 0

    private val preloadIgnitionTimer = PeriodicTimer(FIRST_PRELOAD_IGNITION_DELAY, 1)
    private val spawnTimer = PeriodicTimer(FIRST_PRELOAD_IGNITION_DELAY, 1)

    /**
     * Counts calls without looking at the source, so a failed load (null) still counts toward the
     * two needed.
     */
    private val onRoleLoaded = MovieClipSource.Callback {
        if (++roleLoadedCount == 2) {
            rolesLoadedTask.done()
        }
    }

    private val tickIgnitePreload = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            if (roleToPreload == -1) {
                Log2.warning("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
                return
            }
            requestHorseSource(roleToPreload, onMovieClipVectorSourceReady)
        }
    }

    /**
     * Receives the preloaded source. It stores the source, clears the pending role and queues the
     * other role, for example 1 - 0 = 1. It only asks for a spawn if the season allows animals.
     */
    private val onMovieClipVectorSourceReady = MovieClipSource.Callback { movieClipSource ->
        if (!this.isAttached) return@Callback
        if (movieClipSource == null) return@Callback
        if (roleToPreload == -1) {
            Log2.warning("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
            return@Callback
        }
        val loadedRole = roleToPreload
        sources[roleToPreload] = movieClipSource
        roleToPreload = -1
        scheduleSecondRolePreload(1 - loadedRole)
        if (!canLive()) return@Callback
        updateNextSpawn()
    }

    private val tickSpawn = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            if (DebugFlags.spawnDisabled) return
            spawnEntrance()
            updateNextSpawn()
        }
    }

    private fun addHorsePart(): WalkingHorsePart {
        val area: HorseWalkingArea?
        area = if (children.size != 0) {
            (children[0] as WalkingHorsePart).area
        } else null
        // Picks a random area. If that area is the one used by the first child and there are other
        // areas, it switches to 0 or 1. For example, index 0 matching becomes 1, and index 2
        // matching becomes 0.
        var index = RandomUtils.interpolateInt(0, areas.size - 1)
        var newArea = areas[index]
        if (area != null && newArea === area && areas.size > 1) {
            index = if (index == 0) 1 else 0
            newArea = areas[index]
        }
        val isHorseAvailable = sources[0] != null
        val isCowAvailable = sources[1] != null
        // Once one cow has been counted, canAddCow is false.
        val canAddCow = if (cowCount == 1) false else isCowAvailable
        val role: Int
        // With a horse source this is a coin flip, or always a horse when no cow may be added.
        // Without a horse source the role is always cow.
        if (isHorseAvailable && (Math.random() >= 0.5 || !canAddCow)) {
            role = 0
            horseCount++
        } else {
            role = 1
            cowCount++
        }
        val part = createHorsePart(role, newArea)
        add(part)
        val colorNormalHorse = 0xFFFFFF
        var color = colorNormalHorse
        // Later checks override earlier ones. A second horse is named Franky, then a 5% roll may
        // make it Oilly, and while the sun is below the horizon Billy or Washy replace both.
        when (role) {
            0 -> {
                part.horseName = "Millie"
                if (horseCount == 2) {
                    part.horseName = "Franky"
                    color = 0xE5E4E4
                }
                if (Math.random() < 0.05f) {
                    part.horseName = "Oilly"
                    color = 0x555555
                }
                if (context.momentModel.getAstro().isBelowHorizon()) {
                    part.horseName = "Billy"
                    color = 0xBF9260
                    if (horseCount == 2) {
                        part.horseName = "Washy"
                        color = 0xEDBE8A
                    }
                }
            }

            1 -> part.horseName = "Marfa"
        }
        part.setColor(color)
        return part
    }

    /**
     * Horses are not shown in winter.
     */
    private fun canLive(): Boolean {
        return !StringUtil.equal(context.momentDay.getSeasonId(), "winter")
    }

    private fun haveSource(): Boolean {
        return sources[0] != null || sources[1] != null
    }

    init {
        distance = 1000f
    }

    private fun initHorseTasks() {
        var horseSourceDpiId = -1
        var cowSourceDpiId = -1
        // Quality levels 2 to 4 request dpi bucket 3 for both atlases. Other levels leave -1.
        when (DeviceInfo.qualityLevel) {
            4,
            3,
            2 -> {
                horseSourceDpiId = 3
                cowSourceDpiId = 3
            }
        }
        horseAtlasTasks = arrayOfNulls(2)
        horseSources = arrayOfNulls(2)
        val roleToKey = arrayOf("horse", "cow")
        // Builds the atlas path from the role key, for example role 1 gives
        // "landscape/share/animal/cow".
        for (role in 0..1) {
            val atlasPath = "landscape/share/animal/" + roleToKey[role]
            val task = TextureAtlasLoadTask(this.renderer, atlasPath, 2)
            task.dpiId = if (role == 0) horseSourceDpiId else cowSourceDpiId
            horseAtlasTasks[role] = task
        }
    }

    private fun populate() {
        var count = 1
        if (WalkingHorsePart.DEBUG_WALK_IN) count = 1
        if (sources[0] == null) count = 1
        for (i in 0 until count) {
            val part = addHorsePart()
            part.walkIn()
        }
    }

    private fun removeAllChildren() {
        // Disposes children from the end, releasing each role source first. The loop ends only if
        // dispose removes the part from children.
        if (!haveSource()) return
        while (children.size != 0) {
            val part = children[children.size - 1] as WalkingHorsePart
            val role = part.horse.role
            val source = checkNotNull(sources[role])
            source.release()
            part.dispose()
        }
    }

    /**
     * Waits on the finished task's atlas, then builds and caches the role's source. A null atlas
     * is passed on to the callback as null.
     */
    private fun requestHorseSource(role: Int, task: TextureAtlasLoadTask, callback: MovieClipSource.Callback) {
        task.whenReady(object : TextureAtlasLoadTask.ReadyCallback {
            override fun onReady(atlas: TextureAtlas?) {
                if (atlas == null) {
                    callback.onReady(null)
                    return
                }
                val horseSource = Horse.createHorseSource(role, atlas)
                horseSources[role] = horseSource
                callback.onReady(horseSources[role])
            }
        })
    }

    private fun scheduleSecondRolePreload(role: Int) {
        if (role == -1) {
            Log2.debug("scheduleSecondRolePreload() role is -1, skipped")
            return
        }
        // Nothing to preload once the role's source is already cached.
        if (getHorseSource(role) != null) return
        roleToPreload = role
        // With short debug delays the second preload fires after 100 ms instead of the normal
        // delay.
        preloadIgnitionTimer.delay = if (DebugFlags.shortDelays) 100L else SECOND_PRELOAD_IGNITION_DELAY
        preloadIgnitionTimer.reset()
        preloadIgnitionTimer.play()
    }

    private fun spawn() {
        val walkPart = addHorsePart()
        walkPart.randomisePositionDirection()
        walkPart.browse()
    }

    private fun spawnEntrance() {
        val walkPart = addHorsePart()
        walkPart.walkIn()
    }

    private fun totalUpdate() {
        if (!canLive()) {
            removeAllChildren()
        }
        updateNextSpawn()
    }

    private fun updateNextSpawn() {
        // Child limit. It is 1 without a horse source or with a single area whose two entrances
        // differ, and 2 otherwise.
        val areaCount: Int = if (sources[0] == null) {
            1
        } else if (areas.size == 1 && areas[0].leftEntrance !== areas[0].rightEntrance) {
            1
        } else {
            2
        }
        val hasTooManyChildren = children.size >= areaCount
        var shouldPlay = isPlay
        if (!haveSource()) shouldPlay = false
        if (!canLive()) shouldPlay = false
        if (hasTooManyChildren) shouldPlay = false
        // Returns when the timer already matches the wanted state, so a running countdown is not
        // restarted.
        if (shouldPlay == spawnTimer.isRunning) return
        if (!shouldPlay) {
            spawnTimer.stop()
            return
        }
        // The first animal comes after 1000 ms. Later ones come after a random 10 to 60 seconds,
        // for example 35 s, which is 35000 ms.
        var delay = FIRST_PRELOAD_IGNITION_DELAY
        if (children.size > 0) {
            val min = 10f
            val max = 60f
            delay = (RandomUtils.interpolateFloat(min, max) * 1000f).toLong()
        }
        if (DebugFlags.spawnDisabled) return
        spawnTimer.delay = delay
        spawnTimer.reset()
        spawnTimer.play()
    }

    fun createHorsePart(role: Int, area: HorseWalkingArea): WalkingHorsePart {
        if (!haveSource()) {
            error("WalkingHorsesPart.addHorsePart(), source missing, skipped")
        }
        // The role chosen by addHorsePart must have a source. Otherwise checkNotNull throws.
        val source = checkNotNull(sources[role])
        val mcSet = source.movieClips
        if (mcSet == null) throw RuntimeException("mcSet is null")
        val index = children.size
        val part = WalkingHorsePart(this, area, role, mcSet, "horse" + (index + 1))
        part.distance = distance
        var textureAtlasDpiRatio = 1f
        // The first frame's texture shows which dpi bucket the atlas was loaded at. The ratio
        // compares that bucket with bucket 1, for example 2.0 / 1.0 = 2.
        val referenceTexture = mcSet[0].subTextures[0].texture
        val dpiId = (referenceTexture as GlTexture).dpiId
        if (dpiId != -1) {
            val b = DensityBuckets.INSTANCE
            val referenceDpiFactor = b.scaleFor(1)
            val dpiScale = b.scaleFor(dpiId)
            textureAtlasDpiRatio = dpiScale / referenceDpiFactor
        }
        val horse = part.horse
        // Divides by the ratio so that higher dpi atlases are not drawn larger. With the example
        // ratio of 2, a distanceScale of 1.0 becomes 0.5.
        part.distanceScale = distanceScale / textureAtlasDpiRatio
        val scale = vectorScale
        // Places the horse vertically from the area's y, scaled like the rest of the landscape
        // vector art.
        horse.worldY = area.y * scale
        return part
    }

    override fun doAttach() {
        var role: Int
        role = if (Math.random() < 0.5) 0 else 1
        if (WalkingHorsePart.DEBUG_WALK_IN) {
            role = 1
        }
        // Uses any already cached sources. If no horse source is cached, the timer loads a
        // randomly chosen role first.
        sources[0] = getHorseSource(0)
        sources[1] = getHorseSource(1)
        if (sources[0] == null) {
            if (role == -1) {
                Log2.debug("role is -1")
            }
            roleToPreload = role
            preloadIgnitionTimer.tickEvent.add(tickIgnitePreload)
            preloadIgnitionTimer.play()
        }
        if (canLive()) {
            if (haveSource()) {
                if (!DebugFlags.spawnDisabled) {
                    populate()
                }
            }
        }
        // The spawn listener is attached before updateNextSpawn so that the first tick is handled.
        spawnTimer.tickEvent.add(tickSpawn)
        updateNextSpawn()
    }

    override fun doCreatePreloadTask(): Task2? {
        // Returns null, so there is nothing to wait for, unless spawning is disabled by debug or
        // preloading is enabled.
        if (!DebugFlags.spawnDisabled && !DebugFlags.preloadEnabled) return null
        rolesLoadedTask = CallbackTask()
        requestHorseSource(0, onRoleLoaded)
        requestHorseSource(1, onRoleLoaded)
        return rolesLoadedTask
    }

    override fun doDetach() {
        removeAllChildren()
        preloadIgnitionTimer.tickEvent.remove(tickIgnitePreload)
        preloadIgnitionTimer.stop()
        spawnTimer.tickEvent.remove(tickSpawn)
        spawnTimer.stop()
    }

    override fun doDispose() {
        var task: TextureAtlasLoadTask?
        var source: MovieClipSource?
        task = horseAtlasTasks[0]
        if (task != null) {
            if (!task.isFinished) {
                task.cancel()
            }
            if (task.isSuccess) {
                task.atlas.dispose()
            }
        }
        task = horseAtlasTasks[1]
        if (task != null) {
            if (!task.isFinished) {
                task.cancel()
            }
            if (task.isSuccess) {
                task.atlas.dispose()
            }
        }
        source = horseSources[0]
        source?.dispose()
        source = horseSources[1]
        source?.dispose()
    }

    override fun doInit() {
        initHorseTasks()
    }

    override fun doLandscapeContextChange(delta: LandscapeDelta) {
        if (!haveSource()) return
        // Reacts only to full changes or day changes, since the season decides whether animals may
        // stay.
        if (!delta.all && !delta.dayChanged) return
        totalUpdate()
    }

    override fun doPlay(play: Boolean) {
        // Pauses or resumes the spawn countdown. Resuming also rechecks whether a spawn is needed.
        spawnTimer.isPlaying = play
        if (play) updateNextSpawn()
    }

    override fun doSpecialEvent(name: String?): Boolean {
        // The special event "q" places a browsing animal at a random position without a walk-in.
        if ("q" == name) {
            spawn()
            return true
        }
        return false
    }

    fun getHorseSource(role: Int): MovieClipSource? {
        return horseSources[role]
    }

    /**
     * Disposes the departing part, then rechecks spawning because the child count has dropped.
     */
    fun onExit(part: WalkingHorsePart) {
        part.dispose()
        updateNextSpawn()
    }

    /**
     * A cached source is returned at once, and a finished task builds the source immediately.
     * Otherwise the callback waits for the task's finish signal, removes itself after the first
     * call, and starts the task if it is idle. Before doInit there is no task, so the method
     * returns without calling back.
     */
    fun requestHorseSource(role: Int, callback: MovieClipSource.Callback) {
        if (horseSources[role] != null) {
            callback.onReady(horseSources[role])
            return
        }
        val task = horseAtlasTasks[role] ?: return
        when (task.isFinished) {
            true -> {
                requestHorseSource(role, task, callback)
                return
            }

            false -> {
                task.onFinishSignal.add(object : EventListener<Event> {
                    override fun onEvent(value: Event?) {
                        task.onFinishSignal.remove(this)
                        requestHorseSource(role, task, callback)
                    }
                })
                if (task.isRunning) return
                task.start()
                return
            }
        }
    }

    companion object {
        /**
         * Delay in milliseconds before the first preload, also used for the first spawn.
         */
        private const val FIRST_PRELOAD_IGNITION_DELAY = 1000L
        private const val SECOND_PRELOAD_IGNITION_DELAY = 1000L
    }
}
