package sound

import android.media.SoundPool
import app.util.IndexUtil
import app.alarms.DeviceUtils
import app.assets.AssetManager2
import app.assets.Clip
import app.config2.AppContextHolder
import app.config2.ErrorReporter
import app.math.PathUtil
import java.io.IOException

/**
 * Sound effect to play from assets folder
 */
class SingleSound(manager: AssetManager2): Clip(manager) {
    /**
     * Assigned only by the secondary constructors; the primary constructor alone leaves it unset,
     * so any pool call then throws.
     */
    private lateinit var nativeSoundPool: SoundPool
    /**
     * -1 means no stream is playing yet; applyPlayState and applyVolume test for it before
     * touching the pool.
     */
    private var playingStreamId: Int = -1

    /**
     * How often the sound repeats after its first play: -1 repeats until paused (the default),
     * 0 plays once, n plays n more times.
     */
    @JvmField
    var loopCount: Int = -1

    /**
     * true repeats the sound until paused, false plays it once.
     */
    fun setLoop(value: Boolean) {
        loopCount = if (value) -1 else 0
    }

    init {
        val path = this.label
        @Suppress("SENSELESS_COMPARISON")
        if (path != null && PathUtil.getExtension(path) == null) {
            this.label = path + ".mp3"
        }
        applyVolume()
    }

    constructor(manager: AssetManager2, nativeSoundPool: SoundPool, sampleId: Int) : this(manager) {
        super.sampleId = sampleId
        this.nativeSoundPool = nativeSoundPool
        this.ready = true
    }

    constructor(manager: AssetManager2, path: String) : this(manager) {
        super.label = if (PathUtil.getExtension(path) == null) path + ".mp3" else path
        this.nativeSoundPool = DeviceUtils.createSoundPool(4, 3, 0)
    }

    private val loadListener = SoundPool.OnLoadCompleteListener { soundPool: SoundPool, sampleId: Int, status: Int -> onLoadComplete(soundPool, sampleId, status) }

    private fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        if (status != 0) {
            ErrorReporter.put("path", label)
            ErrorReporter.report(IllegalStateException("sound load error"))
        }
        this.ready = true
        this.updatePlayback()
    }

    private fun applyPlayState(play: Boolean) {
        if (!play) {
            if (playingStreamId == -1) return
            nativeSoundPool.pause(playingStreamId)
            return;
        }
        if (playingStreamId != -1) {
            nativeSoundPool.resume(playingStreamId)
            return
        }
        if (!ready) return

        val options = this
        // The loop argument is loopCount (-1, the default, makes the stream repeat until paused).
        playingStreamId = nativeSoundPool.play(sampleId, options.leftVolume, options.rightVolume, index, loopCount, speed)
    }

    private fun applyVolume() {
        val options = this
        val effectiveVolume = (options.pan + 1) / 2f * options.volume
        // Left channel gain from a pan in [-1, 1]: pan -1 with volume 1 and scale 1
        // gives 2 * 1 = 2, pan 1 gives 0.
        leftVolume = 2f * IndexUtil.atLeast(0f, (1 - options.pan) / 2f * options.volume) * manager.scale
        // Right channel mirrors the left: pan 1, volume 0.5 and scale 1 give 2 * 0.5 = 1.
        rightVolume = 2f * IndexUtil.atLeast(0f, effectiveVolume) * manager.scale
        if (!ready) return

        if (playingStreamId != -1) {
            nativeSoundPool.setVolume(playingStreamId, leftVolume, rightVolume)
        }
    }

    /**
     * Asks the sound to play (true) or to pause (false); it sounds only while also enabled.
     */
    fun setRunning(value: Boolean) {
        playing = value
    }

    private fun updatePlayback() {
        // Sound plays only when requested, loaded, enabled and the manager scale is positive; a
        // scale of 0 pauses it.
        applyPlayState(playing && ready && enabled && manager.scale > 0)
    }

    fun load() {
        val afd = try {
            // On a missing asset the descriptor is null and is still passed to load, so the
            // failure is left to the pool.
            AppContextHolder.context.assets.openFd("${manager.assetsPath}/${checkNotNull(label)}")
        } catch (t: IOException) {
            t.printStackTrace()
            null
        }
        nativeSoundPool.setOnLoadCompleteListener(this.loadListener)
        // load returns the sample id, which play() later uses; -1 before this call marks "not
        // loaded yet".
        this.sampleId = nativeSoundPool.load(afd, 1)
        afd?.close()
    }

    override fun onStart() {
        nativeSoundPool.setOnLoadCompleteListener(null)
        nativeSoundPool.release()
    }

    override fun onPlayingChanged(playing: Boolean) {
        // The first play request triggers loading; playback then starts from onLoadComplete once
        // ready is set.
        if (playing && sampleId == -1) {
            this.load()
            return
        }
        updatePlayback()
        applyVolume()
    }

    override fun onComplete() {
        updatePlayback()
        applyVolume()
    }

    override var pan: Float
        get() = super.pan
        set(value) {
            if ((super.pan == value)) return
            super.pan = value
            applyVolume()
        }

    override val speed: Float
        get() = super.speed

    override var volume: Float
        get() = super.volume
        set(value) {
            var value = value
            if (super.volume == value) return
            // Volume is clamped to [0, 1] after the equality check, so an out-of-range value can
            // still cause a redundant update.
            value = IndexUtil.atMost(1f, IndexUtil.atLeast(0f, value))
            super.volume = value
            applyVolume()
        }

    override var enabled: Boolean
        get() = super.enabled
        set(value) {
            if (super.enabled == value) return
            super.enabled = value
            updatePlayback()
        }
}
