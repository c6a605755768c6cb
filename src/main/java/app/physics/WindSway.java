package app.physics;

import app.datetime.PeriodicTimer;

import app.config2.Log2;

import rs.lib.mp.event.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;

public class WindSway {
    /**
     * Assume that update come each 1/25 sec
     */
    private static float ticksPerSecond = 25;

    /**
     * Upper limit for currentAngle, in degrees. The lower limit is fixed at -90.
     */
    public float angle = 90;
    private boolean active = false;
    private boolean dirty = false;

    private float damping = 1;
    private float friction = 0.8f;
    private float offset = 0;
    private float length = 1;

    private PeriodicTimer timer;
    private float currentAngle = 0;
    private float previousAngle = 0;
    public Signal stickBody;
    private float timeStep;
    private boolean disposed = false;
    protected DisplayObject displayObject;

    public WindSway() {
        this(null);
    }

    public WindSway(DisplayObject displayObject) {
        this.displayObject = displayObject;

        stickBody = new Signal();
        timeStep = 1 / ticksPerSecond;

        // One tick every 1/25 s gives a delay of 40 ms, which is then multiplied by
        // Log2.timeScale.
        long timerDelay = (long) (Math.max(0, timeStep * 1000) * Log2.timeScale);
        timer = new PeriodicTimer(timerDelay);
        timer.onTick.add(tickListener);
        active = true;

        updateTimer();
    }

    private float computeTarget() {
        // Spring toward offset. With currentAngle 10, damping 1 and offset 0 the target is -10.
        return -currentAngle * damping + offset;
    }

    private void setCurrentAngle(float rotation) {
        if (currentAngle == rotation) {
            return;
        }
        currentAngle = rotation;
        // Listeners fire only on an actual change of angle.
        stickBody.dispatch(null);
    }

    private void applyAngle() {
        applyRotation(currentAngle);
    }

    private void updateTimer() {
        // The timer runs only while active and dirty. Setters set dirty, and integrate clears it
        // once motion settles.
        boolean needTimer = active && dirty;
        if (timer.isRunning() == needTimer) {
            return;
        }

        if (needTimer) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    private EventListener tickListener = (EventListener<Event>) e -> {
        if (disposed) {
            Log2.warn("VerticalStick.tick(), the object instanceof already disposed");
            return;
        }

        integrate();
        applyAngle();
    };

    private void integrate() {

        float target = computeTarget();

        // Verlet

        float angle = currentAngle;
        // Verlet step. Velocity is the change since the last tick, and friction scales it.
        float velocity = angle - previousAngle;
        float acceleration = target * timeStep * timeStep;

        float newAngle = friction * velocity + acceleration + angle;

        boolean blocked = false;
        previousAngle = angle;

        if (newAngle > this.angle) {
            newAngle = this.angle;
            // Mirrors previousAngle about the limit so the next step bounces. With limit 90 and
            // angle 85, previousAngle becomes 95, so the next velocity is -5.
            previousAngle = newAngle - angle + newAngle;
            blocked = true;
        } else if (newAngle < -90) {
            newAngle = -90;
            previousAngle = newAngle - angle + newAngle;
            blocked = true;
        }
        setCurrentAngle(newAngle);

        float activity = Math.abs(velocity) + Math.abs(acceleration);
        // Stops ticking when motion is negligible, or when the stick sits pinned at a limit with
        // almost no speed.
        if (activity < 0.01f || Math.abs(velocity) < 0.01f && blocked) {
            dirty = false;
            updateTimer();
        }
    }

    public void dispose() {
        // After dispose, any late tick is ignored through the disposed flag.
        timer.onTick.remove(tickListener);
        timer.stop();
        disposed = true;
    }

    protected void applyRotation(float rotation) {
        if (displayObject == null) {
            return;
        }
        displayObject.setRotation((float) ((rotation * Math.PI) / 180));
    }

    public DisplayObject getDisplayObject() {
        return displayObject;
    }

    public void reset() {
        setCurrentAngle(0);
        // Matching previousAngle clears the implied velocity.
        previousAngle = currentAngle;
        applyAngle();
    }

    public void setOffset(float value) {
        if (offset == value) {
            return;
        }
        offset = value;
        dirty = true;
        updateTimer();
    }

    public void setLabel(String label) {
    }

    /** The same as setLabel(), under the name the flower and palm parts use. */
    public void setName(String name) {
        setLabel(name);
    }

    /** The wind force that pushes the stick: the rest angle it swings around (see setOffset). */
    public void setForce(float value) {
        setOffset(value);
    }

    /** The same as setForce(). */
    public void setWindForce(float value) {
        setOffset(value);
    }

    /** How hard the stick springs back to its rest angle (see setDamping). */
    public void setStiffness(float value) {
        setDamping(value);
    }

    /** Swinging runs only while the landscape plays (see setActive). */
    public void setPlay(boolean value) {
        setActive(value);
    }

    /** The display object the stick turns, which the parts also tint. */
    public DisplayObject getColorTarget() {
        return displayObject;
    }

    public void setActive(boolean value) {
        if (active == value) {
            return;
        }
        active = value;
        updateTimer();
    }

    public void setFriction(float value) {
        friction = value;
        dirty = true;
        updateTimer();
    }

    public void setDisplayObject(DisplayObject displayObject) {
        this.displayObject = displayObject;
        applyAngle();
    }

    /**
     * Speed of the swing: the integration step is this many ticks' worth of time, so a higher speed
     * swings faster.
     */
    public void setSpeed(float value) {
        timeStep = value / ticksPerSecond;
        dirty = true;
        updateTimer();
    }

    /**
     * The swing rate the palm part gives, random per palm so the palms do not sway in step; the same
     * as setSpeed().
     */
    public void setPeriod(float value) {
        setSpeed(value);
    }

    /**
     * The swing rate the flower part gives, random per flower so the flowers do not sway in step;
     * the same as setSpeed().
     */
    public void setPhase(float value) {
        setSpeed(value);
    }

    /**
     * Length of the stick in its display units (the fir passes its own); kept for the callers,
     * the swing itself does not depend on it.
     */
    public void setLength(float value) {
        length = value;
    }

    public float getLength() {
        return length;
    }

    /**
     * Advances the swing by one step at once, as a timer tick does.
     */
    public void update() {
        if (disposed) {
            return;
        }
        integrate();
        applyAngle();
    }

    public void setDamping(float value) {
        if (damping == value) {
            return;
        }
        damping = value;
        dirty = true;
        updateTimer();
    }
}
