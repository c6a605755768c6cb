package yo.lib.sound

import android.os.Handler
import android.os.Looper
import app.assets.AssetManager2
import app.datetime.SoundTimerQueue
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.thread.AndroidThreadController
import rs.lib.thread.ThreadControllers

/**
 * The pond's sounds (frogs, ducks, geese and cranes) follow the weather the landscape's sound
 * context has read.
 */
@RunWith(RobolectricTestRunner::class)
class PondSoundControllerTest {
    @Before
    fun setUp() {
        val main = AndroidThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.setMainController(main)
        ThreadControllers.register(main, Looper.getMainLooper().thread)
    }

    @Test
    fun frostAndRainSilenceThePond() {
        // A summer night, as readLandscapeContext leaves the context: frost, then a thaw with rain.
        val context = UniversalSoundContext(AssetManager2("sound"), null)
        context.timerQueue = SoundTimerQueue()
        context.seasonId = "summer"
        context.sunElevation = -10.0
        context.tem = -5f
        val pond = PondSoundController(context)
        pond.update()
        assertEquals(0, context.timerQueue.size())
        context.tem = 15f
        context.rainIntensity = "regular"
        pond.update()
        assertEquals(0, context.timerQueue.size())
    }

    @Test
    fun lightRainOnlySpacesThePondOut() {
        // A summer night with light rain, its intensity read from the weather's JSON.
        val context = UniversalSoundContext(AssetManager2("sound"), null)
        context.timerQueue = SoundTimerQueue()
        context.seasonId = "summer"
        context.sunElevation = -10.0
        context.tem = 15f
        context.rainIntensity = StringBuilder("light").toString()
        PondSoundController(context).update()
        assertEquals(2, context.timerQueue.size())
    }
}
