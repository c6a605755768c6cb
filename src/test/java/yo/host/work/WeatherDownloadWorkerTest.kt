/*
 * Tests WeatherDownloadWorker's scheduling and one run of it. Calling schedule twice with the same
 * location and request must leave one unfinished work, under getUniqueWorkName and carrying TAG,
 * and an id starting with '#' must throw IllegalArgumentException. expiredWeatherIsDownloadedAgain
 * loads the host and downloads location info first. It then runs the worker directly through run()
 * twice, backdating the record's last successful download by a day in between. Setup and teardown
 * reset WorkManager and the host as in the location info worker test.
 */
package yo.host.work

import android.os.Looper
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.datetime.TimeUtils
import app.location.LocationInfoDownloadTask
import app.location.LocationPoint
import com.google.common.util.concurrent.SettableFuture
import weather.WeatherManager
import yo.app.start.HostTestSupport
import java.util.UUID
import java.util.concurrent.Executor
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
        // Tasks run on the calling thread, so scheduling has finished once the calls return and
        // the looper is idle.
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
        // Clearing the field after shutdown keeps a stopped host from being seen by the next test.
        HostController.instance = null
    }

    @Test
    fun schedulesOnePeriodicWorkPerLocationAndRequest() {
        WeatherDownloadWorker.schedule("gn:2643743", "current", "widget")
        WeatherDownloadWorker.schedule("gn:2643743", "current", "widget")
        shadowOf(Looper.getMainLooper()).idle()
        // The unique name is derived from both location and request, so the two identical calls
        // share one name.
        val name = WeatherDownloadWorker.getUniqueWorkName("gn:2643743", "current")
        val infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get()
        assertEquals(1, infos.size)
        // The work must still be pending or running, not succeeded, failed or cancelled.
        assertTrue(!infos[0].state.isFinished)
        assertTrue(infos[0].tags.contains(WeatherDownloadWorker.TAG))
        // runCatching turns the thrown exception into a failed result, so the test can check its
        // type without ending.
        val failed = runCatching { WeatherDownloadWorker.schedule("#home", "current", "widget") }
        assertTrue(failed.exceptionOrNull() is IllegalArgumentException)
    }

    /**
     * Polls for up to 20 seconds, idling the main looper and sleeping 20 ms each round. It returns
     * silently on timeout, so the caller's next step shows any failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs the worker for [input] as WorkManager does; its result. */
    private fun run(input: Data): ListenableWorker.Result {
        // Parameters are built by hand: a random id, the given input, no tags, run attempt 0 and
        // synchronous executors. The progress and foreground updaters return futures that nothing
        // here completes.
        val params = WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(),
            0, Executor { it.run() }, WorkManagerTaskExecutor(Executor { it.run() }), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() }, ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() })
        // startWork returns a future, and the worker may complete it from other threads or through
        // posted main-thread work, so it is polled with idleUntil.
        val future = WeatherDownloadWorker(RuntimeEnvironment.getApplication(), params).startWork()
        idleUntil { future.isDone }
        return future.get()
    }

    @Test
    fun expiredWeatherIsDownloadedAgain() {
        weatherserver.WeatherServer.start()
        try {
            val host = HostController.getInstance()
            host.whenLoaded { }
            // The host must be loaded before the worker runs.
            idleUntil { host.isLoaded }
            HostTestSupport.connectNetwork()
            val id = "gn:2643743"
            // Location info for the id is downloaded from the local server and awaited before the
            // worker runs.
            val info = LocationInfoDownloadTask(LocationPoint(id))
            info.start()
            idleUntil { info.isFinished }
            val input = Data.Builder().putString("locationId", id).putString("requestId", "current").putString("clientItem", "widget").build()
            // The record is looked up again on each call, so each assertion sees its current
            // state; checkNotNull fails the test if no record is returned.
            val record = { checkNotNull(WeatherManager.repository.getOrCreateRecord(host.locationManager.createRequest(id, "current"), false)) }
            assertEquals(ListenableWorker.Result.success(), run(input))
            assertTrue("downloaded", record().isUpdated)
            // A day later the stored weather has expired: the next run downloads it again.
            record().setSuccessfulDownloadMillis(TimeUtils.nowMillis() - 24 * 60 * 60 * 1000L)
            // The backdate is 24 × 60 × 60 × 1000 = 86,400,000 ms. Asserting isExpired makes sure
            // the second run starts from an expired record, not a fresh one.
            assertTrue(record().isExpired())
            assertEquals(ListenableWorker.Result.success(), run(input))
            assertTrue("downloaded again", record().isUpdated)
        } finally {
            // The server is stopped even when an assertion above fails, so later tests do not find
            // it still running.
            weatherserver.WeatherServer.stop()
        }
    }
}
