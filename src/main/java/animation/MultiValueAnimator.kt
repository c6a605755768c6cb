package animation


import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.Log2
import rs.lib.thread.ThreadController

class MultiValueAnimator private constructor(private var target: Any?,
                                             private val property: Property<*, *>) : Animator2() {
    private var startTime = 0L
    private var pausedTime = -1L
    private var duration = 300L
    private var reversing = false
    private var repeatCount = 0
    private val repeatMode = 1
    private var iterationCount = 0
    private var playState = 0
    private var started2 = false
    /**
     * Construction fails when the current thread has no controller.
     */
    private val threadHandler: ThreadController = checkNotNull(Dispatcher.threadController)
    private var dirty = false
    private var delay = 0L
    private var interpolator: Interpolator2 = defaultInterpolator
    private var holders: Array<PropertyAnimator>? = null

    init {
        this.threadHandler.runPending()
    }

    private fun finishAnimation() {
        val dispatcher = checkNotNull(threadHandler.eventDispatcher)
        dispatcher.removeFunction(::tick)
        playState = 0
        val listeners = listeners
        if (this.started2 && listeners != null) {
            // The listener list is copied first so a listener may add or remove listeners while it
            // is being called.
            for (listener in listeners.toList()) {
                listener.onAnimationEnd(this)
            }
        }
        started2 = false
    }

    private fun startAnimation(reverse: Boolean) {
        // The base class is started before the state is reset, and its listeners run before this
        // animator's own start listeners.
        super.start()
        if (isRunning()) {
            Log2.i("start while running")
        }
        reversing = reverse
        iterationCount = 0
        playState = 0
        if (delay == 0L) {
            seekToPlayTime(getElapsedTime())
            // Resets the state after the seek so the first tick re-anchors the start time through
            // the paused time stored by the seek.
            playState = 0
            started2 = true
            val listeners = listeners
            if (listeners != null) {
                for (listener in listeners.toList()) {
                    listener.onAnimationStart(this)
                }
            }
        }
        // Ticks are driven by the thread's event dispatcher; finishAnimation removes the same
        // function reference.
        val dispatcher = checkNotNull(threadHandler.eventDispatcher)
        dispatcher.addFunction(::tick)
    }

    private fun tick(@Suppress("UNUSED_PARAMETER") value: Any?) {
        if (updateTime(Dispatcher.now())) {
            finishAnimation()
        }
    }

    override fun end() {
        super.end()
        val listeners = listeners
        // A repeat notice goes out only while a run is in progress, just before that run is
        // finished.
        if (playState != 0 && this.started2 && listeners != null) {
            for (listener in listeners.toList()) {
                listener.onAnimationRepeat(this)
            }
        }
        if (playState != 0 || started2) {
            finishAnimation()
        }
    }

    override fun start() {
        startAnimation(false)
    }

    /**
     * Stops a run where it is: cancel listeners first, then the end listeners.
     */
    fun cancel() {
        if (playState == 0 && !started2) return
        val listeners = listeners
        if (started2 && listeners != null) {
            for (listener in listeners.toList()) {
                listener.onAnimationCancel(this)
            }
        }
        finishAnimation()
    }

    fun applyFraction(f: Float) {
        val interpolation = interpolator.getInterpolation(f)
        for (propertyAnimator in checkNotNull(this.holders)) {
            propertyAnimator.calculate(interpolation)
            propertyAnimator.applyValue(target)
        }
    }

    fun updateTime(currentTime: Long): Boolean {
        // First tick after a start or seek: the clock is anchored here. A stored paused time moves
        // the start back so playback resumes at that offset, and is then cleared.
        if (playState == 0) {
            playState = 1
            val paused = pausedTime
            if (paused < 0) {
                startTime = currentTime
            } else {
                startTime = currentTime - paused
                pausedTime = -1L
            }
        }
        if (playState == 1 || playState == 2) {
            var finished = true
            // Elapsed time over duration; a zero duration gives 1 and so finishes on the first
            // tick. With a duration of 300 and 450 ms elapsed, f is 1.5.
            var f = if (duration > 0L) (currentTime - startTime).toFloat() / duration else 1f
            if (f >= 1f) {
                // A repeat count of -1 never takes this branch, so the animation repeats until
                // stopped from outside; otherwise the fraction is held at 1 and the tick reports
                // finished.
                if (iterationCount >= repeatCount && repeatCount != -1) {
                    f = f.coerceAtMost(1f)
                } else {
                    // another iteration begins
                    val listeners = listeners
                    if (listeners != null) {
                        for (i in 0 until listeners.size) {
                            listeners[i].onAnimationRepeat(this)
                        }
                    }
                    if (repeatMode == 2) {
                        reversing = !reversing
                    }
                    // Whole iterations passed are added, then only the part past the boundary is
                    // kept: 1.5 makes the count go up by 1 and leaves f at 0.5.
                    iterationCount += f.toInt()
                    f %= 1f
                    startTime += duration
                    finished = false
                }
            } else {
                finished = false
            }
            applyFraction(if (reversing) 1f - f else f)
            return finished
        }
        return false
    }

    fun getElapsedTime(): Long {
        // Returns zero unless values were prepared and play is under way, so a fresh start seeks
        // to the beginning.
        if (!dirty || playState == 0) {
            return 0L
        }
        return Dispatcher.now() - startTime
    }

    fun applyInitialValues() {
        // Skips setup when the flag is set; every value setter clears it, so the holders are
        // prepared again on the next seek.
        if (dirty) {
            return
        }
        for (propertyAnimator in checkNotNull(this.holders)) {
            propertyAnimator.setupTargetValues(checkNotNull(target))
            propertyAnimator.setupEvaluator()
        }
        dirty = true
    }

    fun isRunning(): Boolean {
        return playState == 1 || started2
    }

    fun seekToPlayTime(playTime: Long) {
        applyInitialValues()
        val now = Dispatcher.now()
        if (playState != 1) {
            pausedTime = playTime
            playState = 2
        }
        startTime = now - playTime
        updateTime(now)
    }

    fun setDuration(duration: Long) {
        if (duration < 0) {
            throw IllegalArgumentException(
                "Animators cannot have negative duration: $duration"
            )
        }
        this.duration = duration
    }

    fun setFloatValues(vararg values: Float) {
        if (DebugFlags.enabled) {
            threadHandler.runPending()
        }
        // Debug builds accept only one value here.
        if (DebugFlags.enabled && values.size > 1) {
            throw RuntimeException("values > 1, values[0]=" + values[0] + ", object=" + target)
        }
        if (values.isEmpty()) {
            return
        }
        val holders = holders
        // Existing holders are reused and only the first one gets the new values; holders are
        // created only when none exist.
        if (holders != null && holders.isNotEmpty()) {
            holders[0].setFloatValues(*values)
        } else {
            @Suppress("UNCHECKED_CAST")
            setValues(PropertyAnimator.Factory.ofFloat(property as Property<Any, Float?>, *values))
        }
        dirty = false
    }

    fun setInterpolator(interpolator: Interpolator2?) {
        this.interpolator = interpolator ?: DefaultInterpolator()
    }

    fun setLongValues(vararg values: Long) {
        if (values.isEmpty()) {
            return
        }
        val holders = holders
        if (holders != null && holders.isNotEmpty()) {
            holders[0].setLongValues(*values)
        } else {
            setValues(PropertyAnimator.Factory.ofLong(property, *values))
        }
        this.dirty = false
    }

    fun setValues(vararg values: PropertyAnimator) {
        val length = values.size
        // The map built below is local and is dropped at the end; it only checks that every holder
        // has a property name, failing on a missing one.
        holders = arrayOf(*values)
        val hashMap = HashMap<String, PropertyAnimator>(length)
        for (propertyAnimator in values) {
            hashMap[checkNotNull(propertyAnimator.propertyName)] = propertyAnimator
        }
        dirty = false
    }

    companion object {
        private val defaultInterpolator: Interpolator2 = LinearInterpolator2()

        /**
         * An animator of the target's property whose values are set later.
         */
        fun create(target: Any, property: Property<*, *>): MultiValueAnimator = MultiValueAnimator(target, property)

        /**
         * As create(): binds the property of the target to an animator that is given values later.
         */
        fun bind(target: Any, property: Property<*, *>): MultiValueAnimator = MultiValueAnimator(target, property)
        fun ofFloat(target: Any, property: Property<*, *>, vararg values: Float): MultiValueAnimator {
            val multiValueAnimator = MultiValueAnimator(target, property)
            multiValueAnimator.setFloatValues(*values)
            return multiValueAnimator
        }

        fun ofLong(target: Any, property: Property<*, *>, vararg values: Long): MultiValueAnimator {
            val multiValueAnimator = MultiValueAnimator(target, property)
            multiValueAnimator.setLongValues(*values)
            return multiValueAnimator
        }
    }
}
