/*
 * Animates the PlanePart actor as a car that enters from off-screen, lifts off at a random point,
 * climbs while rotating, and finishes once it has gone past the far edge. doStart places the actor
 * and starts a looping engine sound. handleTick advances the actor by wall-clock time through the
 * "running" and "flying" phases, and sets the sound's pan and volume from the actor's position.
 * doPlay and doFinish keep the sound in step with play state and release it.
 */
package airport2;

import app.config2.Log2;

import app.random.RandomUtils;

import rs.lib.gl.actor.Actor2d;
import rs.lib.mp.event.Event;

import sound.SingleSound;
import sound.SoundManager;

public class CarTakeoff extends RunawayMover {
    private String phase = "running";
    private SingleSound engineSound;
    private float slideDistance;

    public float leftLimit = 0;
    public float rightLimit = (float)100;
    /**
     * NaN means unset, and doStart then draws a value in -700..-300; a value given by setTakeoffX
     * before start is kept.
     */
    private float takeoffX = Float.NaN;
    private float rotationAngle = 0;
    private float screenWidth = (float)0;

    public CarTakeoff(PlanePart landscape) {
        super(landscape);
        screenWidth = landscape.getView().getWidth();
    }

    @Override
    protected void handleTick(Event e) {
        float vectorScale = this.landscape.getVectorScale();
        Actor2d car = getCar();
        long now = System.currentTimeMillis();
        long dtms = now - lastTimeMs;
        float dt = (float)dtms / Log2.timeScale;
        lastTimeMs = now;

        // Offset from the screen centre, mirrored for leftward travel so both directions count
        // from negative (behind) to positive (ahead); takeoffX and the finish test compare against
        // it.
        float cx = car.getWorldX() - screenWidth/2;
        if (car.vx < 0) {
            cx = -cx;
        }
        float distance = Math.abs(cx);

        float dx;
        float dy;
        if(phase.equals("running")) {
            dx = car.vx * dt / 1000;
            if(cx > takeoffX) {
                phase = "flying";
            }
            dy = 0;
        } else {
            if(!phase.equals("flying")) {
                throw new IllegalStateException("Unexpected state=" + phase);
            }

            // Finishes slideDistance past the far edge: with vx = 100, slideDistance is 300, so on
            // a screen 800 wide the run ends at cx > 700.
            if (cx > slideDistance + screenWidth/2) {
                this.finish();
                return;
            }

            // 0.2 degrees in radians
            float deltaAngle = 0;
            // Turns by a fixed step per tick, not per second. dy comes out negative in both
            // directions, since rightward pairs a positive dist with a negative angle and leftward
            // the reverse.
            if (car.vx > 0) {
                deltaAngle = -0.0034906585f;
            } else {
                deltaAngle = 0.0034906585f;
            }
            rotationAngle += deltaAngle;
            car.setRotation(rotationAngle);

            float dist = car.vx * dt / 1000;
            float accY = -300;
            car.vy += accY * dt / 1000 * vectorScale;
            dx = (float)(dist * Math.cos(rotationAngle));
            dy = (float)(dist * Math.sin(rotationAngle));
        }

        float nx = car.getWorldX() + dx;
        car.setWorldX(nx);
        car.setWorldY(car.getWorldY() + dy);

        boolean visible = nx > this.leftLimit && nx < rightLimit;
        if (visible) {
            // This speeds the car up by about 45.9 units per second, in its direction of travel,
            // while it is within the limits.
            float speedGain = dt * 45.9375f / 1000 * vectorScale;
            car.vx += car.vx < 0 ? -speedGain: speedGain;
        }

        if(engineSound != null) {
            float pan = car.getWorldX() / screenWidth;
            pan = pan * 2.0f - 1.0f;
            // Full volume within half a screen of the centre, then a linear fall to zero over
            // slideDistance. With width 800 and slideDistance 300, distance 550 gives 0.5, and the
            // 0.8 factor makes it 0.4.
            float volume = distance > screenWidth/2 ? 1.0f - (distance - screenWidth/2) / slideDistance : 1.0f;
            volume *= 0.8f;

            engineSound.setPan(pan);
            engineSound.setVolume(volume);
        }
    }

    @Override
    protected void doFinish() {
        if(this.engineSound != null) {
            this.engineSound.dispose();
            this.engineSound = null;
        }
    }

    @Override
    protected void doPlay(boolean v) {
        super.doPlay(v);
        if(v) {
            // Restarting the clock on resume keeps the paused interval from counting as one large
            // step.
            this.lastTimeMs = System.currentTimeMillis();
        }

        if(this.engineSound != null) {
            this.engineSound.setEnabled(v);
        }

    }

    @Override
    protected void doStart() {
        this.lastTimeMs = System.currentTimeMillis();
        if (Float.isNaN(takeoffX)) {
            takeoffX = RandomUtils.randomFloatBetween(- 700f, - 300f) ;
        }
        // Three seconds of travel at the start speed; the car starts this far outside the near
        // edge.
        this.slideDistance = Math.abs(getCar().vx) * 3000 / 1000;
        getCar().setWorldX(getCar().vx > 0 ? -slideDistance : screenWidth + slideDistance);

        var soundManager = landscape.getContext().soundManager;
        if (soundManager == null) {
            return;
        }

        this.engineSound = new SingleSound(soundManager, "yolib/jet1_loop.ogg");
        engineSound.index = 1;
        engineSound.setEnabled(this.isPlay());
        engineSound.setPlaying(true);
    }

    public void setTakeoffX(float takeoffX) {
        this.takeoffX = takeoffX;
    }
}
