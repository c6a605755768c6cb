/*
 * Ties one location to a moment, its current weather, sun/moon state and day, and batches their
 * changes into one change event. Every change goes through getDeltaForUpdate(), which creates the
 * pending DeltaFlags if needed and schedules validateJob. The job starts the weather and astro
 * controllers, validates the day, and then dispatches the collected flags and clears them.
 * Location change events update the moment's time zone and mark the delta. The constructor enables
 * the model, and that first enable builds all the parts.
 */
package app.moment

import app.config2.Dispatcher
import app.config2.Log2
import app.config2.Task2
import app.location.LocationController
import app.location.PendingUpdates
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ValueEvent
import rs.lib.thread.ScheduledTask
import rs.lib.thread.ThreadController
import rs.lib.mp.time.Moment
import weather.CurrentWeather

class MomentModel(
    val location: LocationController,
    private val name: String
) {
    @get:JvmName("momentValue")
    lateinit var moment: Moment

    lateinit var momentController: MomentController

    lateinit var weatherController: MomentWeatherController

    @get:JvmName("weatherValue")
    lateinit var weather: CurrentWeather

    @get:JvmName("astroValue")
    lateinit var astro: SunMoonController

    @get:JvmName("dayValue")
    lateinit var day: MomentDay

    private var delta: DeltaFlags? = null

    private var deltaEvent: DeltaEvent? = null

    private var enabled = false

    val changeEvent = EventDispatcher<DeltaEvent>()

    /**
     * Large-scale display: single-size figures (such as the town's death ghost) are drawn twice as
     * large; off by default.
     */
    var isLargeScale = false

    val isNight: Boolean
        get() = this.astro.isBelowHorizon()

    /**
     * Captured at construction; validateTask only warns when it runs on a different thread.
     */
    private val validateThread: ThreadController = Dispatcher.currentThread()

    /**
     * Per-instance number from the shared counter, used in the job name and log messages.
     */
    private val uin = ++uinCounter

    private val validateJob: ScheduledTask

    private val validateTask = object : Task2 {
        override fun run() {
            if (validateThread != Dispatcher.currentThread()) {
                Log2.warning("Thread mismatch")
            }
            this@MomentModel.weatherController.start()
            this@MomentModel.astro.start()
            this@MomentModel.day.validate()
            // The delta is taken and cleared before dispatch. Marks made by listeners during
            // dispatch therefore start a new delta and schedule another run.
            val deltaFlags = this@MomentModel.delta
            if (deltaFlags == null) {
                Log2.warning("MomentModel.validate(), delta is null, uin=${this@MomentModel.uin}")
                return
            }
            this@MomentModel.deltaEvent = DeltaEvent(Event.changed, deltaFlags)
            this@MomentModel.delta = null
            this@MomentModel.changeEvent.dispatch(this@MomentModel.deltaEvent)
        }
    }

    private val deltaListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // The location controller sends its pending updates in a value event.
            val updates = (if (event is DeltaEvent) event.value else (event as ValueEvent).value) as PendingUpdates
            // A new location or new info changes the moment's time zone, and the updates are kept
            // in timeRange, where DeltaFlags exposes them as locationDelta. Without location info
            // the handler returns before the weather check.
            if (updates.allChanged || updates.infoChanged) {
                val info = this@MomentModel.location.getCurrentInfo() ?: return
                this@MomentModel.moment.timeZone = info.getTimeOffsetHours()
                this@MomentModel.moment.notifyChanged()
                this@MomentModel.getDeltaForUpdate().timeRange = updates
            }
            if ((updates.weatherChanged != null)) {
                this@MomentModel.getDeltaForUpdate().all = true
            }
        }
    }

    init {
        this.validateJob = ScheduledTask(this.validateTask, "MomentModel.validate(), name=$name, uin=${this.uin}")
        this.setEnabled(true)
    }

    fun cancelValidation() {
        this.validateJob.start()
    }

    fun dispose() {
        this.changeEvent.clear2()
        this.setEnabled(false)
        this.validateJob.cancel()
        this.validateJob.onStep()
        // The parts exist only after setEnabled() has built them, which the constructor's
        // setEnabled(true) does.
        if (this::moment.isInitialized) {
            this.momentController.dispose()
            this.weatherController.dispose()
            this.weather.onChanged()
            this.astro.stop()
            this.day.dispose()
        }
    }

    fun setEnabled(value: Boolean) {
        if (this.enabled == value) return
        this.enabled = value
        // The moment is created before MomentDay, whose enabled setter reads the model's moment.
        if (!this::moment.isInitialized) {
            this.moment = Moment()
            this.momentController = MomentController(this.moment)
            this.weather = CurrentWeather()
            this.weatherController = MomentWeatherController(this, this.weather)
            this.astro = SunMoonController(this)
            this.day = MomentDay(this)
        }
        // The time zone is set before the day is enabled, so its first day start uses the
        // location's offset.
        if (value) {
            val info = this.location.getCurrentInfo()
            if (info != null) {
                this.moment.timeZone = info.getTimeOffsetHours()
                this.moment.notifyChanged()
            }
        }
        this.weatherController.setEnabled(value)
        this.astro.setEnabled(value)
        this.day.enabled = value
        if (!value) {
            this.location.changeEvent.remove3(this.deltaListener)
            return
        }
        this.location.changeEvent.add2(this.deltaListener)
        // Marking all schedules a full validation pass for the newly enabled model.
        this.getDeltaForUpdate().all = true
    }

    fun getMoment(): Moment = moment

    fun getWeather(): CurrentWeather = weather

    fun getAstro(): SunMoonController = astro

    fun getDay(): MomentDay = day

    @get:JvmName("deltaForUpdateValue")
    val deltaForUpdate: DeltaFlags
        get() = getDeltaForUpdate()

    /**
     * Pending work on the location's thread runs first. The same DeltaFlags is returned until the
     * validation pass takes it, so marks made in between merge into one event, and every call
     * schedules the job again.
     */
    fun getDeltaForUpdate(): DeltaFlags {
        location.threadController.runPending()
        val delta = this.delta ?: DeltaFlags().also {
            this.delta = it
        }
        this.validateJob.scheduleRun()
        return delta
    }

    fun markAllChanged() {
        this.getDeltaForUpdate().all = true
    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("Moment...\n")
        builder.append(this.moment.toString())
        builder.append("\nMomentWeather...\n")
        builder.append(this.weather.toString())
        builder.append("\n")
        return builder.toString()
    }

    companion object {
        private var uinCounter = 0L
    }
}
