/*
 * Draws chimney smoke puffs that run only in scheduled hours (7 to 10, 14 to just past 16, and 19
 * to 20), unless the debug flag forces them on. doStart builds the schedule and the HouseSmoke
 * sprite. doAttach adds the sprite to the container and listens for schedule changes, which start
 * or stop the puffs through validateLife. Weather changes feed temperature and wind speed into the
 * smoke, and light changes recolor it by season at the house lights' distance.
 */
package landscape.parts;

import java.util.ArrayList;
import java.util.Arrays;

import app.config2.DebugFlags;
import app.datetime.ScheduleEntry;
import app.datetime.SleepSchedule;
import app.device2.Assertions;
import app.landscape4.LandscapeDelta;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.SpriteTree;
import yo.lib.gl.effects.smoke.HouseSmoke;
import yo.lib.mp.gl.core.CoreGlView;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class HouseSmokePart2 extends LandscapePart {
    private HouseSmoke smoke;
    private SleepSchedule schedule;
    /**
     * Read once from DebugFlags.enabled when the class loads. When it is true, checkLife always
     * returns true.
     */
    private static boolean forceOn = DebugFlags.enabled;

    public HouseSmokePart2() {
        super("smoke");
    }

    private EventListener<Event> lifeListener = event -> validateLife();

    @Override
    protected void doStart() {
        schedule = new SleepSchedule();

        schedule.setEntries(new ArrayList<ScheduleEntry>(Arrays.asList(
                new ScheduleEntry(7f, "on"),
                new ScheduleEntry(10f, "off"),
                new ScheduleEntry(14f, "on"),
                new ScheduleEntry(16.083f, "off"),
                new ScheduleEntry(19f, "on"),
                new ScheduleEntry(20f, "off")
        )));

        schedule.setMoment(context.getMomentModel().moment);
        SpriteTree spriteTree = CoreGlView.getThreadInstance().getCoreTexturesRepo().getSpriteTreeTask().getSpriteTree();
        HouseSmoke smoke = new HouseSmoke(spriteTree.getTextures("Puff2"), null);
        // Places the smoke 153 vector units from the left, scaled like the landscape. A vector
        // scale of 2 puts it at x 306.
        smoke.setX(getVectorScale() * 153);
        smoke.setY(0);
        float scale = getVectorScale();
        smoke.setScaleX(scale);
        smoke.setScaleY(scale);
        this.smoke = smoke;
    }

    @Override
    protected void doAttach() {
        getContainer().addChild(smoke);
        schedule.onChange.add(lifeListener);
        update();
        // Puffs start only when the part plays and the schedule reads "on".
        smoke.setPlay(isPlay() && checkLife());
    }

    @Override
    protected void doDetach() {
        getContainer().removeChild(smoke);
        schedule.onChange.remove(lifeListener);
    }

    @Override
    protected void doDispose() {
        if (schedule != null) {
            schedule.dispose();
            schedule = null;
        }

        if (smoke != null) {
            smoke.dispose();
            this.smoke = null;
        }
    }

    @Override
    protected void doPlay(boolean play) {
        smoke.setPlay(play && checkLife());
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        if (delta.all || delta.weatherChanged) {
            update();
            return;
        }

        if (delta.lightChanged) {
            updateLight();
        }
    }


    private boolean checkLife() {
        return Assertions.areEqual(schedule.getCurrentValue(), "on") || forceOn;
    }

    private void update() {
        // A NaN wind speed from the context is treated as 0.
        float windDirection = context.getWindSpeed();
        if (Float.isNaN(windDirection)) windDirection = 0;

        float temperature = context.getWeather().temperature.getValue();
        // A missing temperature defaults to 10, and debug mode always sets it to 5.
        if (Float.isNaN(temperature)) {
            temperature = 10;
        }
        if (DebugFlags.enabled) {
            temperature = 5;
        }
        smoke.setTemperature(temperature);

        updateLight();

        boolean revalidate = false;
        // Puffs are rebuilt only when the wind speed really changed and the smoke should be live,
        // so that the new puffs follow the new wind.
        if (smoke.getWindSpeed() != windDirection) {
            smoke.setWindSpeed(windDirection);
            revalidate = true;
        }

        if (checkLife() && revalidate) {
            smoke.clearPuffs();
            smoke.populate();
        }

        // validateLife runs last, so any change in play state or schedule since the last update
        // still takes effect.
        validateLife();
    }

    private void updateLight() {
        String season = context.getMomentDay().getSeasonId();
        String surfaceType;
        if ("winter".equals(season)) {
            surfaceType = "snow";
        } else {
            surfaceType = "ground";
        }
        float[] colorTransform = smoke.requestColorTransform();
        context.applyColorTransform(colorTransform, HouseLightsPart.lightDistance, surfaceType);
        smoke.applyColorTransform();
    }


    /**
     * Compares the wanted state with the smoke's play flag and does nothing if they match. On a
     * change, it clears the puffs, repopulates them only when turning on, and then sets play.
     */
    private void validateLife() {
        boolean on = isPlay() && checkLife();

        if (smoke.getPlay() == on) return;
        smoke.clearPuffs();
        if (on) smoke.populate();
        smoke.setPlay(on);
    }
}
