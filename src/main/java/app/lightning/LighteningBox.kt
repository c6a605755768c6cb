/*
 * Shows lightning sprites in a sky layer, driven by thunder model events that it listens to only
 * while visible. The first bolt start loads the lightning texture atlas once. Each flash start
 * then builds a sprite from the next atlas frame, stores it under the bolt id and places it
 * horizontally, and the matching flash end removes it. doLayout scales and lifts every stored
 * sprite.
 */
package app.lightning

import app.config2.Log2
import app.math.HexUtil
import app.bolt.ThunderboltEvent
import app.sky.SkyChildBase
import app.sky.SkyLayerBase
import render.GlRenderer
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureQuad
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent

class LighteningBox(sky: SkyLayerBase) : SkyChildBase(sky) {
    private lateinit var atlas: TextureAtlas
    private var textureLoader: TextureAtlasLoadTask? = null
    /**
     * Sprites on screen keyed by bolt id; an entry lives from a bolt's flash start to its flash
     * end.
     */
    private val boltToLightening = HashMap<String, LighteningSprite>()
    /**
     * One less than the next frame number; it cycles so that frames 2 through 7 are used in turn.
     */
    private var boltCounter = 1

    private val skyReadyListener = object : EventListener<ThunderboltEvent> {
        override fun onEvent(event: ThunderboltEvent?) {
            // Only the first bolt start begins the atlas load; later ones find the task already
            // set.
            if (this@LighteningBox.textureLoader == null) {
                this@LighteningBox.loadTexture()
            }
        }
    }

    private val boltFlashStartListener = object : EventListener<ThunderboltEvent> {
        override fun onEvent(event: ThunderboltEvent?) {
            if (this@LighteningBox.textureLoader == null) return

            val bolt = (event as ThunderboltEvent).getBolt()
            val loader = checkNotNull(this@LighteningBox.textureLoader)
            // createLightening reads the lateinit atlas, so a sprite is made only once the task
            // has stopped with no error; flashes during loading or after a failed load show
            // nothing.
            if (!loader.isRunning()) {
                if (loader.getError() == null) {
                    // Example: with the counter at 6 this asks for frame 7, the counter becomes 7
                    // and wraps to 1, so the next flash uses frame 2.
                    val sprite = this@LighteningBox.createLightening(this@LighteningBox.boltCounter + 1)
                    this@LighteningBox.boltCounter = this@LighteningBox.boltCounter + 1
                    if (this@LighteningBox.boltCounter == 7) {
                        this@LighteningBox.boltCounter = 1
                    }

                    // A sprite already stored under this bolt's id is taken off screen before the
                    // put below replaces its entry.
                    val previous = this@LighteningBox.boltToLightening[bolt.id]
                    if (previous != null) {
                        Log2.i("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
                        if (previous.parent != null) {
                            this@LighteningBox.removeChild(previous)
                        }
                    }

                    this@LighteningBox.boltToLightening.put(bolt.id, sprite)
                    this@LighteningBox.addChild(sprite)

                    // Centers the sprite on a point spread across the width by bolt.scale: 0
                    // centers it at half the width, -1 on the left edge, 1 on the right.
                    sprite.x = this@LighteningBox.getWidth() * (bolt.scale + 1) / 2 - sprite.getBody().width / 2
                    // Scale and y are set only in doLayout, so the box is marked for layout after
                    // each new sprite.
                    this@LighteningBox.invalidate()
                }
            }
        }
    }

    private val boltFinishListener = object : EventListener<ThunderboltEvent> {
        override fun onEvent(event: ThunderboltEvent?) {
            if (this@LighteningBox.textureLoader == null) return

            val bolt = (event as ThunderboltEvent).getBolt()
            val sprite = this@LighteningBox.boltToLightening.get(bolt.id)
            // Bolts whose flash made no sprite, for example while the atlas was loading, have no
            // entry.
            if (sprite == null) return

            if (sprite.parent != null) {
                this@LighteningBox.removeChild(sprite)
            } else {
                Log2.i("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.id)
            }

            this@LighteningBox.boltToLightening.remove(bolt.id)
        }
    }

    private val boltIdleListener = object : EventListener<ThunderboltEvent> {
        override fun onEvent(event: ThunderboltEvent?) {
            val loader = this@LighteningBox.textureLoader
        }
    }

    private val loadFinishListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val loader = checkNotNull(this@LighteningBox.textureLoader)
            if (loader.getError() == null) {
                this@LighteningBox.atlas = loader.atlas
            } else {
                // On failure atlas stays unset and isAtlasLoaded stays false; the task is kept, so
                // loadTexture does not retry.
                Log2.i("LighteningBox texture load error...\n" + loader.getError())
            }
        }
    }

    override fun doContentVisible(visible: Boolean) {
        val model = this.landscapeContext.thunderModel
        if (visible) {
            model.boltStartEvent.add(skyReadyListener)
            model.flashStartEvent.add(boltFlashStartListener)
            model.flashEndEvent.add(boltFinishListener)
            model.boltFinishEvent.add(boltIdleListener)

            // On becoming visible, sprites left from before are taken off screen, while their map
            // entries stay until the matching flash end.
            for (uin in boltToLightening.keys) {
                val sprite = checkNotNull(boltToLightening.get(uin))
                if (sprite.parent != null) {
                    this.removeChild(sprite)
                }
            }
        } else {
            model.boltStartEvent.remove(skyReadyListener)
            model.flashStartEvent.remove(boltFlashStartListener)
            model.flashEndEvent.remove(boltFinishListener)
            model.boltFinishEvent.remove(boltIdleListener)
        }
    }

    override fun doLayout() {
        for (uin in boltToLightening.keys) {
            val sprite = checkNotNull(boltToLightening.get(uin))
            // Fits the sprite to 105% of the box height: a 500-high box and 250-high body give
            // 2.1. About 40% of the time up to 0.5 is subtracted.
            var scale = (getHeight() + 0.05f * getHeight()) / sprite.getBody().height
            if (Math.random() < 0.4f) {
                scale -= (Math.random() / 2).toFloat()
            }

            sprite.setScaleX(scale)
            sprite.setScaleY(scale)
            sprite.setY(-sprite.getBody().height * 0.1f)
        }
    }

    fun createLightening(lighteningIndex: Int): LighteningSprite {
        val frame = atlas.findFrame("lightening_" + HexUtil.padTwoDigits(lighteningIndex))
        val body = TextureQuad(frame)
        return LighteningSprite(body)
    }

    val isAtlasLoaded: Boolean
        get() = this::atlas.isInitialized

    /**
     * Returns the existing task if there is one, so the atlas is requested at most once per box.
     */
    fun loadTexture(): TextureAtlasLoadTask {
        val current = this.textureLoader
        if (current != null) return current

        val renderer = checkNotNull(sky.getStage()).renderer as GlRenderer
        val loader = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
        this.textureLoader = loader
        loader.onFinishCallback = this.loadFinishListener
        loader.start()
        return loader
    }

    companion object {
    }
}
