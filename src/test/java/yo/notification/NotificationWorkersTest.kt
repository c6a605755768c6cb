package yo.notification

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.WorkManager
import app.HostApplication
import app.backstack.MainScreen
import app.datetime.TimeUtils
import app.location.LocationInfoDownloadTask
import app.location.LocationPoint
import app.settings2.GeneralOptions
import app.valrefen.ValreFenNotificationController
import com.google.common.util.concurrent.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import locationserver.Places
import weatherserver.WeatherModel
import yo.app.start.HostTestSupport
import yo.notification.rain.CheckAlarmReceiver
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
        private const val HOUR = 3600000L
        private const val DAY = 24 * HOUR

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
    fun resetHost() {
        TimeUtils.setFixedTime(0)
        HostTestSupport.resetHost()
    }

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

    /** With the home following the device (London, found at the onboarding), its morning alarm starts the rain check (job 52). */
    @Test
    fun morningAlarmChecksTheHomeTheDeviceFound() {
        MainScreen.onboard()
        // The last check was yesterday.
        GeneralOptions.putLongOption("last_rain_check_gmt", System.currentTimeMillis() - DAY)
        val app = RuntimeEnvironment.getApplication()
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.last {
            it.operation != null && shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name }
        // The alarm goes off at its time.
        TimeUtils.setFixedTime(alarm.triggerAtMs)
        alarm.operation!!.send()
        val work = WorkManager.getInstance(app)
        val end = System.currentTimeMillis() + 10_000
        while (await(work.getWorkInfosForUniqueWork("rain_check")).get().none { !it.state.isFinished } && System.currentTimeMillis() < end) {
            Thread.sleep(20)
        }
        assertTrue(work.getWorkInfosForUniqueWork("rain_check").get().any { !it.state.isFinished })
    }

    /** Makes the place the fixed home, as "set as home" in the location search does. */
    private fun setHome(place: Places.Place) {
        val locations = HostTestSupport.waitForHost().locationManager
        val download = LocationInfoDownloadTask(LocationPoint("gn:" + place.id))
        download.start()
        while (!download.isFinished) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        locations.setAutoLocation(false)
        locations.setFixedHomeId2("gn:" + place.id)
        locations.apply()
    }

    /** The starts of the forecast intervals the weather server gives now: hourly for two days, then 3-hourly. */
    private fun intervalStarts(): List<Long> {
        val start = System.currentTimeMillis() / HOUR * HOUR
        return (0 until 48).map { start + it * HOUR } + (0 until 56).map { start + 48 * HOUR + it * 3 * HOUR }
    }

    /**
     * The first place and day of the coming week where the weather server's forecast has what is
     * asked (given the place, the GMT time of the local hour that day, and the local midnight
     * before it in GMT), with those times.
     */
    private fun findHome(localHour: Double, wanted: (Places.Place, Long, Long) -> Boolean): Triple<Places.Place, Long, Long> {
        val now = System.currentTimeMillis()
        for (day in 1..6) {
            for (place in Places.all()) {
                val offset = (place.offsetHours(now) * HOUR).toLong()
                val dayStart = Math.floorDiv(now + offset, DAY) * DAY + day * DAY - offset
                val time = dayStart + (localHour * HOUR).toLong()
                if (wanted(place, time, dayStart)) return Triple(place, time, dayStart)
            }
        }
        throw AssertionError("no such forecast")
    }

    /** The morning check posts the umbrella reminder for a home with rain forecast later that day (job 52). */
    @Test
    fun morningCheckRemindsOfRainForecastToday() {
        val starts = intervalStarts()
        val (place, time, day) = findHome(9.5) { place, time, dayStart ->
            starts.any { it >= time && it < dayStart + 21 * HOUR && WeatherModel.compute(place, it).let { w ->
                w.precipitationMode == "rain" && w.probability >= 0.2 } }
        }
        setHome(place)
        TimeUtils.setFixedTime(time)
        GeneralOptions.putLongOption("last_rain_check_gmt", System.currentTimeMillis() - DAY)
        val app = RuntimeEnvironment.getApplication()
        assertEquals(ListenableWorker.Result.success(), await(yo.notification.rain.WeatherUpdateWorker(app, params()).startWork()).get())
        assertEquals(ListenableWorker.Result.success(), await(yo.notification.rain.NotificationWorker(app, params()).startWork()).get())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(manager).getNotification(32))
        // The reminder goes at the home's noon.
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertTrue(alarms.any { it.operation != null && shadowOf(it.operation).savedIntent.component?.className ==
            yo.notification.rain.CancelNotificationReceiver::class.java.name && it.triggerAtMs == day + 12 * HOUR })
    }

    /** The afternoon check posts the warming/cooling alert for a home whose forecast leaps tomorrow (job 53). */
    @Test
    fun afternoonCheckAlertsOfATemperatureLeapTomorrow() {
        val threshold = HostTestSupport.waitForHost().settingsStore.getLongValue("temperature_leap_threshold")
        val starts = intervalStarts()
        val (place, time) = findHome(13.5) { place, _, dayStart ->
            starts.any { it >= dayStart + 30 * HOUR && it < dayStart + 45 * HOUR && it - DAY >= starts[0] &&
                Math.abs(WeatherModel.compute(place, it).temperature - WeatherModel.compute(place, it - DAY).temperature) >= threshold + 1 }
        }
        setHome(place)
        TimeUtils.setFixedTime(time)
        GeneralOptions.putLongOption("lastValreFenCheckGmt", System.currentTimeMillis() - 2 * DAY)
        val app = RuntimeEnvironment.getApplication()
        assertEquals(ListenableWorker.Result.success(), await(yo.notification.valrefen.WeatherUpdateWorker(app, params()).startWork()).get())
        assertEquals(ListenableWorker.Result.success(), await(yo.notification.valrefen.NotificationWorker(app, params()).startWork()).get())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(manager).getNotification(33))
    }

    /** A home whose forecast tomorrow changes by less than 4 degrees gets no alert on the afternoon check. */
    @Test
    fun afternoonCheckPostsNoAlertForSmallChanges() {
        val starts = intervalStarts()
        val (place, time) = findHome(13.5) { place, _, dayStart ->
            starts.filter { it >= dayStart + 30 * HOUR && it < dayStart + 48 * HOUR && it - DAY >= starts[0] }.all {
                Math.abs(WeatherModel.compute(place, it).temperature - WeatherModel.compute(place, it - DAY).temperature) < 4 }
        }
        setHome(place)
        TimeUtils.setFixedTime(time)
        GeneralOptions.putLongOption("lastValreFenCheckGmt", System.currentTimeMillis() - 2 * DAY)
        val app = RuntimeEnvironment.getApplication()
        assertEquals(ListenableWorker.Result.success(), await(yo.notification.valrefen.WeatherUpdateWorker(app, params()).startWork()).get())
        assertEquals(ListenableWorker.Result.success(), await(yo.notification.valrefen.NotificationWorker(app, params()).startWork()).get())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNull(shadowOf(manager).getNotification(33))
    }

    /** A leap counts after rounding both temperatures: 9.4 -> 14.6 is 6 degrees, 10.4 -> 15.4 is 5. */
    @Test
    fun leapThresholdRoundsTemperatures() {
        assertTrue(ValreFenNotificationController.isLeapThresholdReached(9.4f, 14.6f, 6))
        assertFalse(ValreFenNotificationController.isLeapThresholdReached(10.4f, 15.4f, 6))
        assertTrue(ValreFenNotificationController.isLeapThresholdReached(15f, 9f, 6))
    }
}
