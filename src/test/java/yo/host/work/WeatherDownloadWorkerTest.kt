package yo.host.work

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.core.HostController
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Background weather download (job 55): one periodic work per location and request, kept under
 * its unique name and the "weather_download" tag; ids with '#' are refused.
 */
@RunWith(RobolectricTestRunner::class)
class WeatherDownloadWorkerTest {
    @Before
    fun initWorkManager() {
        // WorkManager keeps its instance in statics that outlive one test's application.
        for (name in arrayOf("sDelegatedInstance", "sDefaultInstance")) {
            val field = WorkManagerImpl::class.java.getDeclaredField(name)
            field.isAccessible = true
            field.set(null, null)
        }
        val app = RuntimeEnvironment.getApplication()
        val config = Configuration.Builder().setExecutor { it.run() }.build()
        WorkManager.initialize(app, config)
        // The host (not loaded) gives the workers their context and remote settings.
        HostController.instance = null
        AppContext.init(app)
        HostController.create(app)
    }

    @After
    fun dropHost() {
        // Later tests' applications create their own host.
        HostController.instance?.shutdown()
        HostController.instance = null
    }

    @Test
    fun schedulesOnePeriodicWorkPerLocationAndRequest() {
        WeatherDownloadWorker.schedule("gn:2643743", "current", "widget")
        WeatherDownloadWorker.schedule("gn:2643743", "current", "widget")
        shadowOf(Looper.getMainLooper()).idle()
        val name = WeatherDownloadWorker.getUniqueWorkName("gn:2643743", "current")
        val infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get()
        assertEquals(1, infos.size)
        assertTrue(!infos[0].state.isFinished)
        assertTrue(infos[0].tags.contains(WeatherDownloadWorker.TAG))
        val failed = runCatching { WeatherDownloadWorker.schedule("#home", "current", "widget") }
        assertTrue(failed.exceptionOrNull() is IllegalArgumentException)
    }
}
