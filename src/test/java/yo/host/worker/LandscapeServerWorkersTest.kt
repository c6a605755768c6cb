package yo.host.worker

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.HostApplication
import app.alarms.DeviceUtils
import app.core.HostController
import app.settings2.GeneralOptions
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import landscapeserver.LandscapeServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.start.HostTestSupport
import yo.lib.model.repository.YoRepository
import java.util.UUID
import java.util.concurrent.Executor

/**
 * The workers that talk to the landscape server, run as WorkManager runs them once the host has
 * loaded: the showcase version check (job 58) and the new landscapes notification it leads to
 * (job 54). The random landscape download (job 57) runs in app.backstack.RandomLandscapeTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeServerWorkersTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServers() {
            weatherserver.WeatherServer.start()
            LandscapeServer.start()
        }

        @JvmStatic
        @AfterClass
        fun stopServers() {
            weatherserver.WeatherServer.stop()
            LandscapeServer.stop()
        }
    }

    @After
    fun resetHost() = HostTestSupport.resetHost()

    private fun params(input: Data = Data.EMPTY) = WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(),
        0, Executor { it.run() }, WorkManagerTaskExecutor(Executor { it.run() }), WorkerFactory.getDefaultWorkerFactory(),
        ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() }, ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() })

    private fun idleUntil(seconds: Int, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun <T> result(future: ListenableFuture<T>): T {
        idleUntil(20) { future.isDone }
        return future.get()
    }

    @Test
    fun showcaseCheckFindsAPublishedLandscapeAndNotifies() {
        HostTestSupport.waitForHost()
        val app = RuntimeEnvironment.getApplication()
        assertEquals(ListenableWorker.Result.success(), result(CheckShowcaseVersionWorker(app, params()).startWork()))
        val showcase = YoRepository.showcaseRepository.showcaseModel
        assertTrue(showcase.isLoaded)
        assertEquals(5, showcase.groups.sumOf { it.serverModel.landscapes.size })

        // A fresh install has recorded the version it was installed with: its first check only
        // starts the new landscapes countdown, with no new landscapes check (or notification).
        assertEquals(DeviceUtils.getVersionCode(app), GeneralOptions.getInstallVersionCode())
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("show_whats_new").get().isEmpty())

        // The server publishes a landscape; the next check, due now, finds it new.
        LandscapeServer.start().addLandscape(1, "Nature", 2472, "Waterfall")
        GeneralOptions.setLong("new_landscapes_check_gmt", 1)
        assertEquals(ListenableWorker.Result.success(), result(CheckShowcaseVersionWorker(app, params()).startWork()))
        assertEquals(6, showcase.groups.sumOf { it.serverModel.landscapes.size })
        // The showcase check enqueued the new landscapes check, which WorkManager runs.
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        idleUntil(20) { manager.getNotification(31) != null }
        assertNotNull("new landscapes notified", manager.getNotification(31))
        assertTrue(GeneralOptions.getBoolean2("new_landscapes_notification_pending", false))
    }

    /** A check's run ends with its own showcase load: a later load (the landscapes screen's) starts no new landscapes check. */
    @Test
    fun laterShowcaseLoadStartsNoNewLandscapesCheck() {
        HostTestSupport.waitForHost()
        val app = RuntimeEnvironment.getApplication()
        GeneralOptions.setLong("new_landscapes_check_gmt", 0)
        assertEquals(ListenableWorker.Result.success(), result(CheckShowcaseVersionWorker(app, params()).startWork()))
        val whatsNew = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("show_whats_new").get() }
        assertTrue(whatsNew().isEmpty())

        // The check is due now, but the screen's load is no check's run.
        GeneralOptions.setLong("new_landscapes_check_gmt", 1)
        val repository = YoRepository.showcaseRepository
        repository.requestLoadShowcaseTask()
        idleUntil(20) { !repository.isShowcaseLoading() }
        assertTrue(whatsNew().isEmpty())
        GeneralOptions.setLong("new_landscapes_check_gmt", 0) // no check time stored, as on a fresh install
    }
}
