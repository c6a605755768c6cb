/*
 * Animates a fir tree built from the children of one display container. The constructor sorts the
 * children by name into a garland, the trunk, snow pieces and swaying sprays. A tick listener
 * rotates each spray along a sine wave, while a WindSway on the whole container reacts to wind
 * force. setPlay switches the garland, the sprays and the tick subscription together;
 * setWindSpeedMs rescales spray speed, spray amplitude and the sway force. updateLight pushes
 * colour transforms down to the trunk, snow, sprays and garland.
 */
package yo.lib.gl.effects.fir;

import app.datetime.LocationRecord;

import app.config2.Log2;

import java.util.ArrayList;

import app.dates.SeasonalVisibility;
import app.device2.Assertions;
import app.gradient.ColorTransforms;
import app.math.MathUtils;
import app.random.RandomUtils;
import app.physics.WindSway;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.effects.garland.Garland;

public class Fir {
    private DisplayObjectContainer myContainer;
    private LocationRecord myTicker;
    private WindSway myStick;
    private Garland myGarland;
    private ArrayList<FirSpray> mySprays;
    private boolean myIsPlay = false;
    private float myWindSpeedMs = 0.0f;
    private float myAmplitudeFactor = 0.0f;
    private float mySpeedFactor = 0.0f;
    /**
     * On each tick a spray's phase advances by speed * speedFactor * delta * 0.2, converted from
     * degrees to radians and divided by Log2.g. Its rotation becomes sin(phase) * amplitude *
     * amplitudeFactor degrees, so with amplitude 2 and factor 1 a spray swings between -2 and 2
     * degrees.
     */
    private EventListener tick = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            float delta = myTicker.deltaTime;
            int n = mySprays.size();
            for (int i = 0; i < n; i++) {
                FirSpray spray = mySprays.get(i);
                double a = spray.speed * mySpeedFactor * delta * 0.2 * Math.PI / 180;
                a /= Log2.g;
                spray.phase += (float) a;
                a = Math.sin(spray.phase) * spray.amplitude * myAmplitudeFactor;
                spray.setRotation((float) a);
            }
        }
    };
    private SeasonalVisibility myNewYearMonitor;
    private ArrayList<DisplayObject> mySnows;

    public Fir(DisplayObjectContainer container, LocationRecord ticker, boolean cutOff, SeasonalVisibility newYearMonitor) {
        myContainer = container;
        myTicker = ticker;
        myNewYearMonitor = newYearMonitor;
        // Sways the whole container; it runs only while validateTimer marks it active.
        myStick = new WindSway(container);
        myStick.setName(container.name);
        myStick.setLength(20);
        myStick.setDamping(0.9f);
        myStick.angle = 10;
        mySprays = new ArrayList<FirSpray>();
        mySnows = new ArrayList<DisplayObject>();

        ArrayList<DisplayObject> toFinish = new ArrayList<DisplayObject>();

        int n = myContainer.getChildren().size();
        for (int i = 0; i < n; i++) {
            DisplayObject dob = myContainer.getChildAt(i);
            if (dob == null) {
                continue;
            }
            if (Assertions.isEqual(dob.name, "garland")) {
                // Only the first child named garland is wrapped; later ones match this branch and
                // are ignored, becoming neither garland nor spray.
                if (myGarland == null) {
                    myGarland = new Garland((DisplayObjectContainer)dob, myTicker);
                    myGarland.setNewYearMonitor(newYearMonitor);
                    myGarland.setPlay(isPlay());
                }
            } else if (Assertions.isEqual(dob.name, "trunk")) {
                // the trunk is lit in updateLight()
            } else if (dob.name.indexOf("snow") == 0) {
                // Snow is shown only on a cut-off tree, and only then is it tracked for lighting.
                dob.setVisible(cutOff);
                if (cutOff) {
                    mySnows.add(dob);
                }
            } else {
                toFinish.add(dob);
            }
        }

        // Sprays are built after the scan. Each gets a random speed between 0.5 and 1, so the
        // sprays do not sway in step, and an amplitude of 2 degrees.
        for (int i = 0; i < toFinish.size(); i++) {
            DisplayObject dob = toFinish.get(i);
            FirSpray spray = new FirSpray(this, dob, cutOff);
            spray.speed = RandomUtils.randomFloatBetween(0.5f, 1f);
            spray.amplitude = 2;
            mySprays.add(spray);
        }
    }

    private void updateStickForce() {
        // Force grows as |speed|^1.5 * 1.2 and keeps the wind's sign: -4 m/s gives 4^1.5 = 8,
        // times 1.2 = 9.6, so the force is -9.6.
        double d = Math.pow(Math.abs(myWindSpeedMs), 1.5);
        d *= 1.2f;
        float force = (float) d;
        if (myWindSpeedMs < 0) {
            force = -force;
        }
        myStick.setForce(force);
    }

    private void validateTimer() {
        // The stick runs only while playing with non-zero wind; the sprays' tick listener depends
        // on play alone.
        boolean play = myIsPlay && (myWindSpeedMs != 0);
        myStick.setActive(play);
    }

    public void dispose() {
        myStick.dispose();
        myStick = null;
        // The listener is removed unconditionally, which covers the case where play was still on.
        myTicker.tickEvent.removeListener(tick);
        if (myGarland != null) {
            myGarland.dispose();
            myGarland = null;
        }
        if (mySprays == null) {
            return;
        }
        int n = mySprays.size();
        for (int i = 0; i < n; i++) {
            mySprays.get(i).dispose();
        }
        mySprays = null;
    }

    public SeasonalVisibility getNewYearMonitor() {
        return myNewYearMonitor;
    }

    public LocationRecord getTicker() {
        return myTicker;
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean play) {
        // The early return keeps the tick listener from being added twice.
        if (myIsPlay == play) {
            return;
        }
        myIsPlay = play;
        if (myGarland != null) {
            myGarland.setPlay(play);
        }
        int n = mySprays.size();
        for (int i = 0; i < n; i++) {
            FirSpray spray = mySprays.get(i);
            spray.setPlay(play);
        }
        if (play) {
            myTicker.tickEvent.addListener(tick);
        } else {
            myTicker.tickEvent.removeListener(tick);
        }
        // Called after myIsPlay changes, because the stick's state depends on it.
        validateTimer();
    }

    public void setWindSpeedMs(float value) {
        if (myWindSpeedMs == value) {
            return;
        }
        myWindSpeedMs = value;
        value = Math.abs(value);
        // The absolute speed is mapped from the 2–10 m/s range onto 0.1–1 for phase speed and onto
        // 0.2–1 for amplitude, so the wind's direction affects only the stick force.
        mySpeedFactor = MathUtils.interpolate(value, 2, 10, 0.1f, 1);
        myAmplitudeFactor = MathUtils.interpolate(value, 2, 10, 0.2f, 1);
        validateTimer();
        updateStickForce();
    }

    public void updateLight(float[] pine, float[] snow, float[] garland, boolean cutOff) {
        // The trunk is looked up by name on each call; the constructor scan does not store it.
        ColorTransforms.apply(myContainer.getChildByNameOrNull("trunk"), pine);

        int n = mySnows.size();
        for (int i = 0; i < n; i++) {
            DisplayObject dob = mySnows.get(i);
            ColorTransforms.apply(dob, snow);
        }

        n = mySprays.size();
        for (int i = 0; i < n; i++) {
            FirSpray spray = mySprays.get(i);
            spray.updateLight(pine, snow, garland, cutOff);
        }

        if (myGarland != null) {
            myGarland.updateLight(garland, cutOff);
        }
    }
}
