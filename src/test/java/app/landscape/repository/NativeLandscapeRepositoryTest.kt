package app.landscape.repository

import android.os.Handler
import android.os.Looper
import app.config.AppRegistry
import app.config.SettingsStore
import app.config2.DebugFlags
import app.landscape.LandscapeCatalog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.task2.Task2
import rs.lib.thread.AndroidThreadController
import rs.lib.thread.ThreadControllers
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * The landscape organizer's "native" category: one item per known landscape package that has an
 * info in the collection (in package order), its thumbnail taken from the app's assets by the id
 * part after the first dot; a package without an info is left out.
 */
@RunWith(RobolectricTestRunner::class)
class NativeLandscapeRepositoryTest {
    private val names = listOf("village", "ocean", "town", "valley", "airport", "station", "sky", "seaside", "americana", "oriental")

    @Before
    fun setUp() {
        val main = AndroidThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.setMainController(main)
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        AppRegistry.options = FreeOptions()
        // The unlimited edition: the trial lock is set, so no item gets the trial marks.
        AppRegistry.trialState.refreshLock()
        DebugFlags.isDebug = false
        LandscapeCatalog.registerAll()
    }

    @After
    fun tearDown() {
        for (name in names) {
            if (LandscapeInfoCollection.has("com.yowindow.$name")) LandscapeInfoCollection.remove("com.yowindow.$name")
        }
    }

    @Test
    fun listsRegisteredNativeLandscapesWithAssetThumbnails() {
        val categories = NativeLandscapeRepository().process(mutableListOf())

        assertEquals(1, categories.size)
        val category = categories[0]
        assertEquals("native", category.id)
        assertEquals(names.map { "com.yowindow.$it" }, category.items.map { it.landscapeId })
        val village = category.items[0]
        assertEquals("file:///android_asset/landscape/thumb/yowindow.village.jpg", village.thumbnailPath)
        assertTrue(village.enabled)

        LandscapeInfoCollection.remove("com.yowindow.ocean")
        val items = NativeLandscapeRepository().process(mutableListOf())[0].items
        assertEquals(names.size - 1, items.size)
        assertTrue(items.none { it.landscapeId == "com.yowindow.ocean" })
    }

    private class FreeOptions : SettingsStore() {
        override fun isPremium() = false
        override fun setPremium(premium: Boolean) = Unit
        override fun isLoggedIn() = false
        override fun getTaskQueue(): Task2? = null
        override fun setNotificationsEnabled(enabled: Boolean) = Unit
        override fun getUserId(): String? = null
        override fun setUserId(userId: String?) = Unit
        override fun setToken(token: String?) = Unit
        override fun getVersionName() = "1"
        override fun getInstallTime() = 0L
    }
}
