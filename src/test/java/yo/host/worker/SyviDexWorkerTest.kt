/*
 * Checks that enqueueing the user weather report twice leaves one unfinished entry under the
 * unique name "SendWeatherWorker", and that cancel leaves none. Before each test the WorkManager
 * singletons are cleared and WorkManager is initialized again, with an executor that runs each
 * task inline.
 */
package yo.host.worker

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import provider.SyviDexData

/**
 * User weather report (job 60): only the latest report waits to be sent (REPLACE), and cancel
 * drops it.
 */
@RunWith(RobolectricTestRunner::class)
class SyviDexWorkerTest {
    @Before
    fun initWorkManager() {
        // WorkManager.initialize throws if an instance already exists, so both static fields are
        // set to null by reflection to let every test initialize afresh.
        for (name in arrayOf("sDelegatedInstance", "sDefaultInstance")) {
            val field = WorkManagerImpl::class.java.getDeclaredField(name)
            field.isAccessible = true
            field.set(null, null)
        }
        val config = Configuration.Builder().setExecutor { it.run() }.build()
        WorkManager.initialize(RuntimeEnvironment.getApplication(), config)
    }

    /**
     * Counts entries whose state is not finished; succeeded, failed or cancelled work is not
     * counted.
     */
    private fun pendingReports(): Int {
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        return workManager.getWorkInfosForUniqueWork("SendWeatherWorker").get().count { !it.state.isFinished }
    }

    @Test
    fun keepsOnlyTheLatestReportUntilCancelled() {
        val context = RuntimeEnvironment.getApplication()
        val data = SyviDexData()
        data.weatherKey = "rain"
        data.locationId = "gn:2643743"
        SyviDexWorker.enqueue(context, data)
        SyviDexWorker.enqueue(context, data)
        assertEquals(1, pendingReports())
        SyviDexWorker.cancel(context)
        assertEquals(0, pendingReports())
    }
}
