/*
 * Shows a house's window lights when the sky model says lights are on and the sleep schedule is
 * not at "sleep". The lights get a warm tint adjusted for distance, and a timer toggles windows at
 * random. doStart creates the schedule, the midnight ticker, the blink timer and a child smoke
 * part. doAttach wires their listeners and makes the first update, doDetach unwires them, and
 * doDispose releases them. The schedule's entries are rebuilt on each day change, because holidays
 * use different hours.
 */
package landscape.parts;

import java.util.ArrayList;

import app.datetime.MidnightTicker;
import app.datetime.PeriodicTimer;
import app.datetime.ScheduleEntry;
import app.datetime.SleepSchedule;
import app.device2.Assertions;
import app.landscape4.LandscapeDelta;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayObjectUtils;
import rs.lib.mp.time.Moment;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class HouseLightsPart extends LandscapePart {

    /**
     * Numbers map to windowN_mc children of lights_mc. blinkWindows draws on/off separately for
     * every window, so windows in the same group do not switch together.
     */
    private static final int[][] windowGroups = {
            new int[]{1},
            new int[]{2},
            new int[]{6},
            new int[]{3, 4, 5}
    };

    /**
     * This distance is used for the house body, the lights and the smoke. HouseSmokePart2 reads
     * this static field.
     */
    public static float lightDistance = 700f;


    private PeriodicTimer timer;
    private MidnightTicker dailyTimer;
    private SleepSchedule sleepSchedule;
    private float[] lightColor;
    private HouseSmokePart2 smoke;

    /**
     * Each tick redraws the windows and rearms the timer with a new random delay.
     */
    private EventListener<Event> timerListener = event -> {
        blinkWindows();
        restartTimer();
    };

    private EventListener<Object> scheduleListener = event -> updateSleepSchedule();

    private EventListener<Event> lightsListener = event -> updateLights();

    public HouseLightsPart(String name) {
        super(name);
        this.lightColor = ColorUtils.create();
    }

    /**
     * The delay is cut to whole seconds before it is scaled to milliseconds. For example, a random
     * value of 0.5 gives 120 s, or 120000 ms. updatePlayState then decides whether the timer
     * actually runs.
     */
    private void restartTimer()
    {
        // next blink after one to three minutes
        timer.setDelay((long) (Math.random() * 2.0 * 60.0 + 60.0) * 1000L);
        timer.reset();
        updatePlayState();
    }

    private void blinkWindows() {
        // Needs dob to be a container holding lights_mc, which in turn holds window1_mc to
        // window6_mc.
        DisplayObjectContainer container = (DisplayObjectContainer) dob;
        DisplayObjectContainer lightsContainer = (DisplayObjectContainer) container.getChildByNameOrNull("lights_mc");
        for (int i = 0; i < windowGroups.length; i++) {
            int[] windows = windowGroups[i];
            for (int j = 0; j < windows.length; j++) {
                int windowIndex = windows[j];
                boolean visible = Math.random() < 0.5;
                lightsContainer.getChildByNameOrNull("window" + windowIndex + "_mc").setVisible(visible);
            }
        }
    }

    /**
     * Holidays put the lights out from hour 2 to hour 10 and other days from 23.5 to 7. The ""
     * entry ends the sleep period.
     */
    private void updateSleepSchedule() {
        float on;
        float off;
        if (context.getMomentModel().day.isHoliday()) {
            on = 2;
            off = 10;
        } else {
            on = 23.5f;
            off = 7;
        }

        ArrayList<ScheduleEntry> schedule = new ArrayList<>();
        schedule.add(new ScheduleEntry(on, "sleep"));
        schedule.add(new ScheduleEntry(off, ""));

        sleepSchedule.setEntries(schedule);
    }

    /**
     * The timer runs only while the part plays and lights_mc, if present, is visible. If lights_mc
     * is missing, the play flag alone decides.
     */
    private void updatePlayState() {

        DisplayObjectContainer container = (DisplayObjectContainer) dob;

        boolean play = isPlay();
        DisplayObjectContainer lightsContainer = (DisplayObjectContainer) container.getChildByNameOrNull("lights_mc");
        if (lightsContainer != null) {
            play = play && lightsContainer.isVisible();
        }

        if (play) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    /**
     * Lights are on at night unless the schedule currently reads "sleep". When they are off, the
     * timer stops and tinting is skipped. When they are on, every child of lights_mc gets the
     * 0xffef7d tint combined with lightColor, which is the context's transform for lightDistance
     * and the "light" surface.
     */
    private void updateLights() {
        boolean next;
        boolean nightTime = context.skyColorModel.isLightOn();
        next = nightTime && !Assertions.areEqual(sleepSchedule.getCurrentValue(), "sleep");

        DisplayObjectContainer container = (DisplayObjectContainer) dob;
        DisplayObjectContainer lightsContainer = (DisplayObjectContainer) container.getChildByNameOrNull("lights_mc");
        if (next != lightsContainer.isVisible()) {
            lightsContainer.setVisible(next);
        }

        if (!next) {
            timer.stop();
            return;
        }

        updatePlayState();

        context.applyColorTransform(lightColor, lightDistance, "light");

        int count = lightsContainer.getChildren().size();
        for (int i = 0; i < count; i++) {
            DisplayObject lightContainer = lightsContainer.getChildAt(i);
            float[] colorTransform = lightContainer.requestColorTransform();
            ColorUtils.setTint(colorTransform, 0xffef7d);
            ColorUtils.concat(colorTransform, lightColor, colorTransform);
            lightContainer.applyColorTransform();
        }
    }

    private void update() {
        updateLight();
    }

    /**
     * Colors the house body by seasonal surface and distance, then reevaluates the lights.
     */
    private void updateLight() {
        String surfaceType = SeasonUtil.getSurfaceType(context);
        DisplayObjectContainer houseContainer = (DisplayObjectContainer) DisplayObjectUtils.INSTANCE.getChildByPath(getContainer(), "body_mc");
        setDistanceColorTransform(houseContainer, lightDistance, surfaceType);
        updateLights();
    }

    @Override
    protected void doAttach() {
        // Entries are built before the change listener is added. The day listener rebuilds them
        // after each midnight, so the holiday hours follow the calendar.
        updateSleepSchedule();
        sleepSchedule.onChange.add(lightsListener);
        dailyTimer.dayChanged.add(scheduleListener);

        update();
        blinkWindows();
        restartTimer();
    }

    @Override
    protected void doDetach() {
        sleepSchedule.onChange.remove(lightsListener);
        timer.stop();
        dailyTimer.dayChanged.remove(scheduleListener);
    }

    @Override
    protected void doDispose() {
        // sleepSchedule is created in doStart, so null here means the part never started and there
        // is nothing to release.
        if (sleepSchedule == null) return;
        sleepSchedule.dispose();
        dailyTimer.dispose();
        timer.onTick.remove(timerListener);
        timer = null;
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // A full change rerolls the windows and refreshes everything. A light-only change just
        // recolors.
        if (delta.all) {
            blinkWindows();
            update();
            return;
        }

        if (delta.lightChanged) {
            updateLight();
        }
    }

    @Override
    protected void doPlay(boolean play) {
        updatePlayState();
    }

    @Override
    protected void doStart() {
        Moment moment = context.getMomentModel().moment;
        sleepSchedule = new SleepSchedule(moment);
        dailyTimer = new MidnightTicker(moment);
        timer = new PeriodicTimer(1000L, 1);
        timer.onTick.add(timerListener);
        // The smoke is added as a child part and takes its color distance from lightDistance.
        add(smoke = new HouseSmokePart2());
    }
}
