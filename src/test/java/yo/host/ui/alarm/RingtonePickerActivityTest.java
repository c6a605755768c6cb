/*
 * Starts the ringtone picker with the alarm content provider's ringtones URI as the existing
 * choice. It presses the positive button of the dialog the picker shows. It then checks that the
 * activity set RESULT_OK and returned that same URI as the picked ringtone.
 */
package yo.host.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.alarm.AlarmContentProvider;
import yo.app.start.HostTestSupport;

/** The picker opens on the alarm's sound; OK hands it back as the picked ringtone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = app.HostApplication.class)
public class RingtonePickerActivityTest {
    @After
    public void resetHost() throws Exception {
        HostTestSupport.resetHost();
    }

    @Test
    public void okReturnsTheSelectedSound() throws Exception {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, AlarmContentProvider.RINGTONES_URI);
        RingtonePickerActivity activity = Robolectric.buildActivity(RingtonePickerActivity.class, intent).setup().get();
        HostTestSupport.waitForHost();
        // The looper is idled after the host is ready, so the dialog the activity posts exists
        // before getLatestAlertDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second idle runs the work the click posts, so the result code and intent are set
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(AlarmContentProvider.RINGTONES_URI,
                shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
    }
}
