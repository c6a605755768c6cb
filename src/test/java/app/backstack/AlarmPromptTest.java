/*
 * Drives an alarm from scheduling to its on-screen prompt. fireAlarm stores a one-time alarm,
 * schedules its instance, replays the intent AlarmManager would deliver, and runs the started
 * AlarmService to get the ringing screen's intent. ring opens the main screen with that intent and
 * waits for the prompt. tap sends touch events to a prompt button found by its label. fireAlarm
 * sets instanceId, and the tests read it to check the instance's stored state. The weather server
 * runs for the whole class, and MainScreen is stopped after each test.
 */
package app.backstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.HostApplication;
import app.alarm.sound.AlarmContentHelper;
import app.gradient.TouchInputEvent;
import app.landscape.undo.AlarmPrompt;
import app.settings2.AlarmStore;
import rs.lib.gl.ui.SkinButton;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import yo.alarm.AlarmContentProvider;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.app.start.HostTestSupport;

/**
 * An alarm fired through AlarmManager opens the main screen (job 25): its Snooze/Dismiss prompt
 * shows over the landscape, a tap on Dismiss dismisses the alarm, and leaving the ringing screen
 * snoozes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HostApplication.class)
public class AlarmPromptTest {
    /**
     * Id of the instance that fireAlarm fired. It is -1 if the fired intent carried no id.
     */
    private long instanceId;

    @BeforeClass
    public static void servers() {
        // Started once for the class and stopped after its last test.
        weatherserver.WeatherServer.start();
    }

    @AfterClass
    public static void stopServers() {
        weatherserver.WeatherServer.stop();
    }

    @After
    public void stop() throws Exception {
        // Closes the main screen after every test, so the next test starts it fresh.
        MainScreen.stop();
    }

    /** Sets a one-time alarm, fires it as AlarmManager does and returns the screen intent its service starts. */
    private Intent fireAlarm() throws Exception {
        HostTestSupport.waitForHost();
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        // An enabled 7:30 alarm with no repeat days (daysofweek 0), no vibration and no label, so
        // it rings once.
        values.put("hour", 7);
        values.put("minutes", 30);
        values.put("daysofweek", 0);
        values.put("enabled", true);
        values.put("vibrate", false);
        values.put("label", "");
        values.put("ringtone", AlarmContentProvider.RINGTONES_URI.toString());
        values.put("delete_after_use", false);
        // The stored alarm goes to scheduleNextInstance, which registers its next instance with
        // AlarmManager, as the next line reads back.
        AlarmStateManager.scheduleNextInstance(app, AlarmContentHelper.insertAlarm(values));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Takes the intent saved inside the scheduled PendingIntent, which is the broadcast
        // AlarmManager would send when the alarm fires.
        Intent fire = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        instanceId = fire.getLongExtra(AlarmStateManager.EXTRA_INSTANCE_ID, -1);
        // Delivers that broadcast to AlarmStateManager as the system would at 7:30.
        new AlarmStateManager().onReceive(app, fire);
        Intent start;
        // Pops started services until it reaches the AlarmService one; any services queued earlier
        // are discarded.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!AlarmService.class.getName().equals(start.getComponent().getClassName()));
        // Creates the service and runs its start command with flags 0 and start id 1; the activity
        // it starts is read next.
        Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the main screen with the alarm's intent, drives its frames and waits for the prompt. */
    private AlarmPrompt ring(Intent intent) throws Exception {
        MainFragment fragment = MainScreen.start(intent);
        MainScreen.ready(fragment);
        // The prompt controller belongs to the GL screen, so it is fetched through
        // MainScreen.call.
        AlarmPrompt prompt = MainScreen.call(() -> fragment.getRootController().getGlHost().getScreen().getAlarmPromptController());
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && !MainScreen.call(prompt::isShown)) MainScreen.idle();
        assertTrue("alarm prompt shown", MainScreen.call(prompt::isShown));
        return prompt;
    }

    /**
     * Searches the display tree depth-first for the first SkinButton whose label text equals
     * label. It returns null if no button matches.
     */
    private static SkinButton findButton(DisplayObject o, String label) {
        if (o instanceof SkinButton && label.equals(((SkinButton) o).getOrCreateLabel().getText())) {
            return (SkinButton) o;
        }
        if (o instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) o).getChildren()) {
                SkinButton found = findButton(child, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger down and up on the prompt's button [label], as the GL view hands touches to its stage on the GL thread. */
    private static void tap(AlarmPrompt prompt, String label) throws Exception {
        // Down and then up, each in its own call followed by an idle, so the stage handles the
        // press before it sees the release.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MainScreen.call(() -> {
                SkinButton button = findButton(prompt.getView(), label);
                Matrix2 p = new Matrix2();
                // Takes the button's centre in local coordinates, for example (60, 20) for a 120
                // by 40 button. localToGlobal then converts the point to stage coordinates in
                // place.
                p.x = button.getWidth() / 2;
                p.y = button.getHeight() / 2;
                button.localToGlobal(p);
                MotionEvent event = MotionEvent.obtain(0L, 0L, action, p.x, p.y, 0);
                // The event goes to the stage rather than to the button, so the touch passes
                // through the stage's own dispatch to reach it.
                button.getStage().handleTouchEvent(new TouchInputEvent(event, 0L), 0L);
                return null;
            });
            MainScreen.idle();
        }
    }

    @Test
    public void dismissOnTheRingingScreensPromptDismissesTheAlarm() throws Exception {
        AlarmPrompt prompt = ring(fireAlarm());
        // Before the tap the instance is in FIRED_STATE, so the later checks measure only what the
        // tap changed.
        assertEquals(AlarmStateManager.FIRED_STATE, AlarmStore.getAlarmInstance(instanceId).getInt("alarm_state"));
        tap(prompt, "Dismiss");
        // Ten idles give the dismissal time to reach both the prompt and the alarm store.
        for (int i = 0; i < 10; i++) MainScreen.idle();
        assertFalse(MainScreen.call(prompt::isShown));
        // A dismissed one-time alarm is done: its instance is gone.
        assertNull(AlarmStore.getAlarmInstance(instanceId));
    }

    @Test
    public void leavingTheRingingScreenSnoozesTheAlarm() throws Exception {
        ring(fireAlarm());
        // Pausing the activity stands in for the user leaving the ringing screen.
        MainScreen.activity.pause();
        for (int i = 0; i < 10; i++) MainScreen.idle();
        // The instance still exists after the pause and is now in SNOOZE_STATE.
        assertEquals(AlarmStateManager.SNOOZE_STATE, AlarmStore.getAlarmInstance(instanceId).getInt("alarm_state"));
    }
}
