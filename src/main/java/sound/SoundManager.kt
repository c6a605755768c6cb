/*
 * Plays short sound effects by asset path through one shared SoundPool, running its work on the
 * Dispatcher thread. The pool is built in a posted task during construction. startSound posts a
 * task that loads the sample through findSound, or reuses a cached one, then plays it. A sound
 * asked to play while still loading is marked pending, and onSoundLoaded plays it once the pool
 * reports success. stop posts teardown that releases the pool and empties both caches, while
 * setLooping switches the pool between auto-pause and auto-resume.
 */
package sound

import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.util.SparseArray
import app.assets.AssetManager2
import app.assets.SoundBase
import app.config2.AppContextHolder
import app.config2.Dispatcher
import app.config2.Log2
import app.math.PathUtil
import rs.lib.mp.event.EventListener
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

class SoundManager @JvmOverloads constructor(manager: AssetManager2, streamType: Int = AudioManager.STREAM_MUSIC) : SoundBase(manager), SoundEffectPlayer {
    private lateinit var native: SoundPool
    private var streamType = AudioManager.STREAM_MUSIC
    private val soundsByPath = HashMap<String, SoundStream>()
    private val soundsById = SparseArray<SoundStream>()
    private var enabled = true
    private var autoResume = true

    /**
     * Forwards the pool's load callbacks to onSoundLoaded, which finds the sound by its sample id.
     */
    private val loadListener = SoundPool.OnLoadCompleteListener { soundPool: SoundPool?, sampleId: Int, status: Int -> onSoundLoaded(soundPool, sampleId, status) }

    private val eventListener = LoadListener()

