package app.landscape

import android.os.Handler
import android.os.Looper
import app.config2.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.thread.AndroidThreadController
import rs.lib.thread.ThreadControllers
import yo.app.R
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * The native landscape catalog: registerAll() puts every built-in landscape into the info
 * collection under its full id, with its files at "landscape/<short id>"; station and ocean get a
 * seven-day, not rewarded trial and their own cover drawable; village2 stays out unless debugging.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeCatalogTest {
    private val names = listOf("village", "town", "americana", "station", "valley", "seaside", "airport", "oriental", "ocean", "sky")

    @Before
    fun setUp() {
        val main = AndroidThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.setMainController(main)
        ThreadControllers.register(main, Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() {
        // The collection is shared by the tests of this run: leave it as it was.
        for (name in names) LandscapeInfoCollection.remove("com.yowindow.$name")
    }

    @Test
    fun registersNativeLandscapesWithLocalPathsAndTrials() {
        DebugFlags.isDebug = false
        LandscapeCatalog.registerAll()

        for (name in names) {
            val info = LandscapeInfoCollection["com.yowindow.$name"]
            assertNotNull(name, info)
            assertEquals("landscape/$name", info!!.getLocalPath())
        }
        assertNull(LandscapeInfoCollection["com.yowindow.village2"])

        val ocean = LandscapeInfoCollection["com.yowindow.ocean"]!!
        assertEquals(7, ocean.trialDaysCounter)
        assertFalse(ocean.isRewardedTrial)
        assertEquals(R.drawable.landscape_ocean, ocean.getManifest().drawableId)

        val station = LandscapeInfoCollection["com.yowindow.station"]!!
        assertEquals(7, station.trialDaysCounter)
        assertEquals(R.drawable.landscape_station, station.getManifest().drawableId)

        // The other landscapes have no trial.
        assertEquals(0, LandscapeInfoCollection["com.yowindow.town"]!!.trialDaysCounter)
    }
}
