/*
 * Moves a Moment's local time either by jumping to a value or by tweening it with a
 * MultiValueAnimator, whose property writes through setLocalTimeMs. A time earlier than now is
 * never kept: applyTime, tick and the end of an animation all switch the moment back to live
 * instead. changeSignal fires when a skip to live begins and when an animation ends.
 */
package app.moment

import animation.Animator2
import animation.AnimatorListenerAdapter2
import animation.InterpolatorFactory
import animation.MultiValueAnimator
import animation.Property
import app.datetime.TimeUtils
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.time.Moment

class MomentController(val moment: Moment) {
    private var disposed = false
    /**
     * Set by skipToLive for the length of its animation, so that the end handler forces live even
     * if the clock has not yet passed the target.
     */
    private var skipping = false
    val changeSignal: EventDispatcher<Any> = EventDispatcher<Any>()
    private val animation: MultiValueAnimator = MultiValueAnimator.create(moment, LocalTimeMsProperty())
    private val animationListener: Animator2.AnimatorListener = this.onAnimationFinish()

    class LocalTimeMsProperty : Property<Moment, Long>("localTimeMs") {
        override fun getValue(ob: Moment): Long {
            return ob.localTimeMs
        }

        override fun setValue(ob: Moment, value: Long) {
            ob.setLocalTimeMs(value)
        }
    }

    init {
        this.animation.setInterpolator(InterpolatorFactory.defaultInterpolator())
        this.animation.addListener(this.animationListener)
    }

    val isSkipping: Boolean
        get() {
            return this.skipping
        }

    private fun onAnimationFinish(): Animator2.AnimatorListener = object : AnimatorListenerAdapter2() {
        override fun onAnimationEnd(animator: Animator2) {
            if (this@MomentController.disposed) {
                return
            }
            val nowMs = TimeUtils.getLocalNowMs(this@MomentController.moment.timeZone)
            // When the animation ends, the clock may already have passed the target; such a past
            // time becomes live, as it does in applyTime.
            if (this@MomentController.isSkipping || this@MomentController.moment.localTimeMs < nowMs) {
                this@MomentController.moment.setLive()
            }
            this@MomentController.skipping = false
            this@MomentController.changeSignal.dispatch(null)
        }
    }

    /**
     * Stops a running moment animation where it is, e.g. when the user picks a time himself.
     */
    fun stop() {
        this.animation.cancel()
    }

    fun dispose() {
        this.disposed = true
        this.animation.cancel()
        this.animation.removeListener(this.animationListener)
    }

    /**
     * Called once a minute. A live moment moves on with the clock, so its listeners hear of the
     * new minute; a chosen time that the clock has passed meanwhile returns to live.
     */
    fun tick() {
        // While an animation runs it owns the time, so this method neither switches to live nor
        // dispatches a change.
        if (this.disposed || this.animation.isRunning()) {
            return
        }
        if (!this.moment.isLive()) {
            if (this.moment.localTimeMs < TimeUtils.getLocalNowMs(this.moment.timeZone)) {
                this.moment.setLive()
            }
            return
        }
        this.moment.onChange.dispatch(null)
    }

    fun skipToLive() {
        val moment = this.moment
        if (moment.isLive()) {
            return
        }
        this.changeSignal.dispatch(null)
        this.skipping = true
        this.animateTo(TimeUtils.getLocalNowMs(moment.timeZone))
    }

    fun applyTime(localTimeMs: Long) {
        this.animation.cancel()
        // Example: with the local clock at 10:00, applying 09:30 makes the moment live instead of
        // holding 09:30.
        if (localTimeMs < TimeUtils.getLocalNowMs(this.moment.timeZone)) {
            this.moment.setLive()
            return
        }
        this.moment.setLocalTimeMs(localTimeMs)
    }

    fun setMoment(newMoment: Moment) {
        if (newMoment.isLive()) {
            this.moment.setLive()
            return
        }
        this.applyTime(newMoment.localTimeMs)
    }

    fun animateTo(localTimeMs: Long) {
        if (this.animation.isRunning()) {
            this.animation.cancel()
        }
        // difference in whole hours
        val duration = (localTimeMs - this.moment.localTimeMs) / TimeUtils.HOUR_MS
        // Example: a 59-minute gap divides to 0 and is jumped to directly, or made live when
        // skipping; a 90-minute gap gives 1 and is animated.
        if (Math.abs(duration) < 1) {
            if (!this.skipping) {
                this.applyTime(localTimeMs)
            } else {
                this.moment.setLive()
                this.skipping = false
            }
            return
        }
        // Gaps over 12 hours are jumped first so that only 12 hours remain to tween: for a target
        // 30 hours ahead, duration is 30, so the moment is set to the target minus 12 hours and
        // then animated.
        if (Math.abs(duration) > 12) {
            this.applyTime(localTimeMs - ((if (duration < 0) -12 else 12)) * TimeUtils.HOUR_MS)
        }
        this.animation.setLongValues(localTimeMs)
        this.animation.setDuration(350)
        // start() runs the tween to its target.
        this.animation.start()
    }
}
