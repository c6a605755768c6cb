/*
 * Checks that DownloadLocationInfoWorker.enqueueDownload keeps a single pending download per id.
 * Two calls with the same id must leave exactly one WorkInfo under a unique work name equal to
 * that id. Before each test WorkManager is initialized again with a synchronous executor and a
 * new, not loaded host is created. After each test that host is shut down and cleared.
 */
package yo.host.work

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.core.HostController
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Location info download (job 56): one pending download per resolved id (KEEP).
 */
@RunWith(RobolectricTestRunner::class)
class DownloadLocationInfoWorkerTest {
    @Before
    fun initWorkManager() {
        // WorkManagerImpl holds its instance in static fields that outlive a test's application;
        // clearing both lets WorkManager.initialize run again instead of refusing a second
        // initialization.
        for (name in arrayOf("sDelegatedInstance", "sDefaultInstance")) {
            val field = WorkManagerImpl::class.java.getDeclaredField(name)
            field.isAccessible = true
            field.set(null, null)
        }
        val app = RuntimeEnvironment.getApplication()
        // The executor runs each task on the calling thread, so enqueued work is handled without
        // waiting on a pool.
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
        // Clearing the field after shutdown keeps a stopped host from being handed to the next
        // test.
        HostController.instance = null
    }

    @Test
    fun keepsOneDownloadPerResolvedId() {
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        DownloadLocationInfoWorker.enqueueDownload("gn:2643743", "widget")
        DownloadLocationInfoWorker.enqueueDownload("gn:2643743", "widget")
        // Runs any main-thread work the two calls posted before the work is queried.
        shadowOf(Looper.getMainLooper()).idle()
        // The id itself is the unique work name, so both calls land under the same name and KEEP
        // leaves the first one.
        val infos = workManager.getWorkInfosForUniqueWork("gn:2643743").get()
        assertEquals(1, infos.size)
    }
}
