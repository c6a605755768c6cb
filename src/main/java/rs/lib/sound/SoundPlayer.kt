/*
 * Wraps an Android MediaPlayer for one sound so callers can control play state, volume, pan and
 * looping. Construction creates the player and a PrepareTask that loads the data source from app
 * assets or a path. Nothing is prepared until prepare or setPlayRequested(true) is called. Play
 * state is derived, not set directly: updatePlaying starts the player only when playback is
 * requested, preparation succeeded, the player is enabled and the manager's scale is above zero.
 * Volume and pan become left and right levels scaled by the manager. Both are reapplied when
 * preparation finishes and whenever the manager fires changed.
 */
package rs.lib.sound

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import app.assets.AssetManager2
import app.config2.Dispatcher
import core.currentTrace
import core.log
import app.i18n.Localization
import java.io.IOException
import app.math.PathUtil
import core.AppContext
import app.config2.Log2
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2

/**
 * Use when you need full control of the sound: volume, pan, position etc.
 */
class SoundPlayer(manager: AssetManager2, path: String) {
    companion object {
        @JvmStatic
        fun create(manager: AssetManager2, relativePath: String): SoundPlayer {
            var p = "assets://${manager.assetsPath}/$relativePath"
            if (PathUtil.getExtension(p) == null) p += ".mp3"
            return SoundPlayer(manager, p)
        }
    }

    val manager: AssetManager2
    private val mediaPlayer: MediaPlayer
    /**
     * What the caller asked for, while playing below tracks what was actually applied to the
     * player.
     */
    private var playRequested = false
    private var playing = false

    private var enabled = true
    private var volume = 1f
    /**
     * Pan runs from 0 to 1 with 0.5 as centre; leftVolume and rightVolume hold the last computed
     * channel levels.
     */
    private var pan = 0.5f
    private var leftVolume = 0.5f
    private var rightVolume = 0.5f
    val task: PrepareTask
        get() = prepareTask
    private val prepareTask: PrepareTask

    /**
     * Fires on the manager's changed event, so a scale change re-evaluates play state and volume;
     * for example, scale 0 pauses playback.
     */
    private val finishListener = object:EventListener<Any?> {
        override fun onEvent(event: Any?) {
            updatePlaying()
            updateVolume()
        }
    }
    private val errorListener = MediaPlayer.OnErrorListener { mp, what, extra ->  onError(mp, what, extra)}

    val isPlaying: Boolean
        get() = playing
    val position: Float
        get() {
            if (!isReady) return 0f
            // MediaPlayer reports milliseconds; this converts to seconds and gives 0 before
            // preparation succeeds.
            return (mediaPlayer.currentPosition * .001f)
        }
    private val isReady: Boolean
        get() = prepareTask.isFinished() && prepareTask.isSuccess()

