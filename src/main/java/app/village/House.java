/*
 * Draws a house whose light clip is shown only when the sky model reports lights on and a
 * sleep/wake schedule is in its wake state. The tower kind also needs a day of week of 7 or 1.
 * Attaching builds the schedule from the spec and subscribes to its changes, and each schedule
 * change re-evaluates visibility. Context changes that affect light or astronomical time also
 * recolour the body and re-evaluate visibility. Detaching unsubscribes and disposes the schedule,
 * so attach must run before any update.
 */
package app.village;

import java.util.ArrayList;

import app.datetime.ScheduleEntry;
import app.datetime.SleepSchedule;
import app.datetime.TimeUtils;
import app.device2.Assertions;
import app.landscape4.LandscapeDelta;
import app.moment.DeltaFlags;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class House extends LandscapePart {
    private SleepSchedule controlSchedule;
    /**
     * Kept as a field so that doDetach can remove the same listener instance that doAttach added.
     */
    private EventListener listener = (EventListener<Event>) event -> updateLightVisibility();
    private HouseSpec info;
    private GarlandPart garland;

    public House(String name, HouseSpec houseInfo) {
        super(name);
        this.info = houseInfo;
        if (houseInfo.hasGarland) {
            this.garland = new GarlandPart("garland_mc");
            add(this.garland);
        }
    }

    private void updateLightVisibility() {
        // The light clip is optional, so a house without light_mc keeps only its body tint.
        DisplayObject lightMc = getContainer().getChildByNameOrNull("light_mc");
        if (lightMc != null) {
            boolean isNight = this.context.skyColorModel.isLightOn();
            boolean inWake = Assertions.isInState(this.controlSchedule.getState(), "wake");
            boolean value = false;
            if (isNight && inWake) {
                value = true;
            }
            if ("tower".equals(this.info.kind)) {
                // The tower is lit only on days 7 and 1 of the week.
                int dayOfWeek = TimeUtils.getDayOfWeek(this.context.getMoment().getLocalTime());
                boolean isWeekend = dayOfWeek == 7 || dayOfWeek == 1;
                // For the tower this only switches the light off, so all three conditions must
                // hold for it to be lit.
                if (!inWake || !isNight || !isWeekend) {
                    value = false;
                }
            }
            lightMc.setVisible(value);
            if (value) {
                // The light tint is applied only while the clip is visible.
                setDistanceColorTransform(lightMc, 200.0f, "light");
            }
        }
    }

    private void updateLight() {
        // The body is recoloured every time, and visibility is then recomputed from the current
        // light and schedule state.
        setDistanceColorTransform(getContainer().getChildByNameOrNull("body_mc"), 200.0f);
        updateLightVisibility();
    }

    @Override
    protected void doAttach() {
        this.controlSchedule = new SleepSchedule(this.context.getMoment());
        this.controlSchedule.onChange.add(this.listener);
        ArrayList<ScheduleEntry> schedule = new ArrayList<>();
        // offsetY feeds the sleep entry and offsetX the wake entry. For example, a spec built with
        // (7, 22) gives sleep at 22 and wake at 7.
        schedule.add(new ScheduleEntry(this.info.offsetY, "sleep"));
        schedule.add(new ScheduleEntry(this.info.offsetX, "wake"));
        this.controlSchedule.setSchedule(schedule);
        updateLight();
    }

    @Override
    protected void doDetach() {
        // The listener is removed before disposal so that disposing cannot trigger a light update
        // on a detached part.
        this.controlSchedule.onChange.remove(this.listener);
        this.controlSchedule.dispose();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        DeltaFlags deltaFlags;
        // momentDelta may be null, so the astro flag is read only after a null check.
        if (delta.all || delta.lightChanged || ((deltaFlags = delta.momentDelta) != null && deltaFlags.astro)) {
            updateLight();
        }
    }

    @Override
    protected void doPlay(boolean value) {
    }
}
