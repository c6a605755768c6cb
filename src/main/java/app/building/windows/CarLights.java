/*
 * Animates small colored squares that drift sideways over a landscape part and wrap at fixed
 * horizontal bounds. Attaching inserts a sibling container above the part's display object and
 * fills it with sprites. A periodic timer runs only while the landscape plays, and each tick moves
 * every sprite by its own signed speed. Each light or weather change discards the sprites and
 * spawns a new random set. The sky's light-on flag switches to a two-color scheme with one extra
 * sprite.
 */
package app.building.windows;

import app.datetime.PeriodicTimer;
import app.landscape4.LandscapeDelta;
import app.config2.Log2;
import app.random.RandomUtils;

import java.util.ArrayList;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class CarLights extends LandscapePart {

    private static final int[] lightColors = {1074958, 2827915, 2827915, 0, 0, 8872611,
            11150864, 11150864, 11150864, 13318412, 9264653};
    /**
     * Ticks per second before time scaling: the period is 1000 / 25 * timeFactor, so 40 ms at a
     * factor of 1.
     */
    private static float tickRate = 25;
    /**
     * Wrap bounds in unscaled units, multiplied by the vector scale, so at scale 2 sprites travel
     * between 20 and 1020.
     */
    private static float minX = 10;
    private static float maxX = 510;
    private DisplayObjectContainer lightsContainer;
    private ArrayList<LightSprite> lightSprites;
    private EventListener onTick = new EventListener<Event>() {

        @Override
        public void onEvent(Event event) {
            float vectorScale = CarLights.this.getVectorScale();

            for (int i = 0; i < CarLights.this.lightSprites.size(); ++i) {
                LightSprite child = (LightSprite) CarLights.this.lightSprites.get(i);
                // The step is divided by timeFactor while the period was multiplied by it, so a
                // larger factor gives fewer, smaller steps.
                child.setX(child.getX() + child.speed / Log2.timeFactor);
                // A sprite passing one bound reappears at the other, so movers in both directions
                // loop forever.
                if (child.getX() > maxX * vectorScale) {
                    child.setX(minX * vectorScale);
                } else if (child.getX() < minX * vectorScale) {
                    child.setX(maxX * vectorScale);
                }
            }

        }
    };
    private PeriodicTimer timer;

    public CarLights() {
        super("ramp_mc");
        this.timer = new PeriodicTimer((long) (1000.0F / tickRate * Log2.timeFactor));
        this.setParallaxDistance(1500.0F);
    }

    private void removeLights() {
        int i = 0;

        for (int count = this.lightSprites.size(); i < count; ++i) {
            LightSprite lightSprite = (LightSprite) this.lightSprites.get(i);
            lightSprite.parent.removeChild(lightSprite);
        }

        this.lightSprites = new ArrayList<>();
    }

    private void addLights(boolean hasPolice) {
        float vectorScale = this.getVectorScale();
        this.removeLights();

        int i;
        DisplayObject police;
        for (i = 0; i < 20; ++i) {
            police = this.addLight("light_" + (i + 1) + "_mc", hasPolice);
            police.setX(RandomUtils.randomFloatBetween(minX, maxX) * vectorScale);
            police.setY(0.0F);
        }

        if (hasPolice) {
            police = this.addLight("police_mc", hasPolice);
            police.setX(RandomUtils.randomFloatBetween(minX, maxX) * vectorScale);
            police.setY(0.0F);
        }

    }

    private LightSprite addLight(String name, boolean hasPolice) {
        LightSprite lightSprite = new LightSprite(this.getVectorScale() * 2.0F, this.getVectorScale() * 2.0F);
        this.lightsContainer.addChild(lightSprite);
        lightSprite.movesRight = Math.random() < 0.5;
        // Base speed is uniform in [0.2, 0.6) and is replaced by 1.0 one time in ten, then scaled;
        // 0.35 at scale 2 becomes 0.7, negated for a left mover.
        float speed = (float) (Math.random() * 0.4000000059604645 + 0.20000000298023224);
        if (Math.random() < 0.10000000149011612) {
            speed = 1.0F;
        }

        speed *= this.getVectorScale();
        lightSprite.speed = lightSprite.movesRight ? speed : -speed;
        lightSprites.add(lightSprite);
        // With hasPolice every sprite takes one fixed color for right movers and another for left
        // movers; otherwise it takes a brightened palette entry.
        lightSprite.setColor(hasPolice ? (lightSprite.movesRight ? 16777215 : 16711680) : ColorUtils.brighten(RandomUtils.randomInt(lightColors), 0.2F));
        return lightSprite;
    }

    private void updateTimer() {
        this.timer.setRunning(this.isPlay());
    }

    private void update() {
        this.updateLight();
    }

    private void updateLight() {
        this.setDistanceColorTransform(this.dob, 1500.0F);
        float[] transform = this.lightsContainer.requestColorTransform();
        this.context.applyColorTransform(transform, 500.0F, "light");
        this.lightsContainer.applyColorTransform();
        boolean policecar = this.context.skyColorModel.isLightOn();
        this.removeLights();
        this.addLights(policecar);
    }

    @Override
    protected void doAttach() {
        DisplayObjectContainer container = this.dob.parent;
        DisplayObjectContainer parent = new DisplayObjectContainer();
        parent.name = "carLights_" + ((DisplayObject) this.dob).name;
        // Index plus one draws the lights just above the part, and the copied position and scale
        // keep them in its coordinate space.
        container.addChildAt(parent, container.getChildren().indexOf(this.dob) + 1);
        parent.setX(this.dob.getX());
        parent.setY(this.dob.getY());
        parent.setScaleX(this.dob.getScaleX());
        parent.setScaleY(this.dob.getScaleY());
        this.lightsContainer = parent;
        // The list must exist before update, since updateLight calls removeLights, which iterates
        // it.
        this.lightSprites = new ArrayList<>();
        this.update();
        this.timer.tick.add(this.onTick);
        this.updateTimer();
    }

    @Override
    protected void doDetach() {
        this.timer.stop();
        this.removeLights();
        DisplayObject object = this.lightsContainer;
        object.parent.removeChild(object);
        this.timer.tick.remove(this.onTick);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.all || delta.weatherChanged) {
            this.update();
        } else {
            if (delta.lightChanged) {
                this.updateLight();
            }

        }
    }

    @Override
    protected void doPlay(boolean isPlay) {
        this.updateTimer();
    }
}