    /**
     * Logs only; returning false lets MediaPlayer proceed with its default error handling.
     */
    private fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        log("MediaPlayer error, what=$what, extra=$extra")
        return false
    }

    /**
     * Applies start or pause sound scenario to play or pause. Does not do anything it is already in desired state.
     */
    private fun applyPlaying(value: Boolean) {
        if (value == playing) return // already

        playing = value

        if (!playing) {
            // Pausing touches the player only when prepared, but playing is set to false either
            // way.
            if (isReady) try {
                mediaPlayer.pause()
            } catch (e: IllegalStateException) {
                Log2.logError("RsMediaPlayer.pause(), IllegalStateException", currentTrace())
            }
        } else {
            // Here playing is already true while nothing was started, so a later call with true
            // returns early.
            if (!isReady) return // not ok now
            try {
                mediaPlayer.start()
            } catch (e: IllegalStateException) {
                Log2.logError("RsMediaPlayer.playSound(), IllegalStateException", currentTrace())
            }
        }
    }



    private fun updateVolume() {
        val v: Float = this.volume
        // Pan runs 0..1 here with 0.5 as centre, so at pan 0.5 and volume 1 both channels
        // get 1; each side fades out toward the opposite end, both times the manager scale.
        leftVolume = Math.min(1f, (1 - pan) * 2f) * v * manager.scale
        rightVolume = Math.min(1f, pan * 2f) * v * manager.scale
        // Levels are computed before preparation but pushed to the player only once it is ready;
        // prepare's finish callback calls this again.
        if (!isReady) return
        try {
            mediaPlayer.setVolume(leftVolume, rightVolume)
        } catch (e: IllegalStateException) {
            Log2.logException(e)
        }
    }

    private fun updatePlaying() {
        // For example, enabled false or a manager scale of 0 pauses playback even while play is
        // requested.
        applyPlaying(playRequested && isReady && enabled && manager.scale > 0f)
    }


    /**
     * Sets the player's data source and runs prepareAsync, finishing with done when MediaPlayer
     * reports it is prepared; data source failures error-finish the task.
     */
    class PrepareTask(private val path: String, private val player: MediaPlayer) : Task2() {

        private val preparedListener = MediaPlayer.OnPreparedListener {mp -> onPrepared(this, mp) }



        private fun onPrepared(task: PrepareTask, mp: MediaPlayer) {
            // The listener is removed before done so it fires only once.
            task.player.setOnPreparedListener(null)

            task.done()
        }

        override fun doStart() {
            // relative paths and "assets://" paths are read from the app assets
            var source = path
            var isAsset = isRelative()
            if (!isAsset && source.startsWith("assets://")) {
                source = source.substring(9)
                isAsset = true
            }
            if (!isAsset) {
                try {
                    player.setDataSource(source)
                } catch (e: IllegalArgumentException) {
                    errorFinish(RsError("error", Localization.translate("Error")))
                    return
                } catch (e: IllegalStateException) {
                    errorFinish(RsError("error", Localization.translate("Error")))

                    return
                } catch (e: IOException) {
                    errorFinish(RsError("error", Localization.translate("Error")))

                    return
                }
            } else {
                try {
                    val assets = AppContext.instance.assets
                    assets.openFd(source).use { afd ->
                        player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    }
                } catch (e: IllegalArgumentException) {
                    errorFinish(RsError("error", Localization.translate("Error")))

                    return
                } catch (e: IllegalStateException) {
                    errorFinish(RsError("error", Localization.translate("Error")))

                    return
                } catch (e: IOException) {
                    errorFinish(RsError("error", Localization.translate("Error")))

                    return
                }
            }

            // Registered before prepareAsync so the prepared callback cannot be missed.
            player.setOnPreparedListener(preparedListener)

            try {
                player.prepareAsync()
            } catch (e: Exception) {
                // A failure is logged and the prepared listener removed.
                Log2.logException("native.prepareAsync()", e)
                player.setOnPreparedListener(null)
            }
        }

        fun getPlayer(): MediaPlayer{
            return player
        }

        private fun isRelative(): Boolean = !path.contains("://") && !path.startsWith("/")
    }

    init {
        this.manager = manager
        // Subscribing is posted to the thread controller rather than done inline.
        checkNotNull(Dispatcher.getThreadController()).post {
            manager.changed.on(finishListener)
        }
        val player: MediaPlayer
        // API 21 and later use AudioAttributes with the legacy music stream type; older versions
        // set the stream type directly.
        if (Build.VERSION.SDK_INT >= 21) {
            player = MediaPlayer()

            val builder = AudioAttributes.Builder()
            builder.setLegacyStreamType(AudioManager.STREAM_MUSIC)

            var attr = builder.build()
            player.setAudioAttributes(attr)
        } else {
            player = MediaPlayer()
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }

        mediaPlayer = player
        mediaPlayer.setOnErrorListener(errorListener)
        prepareTask = PrepareTask(path, mediaPlayer)
        // Computes the initial channel levels; they are not applied yet because the player is not
        // prepared.
        updateVolume()
    }

    /**
     * Releases the player, posts the unsubscription from the manager, and cancels a preparation
     * still in progress.
     */
    fun dispose() {
        mediaPlayer.setOnErrorListener(null)
        mediaPlayer.release()
        checkNotNull(Dispatcher.getThreadController()).post {
            manager.changed.off(finishListener)
        }
        if (prepareTask.isRunning()) prepareTask.cancel()


    }

    fun prepare() {
        // Runs at most once; the finish callback pushes the stored volume and play state once
        // preparation succeeds.
        if (prepareTask.isRunning() || prepareTask.isFinished()) return
        prepareTask.onFinishSignal.add2 { t->
            if (task.isSuccess()) {
                updateVolume()
                updatePlaying()
            }
        }
        prepareTask.start()
    }

    fun setPlayRequested(value: Boolean) {
        if (this.playRequested == value) return // already

        if (!value) {
            this.playRequested = false
            updatePlaying()
            return
        }

        // prepare comes before playRequested is set, and updatePlaying is called after it, so
        // playback starts either from here or from prepare's finish callback.
        prepare()
        this.playRequested = true

        updatePlaying()
    }

    fun setLooping(isLooping: Boolean) {
        // Passed straight to the player, whether or not it is prepared.
        mediaPlayer.setLooping(isLooping)
    }

    fun setPan(value: Float) {
        // The equality check uses the raw value before clamping. Example: pan 0.25 gives left
        // min(1, 1.5) = 1 and right 0.5, both times volume and manager scale.
        if (pan.toDouble() == value.toDouble()) return
        var pan = Math.max(0f, value)
        pan = Math.min(1f, pan)
        this.pan = pan
        updateVolume()
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        // Disabling pauses through updatePlaying, and re-enabling resumes if play is still
        // requested.
        updatePlaying()
    }

    fun setVolume(value: Float) {
        // Clamped to 0..1 before levels are recomputed, so setVolume(2) acts like 1.
        if (volume.toDouble() == value.toDouble()) return
        var volume = Math.max(0f, value)
        volume = Math.min(1f, volume)
        this.volume = volume
        updateVolume()
    }
}
