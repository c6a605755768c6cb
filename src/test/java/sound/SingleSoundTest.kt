package sound

import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import app.assets.AssetManager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.thread.AndroidThreadController
import rs.lib.thread.ThreadControllers

/**
 * A sound's pan, -1 (left) to 1 (right), splits its volume between the channels SoundPool plays.
 */
@RunWith(RobolectricTestRunner::class)
class SingleSoundTest {
    private val pool = SoundPool.Builder().build()

    @Before
    fun setUp() {
        ThreadControllers.setMainController(AndroidThreadController(Handler(Looper.getMainLooper())))
    }

    /** The channel volumes of the loop as it starts playing with the given pan. */
    private fun play(path: String, pan: Float) =
        SingleSound(AssetManager2("sound"), pool, pool.load(path, 1)).let {
            it.pan = pan
            it.playing = true
            shadowOf(pool).getPathPlaybacks(path).single()
        }

    @Test
    fun aSoundOnTheLeftOfTheScreenPlaysLouderOnTheLeft() {
        // The jet at the screen's left edge, as CarTakeoff pans it: x / width * 2 - 1 = -1.
        val playback = play("yolib/jet1_loop.ogg", -1f)
        assertTrue("$playback", playback.leftVolume > playback.rightVolume)
    }

    @Test
    fun aSoundThatIsNeverPannedPlaysCentred() {
        // The wave loop of the sea scene, played without a pan.
        val sound = SingleSound(AssetManager2("sound"), pool, pool.load("yolib/waves_loop_1.ogg", 1))
        sound.playing = true
        val playback = shadowOf(pool).getPathPlaybacks("yolib/waves_loop_1.ogg").single()
        assertEquals("$playback", playback.leftVolume, playback.rightVolume, 0f)
    }
}
