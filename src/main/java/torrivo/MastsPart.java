/*
 * Sways every child of the "masts_mc" container like a rocking mast. On attach, each child is
 * wrapped in a Mast that records its base y, a random phase and a slightly randomised phase speed.
 * A 30 fps timer then advances each phase and sets the child's rotation and vertical bob from its
 * sine. Weather changes reset every amplitude to half the absolute wind speed. The timer only
 * plays while the part plays and the wind exceeds 2 in magnitude. Light changes recolour the masts
 * with the sea's nearest distance transform.
 */
package torrivo;

import app.datetime.PeriodicTimer;
import app.gradient.ColorTransforms;
import app.landscape4.LandscapeContext;
import app.landscape4.LandscapeDelta;
import app.config2.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Stage;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class MastsPart extends LandscapePart {
    private float amplitude = 1;
    /**
     * 1000 / 30 is integer division, giving a period of 33 ms.
     */
    private PeriodicTimer timer = new PeriodicTimer(1000 / 30);
    private Mast[] masts;
    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            for (int i = 0; i < masts.length; i++) {
                Mast mast = masts[i];
                // The phase grows by speed over Log2.frameDivisor and resets to 0 once past 2π.
                mast.angle += mast.speed / Log2.frameDivisor;
                if (mast.angle > 2 * Math.PI) {
                    mast.angle = 0;
                }
                DisplayObject dob = mast.display;
                // The amplitude is in degrees and is converted to radians; for example, wind 10
                // gives amplitude 5 and a peak tilt of about 0.087 rad.
                float angle = (float) (mast.amplitude * Math.sin(mast.angle) / 180 * Math.PI);
                dob.setRotation(angle);
                // Bobs up to 2 units above and below the recorded base y, in step with the
                // rotation.
                float y = (float)(mast.baseY + 2 * Math.sin(mast.angle));
                dob.setY(y);
            }
        }
    };

    public MastsPart() {
        super("masts_mc");
        // The field is reused as the base phase speed: 2° in radians, about 0.035, which doAttach
        // multiplies by 1 to 1.25 for each mast.
        this.amplitude = (float) (Math.PI / 180 * 2);
        this.masts = new Mast[0];
    }

    private void updateSwayTimer() {
        // do not sway masts if there is no wind
        boolean isEnabled = this.isPlay();
        float windSpeed = this.context.getWindSpeed();
        // Uses the absolute value, so strong wind from either side sways the masts and wind of
        // magnitude 2 or less does not.
        boolean isMoving = isEnabled && Math.abs(windSpeed) > 2;
        this.timer.setPlay(isMoving);
    }

    private void update() {
        LandscapeContext context = this.context;
        // Every mast gets the same amplitude, for example 3 for a wind of −6.
        float windSpeed = Math.abs(context.getWindSpeed()) / 2;
        int i = 0;
        while (i < this.masts.length) {
            this.masts[i].amplitude = windSpeed;
            i++;
        }

        this.updateLight();
        this.updateSwayTimer();
    }

    private void updateLight() {
        // Fills the shared colour-transform array from the Stage for distance 600, then applies it
        // to each mast.
        float[] colorTransform = Stage.Companion.getInstance().getV();
        this.context.drawTransform(colorTransform, SeaLandscapePart.distanceThresholds[0]);
        int i = 0;
        while (i < this.masts.length) {
            Mast mast = this.masts[i];
            ColorTransforms.apply(mast.display, colorTransform);
            i++;
        }

    }

    @Override
    protected void doAttach() {
        DisplayObjectContainer dobs = this.getContainer();
        int n = dobs.getChildren().size();
        // One Mast per current child, rebuilt on each attach.
        this.masts = new Mast[n];
        for (int i = 0; i < n; i++) {
            DisplayObject dob = dobs.getChildAt(i);
            Mast mast = new Mast(dob);
            mast.baseY = dob.getY();
            mast.angle = (float) (Math.random() * Math.PI * 2);
            mast.speed = (float) (this.amplitude * (1 + Math.random() / 4));
            masts[i] = mast;
        }
        this.update();
        timer.onTick.add(tickListener);
    }

    @Override
    protected void doDetach() {
        // An empty array makes any stray tick loop over nothing.
        this.masts = new Mast[0];
        this.timer.onTick.remove(tickListener);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // A weather change recomputes amplitudes, light and the timer; a light-only change just
        // recolours.
        if (delta.all || delta.weatherChanged) {
            this.update();
        } else if (delta.lightChanged) {
            this.updateLight();
        }
    }

    @Override
    protected void doPlay(boolean play) {
        updateSwayTimer();
    }
}
