/*
 * Checks that AlarmDemoActivity is registered, shows a single FrameLayout as its content, and sets
 * the window flags that keep it visible and the screen awake over the lock screen.
 */
package yo.host.ui.alarm;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmDemoActivityTest {

    @Test
    public void showsItsLayoutOverTheLockScreen() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "yo.host.ui.alarm.AlarmDemoActivity");
        // resolveActivity returns null when no manifest entry matches the class name, so an
        // unregistered activity fails here with this message rather than later.
        assertNotNull("registered in the manifest",
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        AlarmDemoActivity activity = Robolectric.buildActivity(AlarmDemoActivity.class, intent).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        int flags = activity.getWindow().getAttributes().flags;
        int wanted = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
        // Masking with wanted ignores any other flags the window has; the check passes only if all
        // five bits are set, e.g. without FLAG_TURN_SCREEN_ON that bit is zero and the masked
        // value differs from wanted.
        assertEquals(wanted, flags & wanted);
    }
}