    init {
        this.streamType = streamType
        // The pool is created in a posted task, so native stays uninitialized until the Dispatcher
        // runs it; updateAutoResume and stop check isInitialized for that reason.
        Dispatcher.getInstance().post {
            manager.changed.add(eventListener)
            // API 21 and above use the Builder, with the stream type mapped to audio attributes;
            // older devices use the plain constructor; both allow 8 streams at once.
            native = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool
                        .Builder()
                        .setMaxStreams(8)
                        .setAudioAttributes(AudioAttributes
                                .Builder()
                                .setLegacyStreamType(streamType)
                                .build())
                        .build()
            } else {
                SoundPool(8, streamType, 0)
            }
            native.setOnLoadCompleteListener(loadListener)
            ++loadCount
        }
    }

    private fun onSoundLoaded(soundPool: SoundPool?, sampleId: Int, status: Int) {
        val sound = soundsById[sampleId]
        if (sound == null) {
            Log2.info("sound not found in map, skipped")
            return
        }
        // A status other than 0 is only logged here; the sound is still marked as no longer
        // loading.
        if (status != 0) {
            Log2.info("sound load error, path=${sound.getPath()}")
        }
        sound.onLoadResult(status)
        // play() defers itself while loading is true.
        sound.setLoading(false)
        // A sound requested while loading is played here only if the load succeeded; otherwise the
        // pending request is dropped.
        if (sound.isPending()) {
            if (status == 0) {
                sound.play()
            }
            sound.setPending(false)
        }
    }

    private inner class LoadListener: EventListener<Any?> {
        override fun onEvent(p: Any?) {
            Dispatcher.getInstance().checkThread()
            // Change events from the manager refresh auto pause or resume only while this player
            // is not active.
            if (!active) {
                updateAutoResume()
                return
            }
        }
    }

    private fun findSound(name: String): SoundStream {
        Dispatcher.getInstance().checkThread()
        var path = name
        // Appending ".mp3" to a name with no extension makes "click" and "click.mp3" share one
        // cache entry.
        if (PathUtil.getExtension(path) == null) {
            path += ".mp3"
        }
        val key = path
        var sound: SoundStream? = soundsByPath[key]
        if (sound != null) {
            return sound
        }
        val assets = AppContextHolder.context.assets
        val afd: AssetFileDescriptor? = try {
            // The cache key stays the relative path, while the stored path gains the assets folder
            // prefix.
            path = "${manager.assetsPath}/$path"
            assets.openFd(path)
        } catch (t: IOException) {
            // If the asset cannot be opened, the exception is printed and a null descriptor is
            // still passed to load.
            t.printStackTrace()
            null
        }
        val streamId = try {
            native.load(afd, 1)
        } finally {
            // The descriptor is closed whether or not load throws.
            afd?.close()
        }
        sound = SoundStream(streamId)
        sound.setPath(path)
        sound.setLoading(true)
        // The sound goes into both maps before loading finishes, so onSoundLoaded can find it by
        // id.
        soundsByPath[key] = sound
        soundsById.put(streamId, sound)
        return sound
    }

    private fun updateAutoResume() {
        Dispatcher.getInstance().checkThread()
        // The pool resumes only when auto resume is on and the manager's scale is above 0; a scale
        // of 0 pauses it.
        val flag = autoResume && manager.scale > 0f
        if (::native.isInitialized) {
            if (flag) {
                native.autoResume()
            } else {
                native.autoPause()
            }
        }
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun setAutoResume(value: Boolean) {
        autoResume = value
    }

    override fun stop() {
        // Clears enabled first, then tears the pool down on the Dispatcher thread.
        setLooping(false)
        Dispatcher.getInstance().post {
            --loadCount
            if (::native.isInitialized) {
                native.setOnLoadCompleteListener(null)
                native.release()
            }
            soundsById.clear()
            soundsByPath.clear()
            manager.changed.remove(eventListener)
        }
    }

    override fun setLooping(value: Boolean) {
        thread.checkThread()
        // Setting the same value again does nothing; a change also sets autoResume to the new
        // value.
        if (enabled == value) return
        enabled = value
        Dispatcher.getInstance().post {
            setAutoResume(isEnabled())
            updateAutoResume()
        }
    }

    override fun startSound(path: String, volume: Float, pan: Float, loop: Int) {
        Dispatcher.getInstance().post {
            val sound = findSound(path)
            // Volume is clamped to [0, 1] and pan to [-1, 1]; for example, volume 1.5 and pan -2
            // become 1 and -1.
            sound.volume = min(1f, max(0f, volume))
            sound.pan = min(1f, max(-1f, pan))
            sound.loop = loop
            sound.play()
        }
    }

    override fun play(path: String, volume: Float, pan: Float, loop: Int) = startSound(path, volume, pan, loop)

    /**
     * streamId holds the sample id returned by load and is passed as the sample to native.play.
     */
    private inner class SoundStream(streamId: Int) {
        private var path: String? = null
        private var pending = false
        private var loading = false
        private var streamId: Int = -1

        private var priority: Int = 0

        @JvmField
        var volume = 1f
        @JvmField
        var loop = 0
        private var pitch = 1f
        @JvmField
        var pan = 0f

        fun getPath(): String? {
            return path
        }

        fun isPending(): Boolean {
            return pending
        }

        fun setLoading(value: Boolean) {
            loading = value
        }

        fun setPath(value: String?) {
            path = value
        }

        fun setPending(value: Boolean) {
            pending = value
        }

        fun onLoadResult(status: Int) {

        }

        fun play() {
            Dispatcher.getInstance().checkThread()
            if (active) return
            var scale = 1f
            // Only STREAM_MUSIC sounds follow manager.scale; others use 1. A scale of 0 skips
            // playing.
            if (streamType == AudioManager.STREAM_MUSIC) {
                scale = manager.scale
            }
            if (scale == 0f) return
            if (loading) {
                pending = true
                return
            }
            // Pan splits the volume between the channels: pan -1, volume 0.8 and scale 1 give left
            // 0.8 and right 0; pan 0 gives 0.4 to each.
            val effectiveVolume = max(0f, (1 - pan) / 2f * volume) * scale
            val effectiveVolume1 = max(0f, (pan + 1) / 2f * volume) * scale
            native.play(streamId, effectiveVolume, effectiveVolume1, priority, loop, pitch)
        }

        init {
            this.streamId = streamId
        }
    }

    companion object {
        private var loadCount: Long = 0
    }
}
