/*
 * Animates the PlanePart actor as a plane that flies in from outside the limits, descends, touches
 * down at groundY and taxis past the far limit, then finishes. handleTick advances the actor by
 * wall-clock time through the "flyIn", "landing" and "taxi" phases. Each tick it computes a tilt
 * in degrees and a slide factor that sets the engine volume. doStart offsets the actor and starts
 * the sound at zero volume; doPlay and doFinish tie the sound to play state and release it.
 */
package airport2;

import app.config2.Log2;

import app.math.MathUtils;

import rs.lib.gl.actor.Actor2d;
import rs.lib.mp.event.Event;
import rs.lib.sound.SoundPlayer;

import sound.SoundEffectPlayer;
import sound.SoundManager;

public class PlaneLanding extends RunawayMover {
    private String phase = "flyIn";
    private SoundPlayer engineSound;
    private float slideDistance;

    public float leftLimit = 0;
    public float rightLimit = (float)100;
    public float groundY = (float)0;

    private float taxiStartX = Float.NaN;
    private float screenWidth = (float)0;

    public PlaneLanding(PlanePart landscape) {
        super(landscape);
        screenWidth = landscape.getView().getWidth();
    }

    @Override
    protected void handleTick(Event e) {
        float vs = landscape.getVectorScale();
        Actor2d car = getCar();
        long now = System.currentTimeMillis();
        long dtms = now - lastTimeMs;
        float dt = (float)dtms / Log2.timeScale;
        lastTimeMs = now;
        // Displacement for this tick, not a speed; its sign later decides the tilt direction.
        float vx = car.vx * dt / 1000;

        car.setWorldX(car.getWorldX() + vx);

        float slide = 1.0f;
        float tilt = 0.0f;

        if(phase.equals("flyIn")) {
            // Distance still to cover before the near limit. slide ramps the volume from 0 at
            // slideDistance away to 1 at the limit: 100 short of a slideDistance of 400 gives
            // 0.75.
            float volumeRange = car.vx > 0 ? leftLimit - getCar().getWorldX() : getCar().getWorldX() - rightLimit;
            if(volumeRange < slideDistance) {
                slide = 1.0f - volumeRange / slideDistance;
            }

            if(volumeRange < 0.0f) {
                phase = "landing";
            }
        } else {
            if(phase.equals("landing")) {
                float vy = car.vy * dt / 1000;
                car.setWorldY(car.getWorldY() + vy);
                // Tilt is interpolated from height above ground over 0 to 400*vs, with 2 and 10
                // degrees as end values. It is dropped to 0 while vertical speed is below 20*vs.
                tilt = MathUtils.interpolate(groundY - car.getWorldY(), 0.0f, 400 * vs, 2.0f, 10.0f);
                if(car.vy < 20 * vs) {
                    tilt = 0.0f;
                }

                // Touchdown only while moving toward groundY (positive vy). y is clamped so the
                // plane never ends below the ground line, and the screech plays once as the phase
                // changes.
                if(car.vy > 0 && car.getWorldY() >= groundY) {
                    car.setWorldY(groundY);
                    phase = "taxi";
                    this.playTireScreech();
                }
            } else {
                if(phase.equals("taxi")) {
                    // Distance left to the far limit; the volume fades over the last 200*vs and
                    // the run finishes once the plane passes the limit.
                    float distance = car.vx > 0 ? rightLimit - getCar().getWorldX() : getCar().getWorldX() - leftLimit;
                    float fadeRange = 200 * vs;
                    if(distance < fadeRange) {
                        slide = distance / fadeRange;
                    }

                    if(distance < 0.0f) {
                        this.finish();
                        return;
                    }

                    // The first taxi tick records where taxiing began; tilt then eases from 2 to 0
                    // over the first fadeRange of rolling.
                    if(Float.isNaN(taxiStartX)) {
                        taxiStartX = car.getWorldX();
                        tilt = 2.0f;
                    } else {
                        tilt = MathUtils.interpolate(Math.abs(car.getWorldX() - taxiStartX), 0.0f, fadeRange, 2.0f, 0.0f);
                    }

                    // Brakes 0.9% per tick while faster than 150*vs, so the deceleration depends
                    // on the tick rate.
                    if(Math.abs(car.vx) > 150 * vs) {
                        car.vx *= 0.991f;
                    }
                }
            }
        }

        // Mirrors the tilt for rightward motion; vx is zero when no time has passed, which leaves
        // the sign unchanged.
        if(vx > 0.0f) {
            tilt = -tilt;
        }

        car.setRotation((float)((double)tilt * 3.141592653589793 / 180.0));
        if(this.engineSound != null) {
            // Screen x maps to a pan of 0…1, and volume peaks at 0.12.
            float pan = car.getScreenX() / screenWidth;
            float volume = (float)((double)slide * 0.12);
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
    protected void doPlay(boolean value) {
        super.doPlay(value);
        if(value) {
            this.lastTimeMs = System.currentTimeMillis();
        }

        if(this.engineSound != null) {
            this.engineSound.setEnabled(value);
        }

    }

    private void playTireScreech() {
        SoundEffectPlayer soundPlayer = landscape.getPlanesPart().getSound();
        if (soundPlayer != null) {
            soundPlayer.play("yolib/tire_screech_1", 0.2f, 0f, 0);
        }
    }

    @Override
    protected void doStart() {
        this.lastTimeMs = System.currentTimeMillis();
        // Four seconds of travel at the start speed; the plane is moved back this far against its
        // direction so it enters from outside.
        this.slideDistance = Math.abs(getCar().vx) * 4000 / 1000;
        getCar().setWorldX(getCar().getWorldX() + (getCar().vx > 0 ? -slideDistance : slideDistance));

        var soundManager = landscape.getContext().soundManager;
        if (soundManager == null) {
            return;
        }

        this.engineSound = SoundPlayer.create(soundManager, "yolib/landing_full");
        SoundPlayer sound = this.engineSound;
        // Starts silent; the first tick sets the real volume from slide.
        sound.setVolume(0.0f);
        sound.setEnabled(this.isPlay());
        sound.setPlayRequested(true);
    }
}
