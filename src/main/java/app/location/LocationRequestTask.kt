/*
 * Gets a single location result from the GeoLocationMonitor. It finishes with the monitor's info,
 * an error forwarded by the monitor, or a timeout error after timeoutMillis. doStart runs pending
 * dispatcher work and then either answers from the monitor's cached info or starts a timer and
 * registers with the monitor, which calls onLocationResult. doFinish undoes the timer and the
 * registration.
 */
package app.location

import app.config2.Dispatcher
import app.config2.Log2
import app.datetime.PeriodicTimer
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.task2.Task2
import rs.lib.task2.TaskEvent

class LocationRequestTask(private val host: GeoLocationMonitor) : Task2() {
  private var timeoutTimer: PeriodicTimer? = null

  var locationInfo: LocationInfo? = null
  var useCachedLocation: Boolean = false
  private var finished = false

  var timeoutMillis: Long = 5000

  init {
    this.name = "GeoLocationRequestTask()"
  }

  private fun requestLocation() {
    // With useCachedLocation and a known location, the task finishes at once; finished marks that
    // no timer or registration exists to undo.
    if (this.useCachedLocation && this.host.currentLocationInfo != null) {
      this.locationInfo = this.host.currentLocationInfo
      finished = true
      done()
      return
    }
    // The timer is created before addTask because addTask may answer immediately, and doFinish
    // must then find the timer to stop it.
    val t = PeriodicTimer(this.timeoutMillis, 1)
    t.timerEvent.add2(timeoutListener)
    t.start()
    timeoutTimer = t
    host.addTask(this)
  }

  private val timeoutListener = object : EventListener<Event> {
    override fun onEvent(e: Event?) {
      if (GeoLocationMonitor.debug) Log2.log("GeoLocationMonitor.onTimeOut()")
      val error = RsError("Error", "timeout")
      errorFinish(error)
    }
  }

  /**
   * An error takes precedence over info, so the task ends as failed even if info is also given.
   */
  fun onLocationResult(info: LocationInfo?, e: RsError?) {
    if (e!= null) {
      errorFinish(e)
      return
    }
    locationInfo = info
    done()
  }

  /**
   * super.doFinish runs in every case. Cleanup is skipped only on the cached path set up in
   * requestLocation.
   */
  override fun doFinish(e: TaskEvent) {
    super.doFinish(e)
    if (finished) return

    timeoutTimer?.let {
      it.timerEvent.remove(timeoutListener)
      it.stop()
      timeoutTimer = null
    }
    host.removeTask(this)
  }

  override fun doStart() {
    Dispatcher.getInstance().runPending()
    if (GeoLocationMonitor.debug) {
      Log2.log("LocationRequestTask.doStart()")
    }
    requestLocation()
  }
}
