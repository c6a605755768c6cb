package yo.notification

import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.HostApplication
import app.settings2.GeneralOptions
import app.valrefen.ValreFenNotificationController
import com.google.common.util.concurrent.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.start.HostTestSupport
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Umbrella reminder and sudden warming/cooling workers (jobs 52, 53), run as WorkManager runs them
 * (startWork on the main thread) once the host has loaded.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class NotificationWorkersTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            weatherserver.WeatherServer.start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = weatherserver.WeatherServer.stop()
    }

    @After
    fun resetHost() = HostTestSupport.resetHost()

    private fun params() = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
        0, Executor { it.run() }, WorkManagerTaskExecutor(Executor { it.run() }), WorkerFactory.getDefaultWorkerFactory(),
        ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() }, ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() })

    private fun <T> await(future: ListenableFuture<T>): ListenableFuture<T> {
        val end = System.currentTimeMillis() + 10_000
        while (!future.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return future
    }

    /** The first rain check ever is not due, so the weather update is refused (its work cancelled). */
    @Test
    fun firstRainCheckIsNotDue() {
        HostTestSupport.waitForHost()
        GeneralOptions.putLongOption("last_rain_check_gmt", 0)
        val app = RuntimeEnvironment.getApplication()
        assertTrue(await(yo.notification.rain.WeatherUpdateWorker(app, params()).startWork()).isCancelled)
    }

    /** The rain check succeeds and records the day as checked, reminder posted or not. */
    @Test
    fun rainCheckIsRecorded() {
        HostTestSupport.waitForHost()
        GeneralOptions.putLongOption("last_rain_check_gmt", 0)
        val app = RuntimeEnvironment.getApplication()
        val result = await(yo.notification.rain.NotificationWorker(app, params()).startWork()).get()
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(GeneralOptions.getLongOption("last_rain_check_gmt", 0) > 0)
    }

    /** A leap counts after rounding both temperatures: 9.4 -> 14.6 is 6 degrees, 10.4 -> 15.4 is 5. */
    @Test
    fun leapThresholdRoundsTemperatures() {
        assertTrue(ValreFenNotificationController.isLeapThresholdReached(9.4f, 14.6f, 6))
        assertFalse(ValreFenNotificationController.isLeapThresholdReached(10.4f, 15.4f, 6))
        assertTrue(ValreFenNotificationController.isLeapThresholdReached(15f, 9f, 6))
    }
}
