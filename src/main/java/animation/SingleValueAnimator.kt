package animation


import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.Log2
import rs.lib.thread.ThreadController

class SingleValueAnimator private constructor(private var target: Any?, val property: Property<*, *>) : Animator2() {
    private var startTime = 0L
    private var pausedTime = -1L
    var duration = 300L
        private set
    private var reversing = false
    private var repeatCount = 0
    private val repeatMode = 1
    private var iterationCount = 0
    private var playState = 0
    private var started3 = false
    private val threadHandler: ThreadController = checkNotNull(Dispatcher.threadController)
    private var dirty = false
    private var delay = 0L
    private var interpolator: Interpolator2 = defaultInterpolator
    private var valueHolder: SingleValueHolder? = null
    private var valueSource: TypeEvaluator<Any>? = null

    init {
        // Construction is allowed only on a thread whose controller has an event dispatcher,
        // because ticks are registered there.
        if (threadHandler.eventDispatcher == null) {
            throw RuntimeException("Unexpected thread")
        }
    }

    private fun finishAnimation() {
        val dispatcher = checkNotNull(threadHandler.eventDispatcher)
        dispatcher.removeFunction(::tick)
        playState = 0
        val listeners = listeners
        if (this.started3 && listeners != null) {
            for (listener in listeners.toList()) {
                listener.onAnimationEnd(this)
            }
        }
        started3 = false
    }

    private fun setValueSource(typeEvaluator: TypeEvaluator<Any>?) {
        val holder = valueHolder
        // When no holder exists yet, the evaluator is only stored, and ofObject gets it later
        // through setValue.
        if (typeEvaluator != null && holder != null) {
            holder.setEvaluator(typeEvaluator)
        }
        valueSource = typeEvaluator
    }

    private fun startAnimation(reverse: Boolean) {
        if (isRunning()) {
            Log2.i("start while running")
        }
        reversing = reverse
        iterationCount = 0
        playState = 0
        if (delay == 0L) {
            seekToPlayTime(getElapsedTime())
            // Cleared after the seek so the next tick re-anchors the start time using the paused
            // time stored by the seek.
            playState = 0
            started3 = true
            val listeners = listeners
            if (listeners != null) {
                for (listener in listeners.toList()) {
                    listener.onAnimationStart(this)
                }
            }
        }
        val dispatcher = checkNotNull(threadHandler.eventDispatcher)
        dispatcher.addFunction(::tick)
    }

    override fun end() {
        super.end()
        val listeners = listeners
        if (playState != 0 && this.started3 && listeners != null) {
            for (listener in listeners.toList()) {
                listener.onAnimationCancel(this)
            }
        }
        if (playState != 0 || started3) {
            finishAnimation()
        }
    }

    override fun start() {
        super.start()
        startAnimation(false)
    }

    fun applyFraction(f: Float) {
        val f2 = interpolator.getInterpolation(f)
        val holder = checkNotNull(valueHolder)
        holder.calculate(f2)
        holder.applyValue(target)
    }

    fun updateTime(currentTime: Long): Boolean {
        // Anchors the clock on the first tick; a paused offset set by a seek shifts the start back
        // and is cleared once used.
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
            // Same fraction rule as in updateTime elsewhere: zero duration yields 1 and ends at
            // once; 150 ms of 300 gives 0.5.
            var f = if (duration > 0) (currentTime - startTime).toFloat() / duration else 1f
            if (f >= 1f) {
                // Repeat count -1 repeats without end; otherwise the fraction is held at 1 and
                // finished is returned.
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
                    // Whole iterations are counted and only the fractional part is kept for this
                    // pass; f of 2.25 adds 2 and leaves 0.25.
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
        if (!dirty || playState == 0) {
            return 0L
        }
        return Dispatcher.now() - startTime
    }

    fun applyInitialValues() {
        // Setup is skipped while the flag is set; any setter that clears it makes the next seek
        // prepare the holder again.
        if (dirty) {
            return
        }
        checkNotNull(valueHolder).let {
            it.setupTargetValues(checkNotNull(target))
            it.setupEvaluator()
        }
    }

    fun isRunning(): Boolean {
        return playState == 1 || started3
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

    fun setFloatValue(value: Float) {
        if (DebugFlags.enabled) {
            threadHandler.runPending()
        }
        // The holder is created once with the float factory; later calls change its value in
        // place.
        if (valueHolder == null) {
            setValueHolder(SingleValueHolder.Factory.ofFloat(property, value))
        } else {
            valueHolder?.setFloatValue(value)
        }
        this.dirty = false
    }

    fun setInterpolator(interpolator: Interpolator2?) {
        var value = interpolator
        if (value == null) {
            value = DefaultInterpolator()
        }
        this.interpolator = value
    }

    fun setValue(value: Any?) {
        // A null value is ignored and keeps the current holder and flag.
        if (value == null) {
            return
        }
        if (valueHolder == null) {
            setValueHolder(SingleValueHolder.Factory.ofObject(property, valueSource, value))
        } else {
            valueHolder?.setValue(value)
        }
        dirty = false
    }

    fun setTarget(target: Any?) {
        val previous = this.target
        // Only a different instance counts as a change; an instance of the same class keeps the
        // prepared values, while any other change forces setup again.
        if (previous !== target) {
            this.target = target
            // same class keeps the prepared values
            if (previous != null && target != null && previous::class == target::class) {
                return
            }
            dirty = false
        }
    }

    fun setValueHolder(holder: SingleValueHolder?) {
        valueHolder = holder
        dirty = false
    }

    fun tick(@Suppress("UNUSED_PARAMETER") value: Any?) {
        if (this.updateTime(Dispatcher.now())) {
            this.finishAnimation()
        }
    }

    companion object {
        private val defaultInterpolator: Interpolator2 = LinearInterpolator2()
        fun of(target: Any, property: Property<*, *>): SingleValueAnimator {
            return SingleValueAnimator(target, property)
        }

        fun with(target: Any, property: Property<*, *>, valueSource: TypeEvaluator<*>?): SingleValueAnimator {
            val result = SingleValueAnimator(target, property)
            // The cast is unchecked; an evaluator of the wrong type fails only when a value is
            // evaluated.
            @Suppress("UNCHECKED_CAST")
            result.setValueSource(valueSource as TypeEvaluator<Any>?)
            return result
        }
    }
}
