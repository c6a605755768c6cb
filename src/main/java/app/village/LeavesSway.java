/*
 * Animates the leaf clips of one palm. The constructor collects children whose names start with
 * "leaf", gives each a random starting phase, and subscribes to a 25 ms periodic timer. On each
 * tick every leaf's phase advances in step with the wind speed, and its rotation is set from the
 * sine of that phase times an amplitude. setWind updates the speed and amplitude, setActive starts
 * or stops the timer, and stop also unsubscribes the tick listener.
 */
package app.village;

import java.util.ArrayList;

import app.datetime.PeriodicTimer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class LeavesSway {
    private float windSpeed = 0.0f;
    private float amplitude = 1.0f;
    private Leaf[] leaves;
    private PeriodicTimer timer = new PeriodicTimer(25L);
    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            for (int i = 0; i < LeavesSway.this.leaves.length; i++) {
                LeavesSway.this.swayLeaf(LeavesSway.this.leaves[i]);
            }
        }
    };

    public LeavesSway(DisplayObjectContainer palm) {
        this.timer.onTick.add(this.tickListener);
        int n = palm.getChildren().size();
        ArrayList<Leaf> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            DisplayObject child = palm.getChildAt(i);
            if (child.name.indexOf("leaf") == 0) {
                Leaf leaf = new Leaf(child);
                // Each leaf starts at a random whole-number phase from 0 to 360, so the leaves do
                // not move in step.
                leaf.angle = Math.round(Math.random() * 360.0d);
                list.add(leaf);
            }
        }
        this.leaves = (Leaf[]) list.toArray(new Leaf[list.size()]);
    }

    // Advances the leaf phase with the wind and rotates the clip around its rest position.
    private void swayLeaf(Leaf leaf) {
        double d = leaf.angle;
        double d2 = this.windSpeed * 0.2f;
        // The phase step is windSpeed*0.2 converted to radians. At speed 5 that is 1 degree, about
        // 0.01745 per tick.
        leaf.angle = (float) (d + ((d2 * 3.141592653589793d) / 180.0d));
        DisplayObject display = leaf.clip;
        double sin = Math.sin(leaf.angle);
        double d3 = this.amplitude;
        // The rotation is sin*amplitude in degrees, converted to radians and doubled. An amplitude
        // of 4 gives at most 8*pi/180, about 0.14.
        display.setRotation((float) (((sin * d3) * 3.141592653589793d) / 180.0d * 2.0d));
    }

    public void stop() {
        setActive(false);
        this.timer.onTick.remove(this.tickListener);
    }

    public void setActive(boolean value) {
        if (value) {
            this.timer.start();
        } else {
            this.timer.stop();
        }
    }

    public void setWind(float speedMs) {
        // Passing the same speed again skips the recomputation.
        if (this.windSpeed != speedMs) {
            this.windSpeed = speedMs;
            float abs = Math.abs(speedMs) * 0.8f;
            this.amplitude = abs;
            // The amplitude is 0.8 times the absolute speed, with a floor of 3.2. Speed 2 gives
            // 1.6, which is raised to 3.2, and speed 10 gives 8.
            if (abs < 3.2f) {
                this.amplitude = 3.2f;
            }
        }
    }
}
