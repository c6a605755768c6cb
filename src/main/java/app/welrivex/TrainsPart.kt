package app.welrivex

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SpriteTree
import rs.lib.task2.Task2
import yo.lib.gl.town.train.GoodsVan
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.train.Train
import yo.lib.gl.town.train.Van
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * Trains passing the station on the rails, one at a time, in either direction: goods trains of
 * random vans, or passenger trains. A new train comes after a random pause while the landscape
 * plays; startTrain() sends one at once.
 */
class TrainsPart : LandscapePart("trains") {
    private var loadTask: TrainAssetsLoadTask? = null
    private var spriteTree: SpriteTree? = null
    private var train: Train? = null
    private var pauseMs = -1L

    private val onTick = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            tick(context.ticker.deltaMs)
        }
    }

    override fun doCreatePreloadTask(): Task2? {
        val task = TrainAssetsLoadTask(landscape)
        loadTask = task
        return task
    }

    override fun doStart() {
        super.doStart()
        spriteTree = loadTask?.spriteTree
        loadTask = null
        context.ticker.onTick.add(onTick)
        schedule()
    }

    override fun doDetach() {
        context.ticker.onTick.remove(onTick)
        train?.dispose()
        train = null
        super.doDetach()
    }

    private fun schedule() {
        // The next train in 1 to 4 minutes.
        pauseMs = (60000 + Math.random() * 180000).toLong()
    }

    private fun tick(dt: Long) {
        if (!isPlay) return
        val t = train
        if (t != null) {
            t.tick(dt)
            if (!t.isRunning) {
                train = null
                schedule()
            }
            return
        }
        if (pauseMs < 0) return
        pauseMs -= dt
        if (pauseMs <= 0) startTrain()
    }

    /**
     * Sends a train now, unless one is passing already.
     */
    fun startTrain() {
        if (train != null) return
        val tree = spriteTree ?: return
        val s = vectorScale
        val width = view.width.toFloat()
        val passenger = Math.random() < 0.4
        val t: Train = if (passenger) PassengerTrain(0f, width, distance) else Train(0f, width, distance)
        t.direction = if (Math.random() < 0.5) 1 else 2
        t.vx = (0.15f + Math.random().toFloat() * 0.1f) * s
        val locomotive = buildVan(t, tree, "Locomotive") ?: return
        locomotive.attachX = 220f * s
        t.add(locomotive)
        val count = 4 + (Math.random() * 8).toInt()
        val template = if (Math.random() < 0.3) GoodsVan.Template().also { it.randomise() } else null
        for (i in 0 until count) {
            if (passenger) {
                val van = buildVan(t, tree, "PassengerVan") ?: break
                van.attachX = 257.2f * s
                t.add(van)
            } else {
                val dob = tree.buildByKey("GoodsVan") ?: break
                val van = GoodsVan(t, tree, view, dob)
                van.template = template
                van.randomise()
                t.add(van)
            }
        }
        t.start(container)
        train = t
    }

    /**
     * Tap on the cock of the station house: a rooster crows (one of rooster-01..03).
     */
    fun playCockAction() {
        playActionSound("yolib/rooster-0" + (1 + (Math.random() * 3).toInt()))
    }

    /**
     * Tap on the scissors of the station house: the scissors snip.
     */
    fun playScissorsAction() {
        playActionSound("yolib/scissors")
    }

    private fun playActionSound(path: String) {
        if (!isPlay) return
        val soundBase = context.soundBase ?: return
        soundBase.startSound(path, 0.3f, 0f)
    }

    private fun buildVan(t: Train, tree: SpriteTree, key: String): Van? {
        val dob: DisplayObject = tree.buildByKey(key) ?: return null
        return Van(t, view, dob)
    }
}
