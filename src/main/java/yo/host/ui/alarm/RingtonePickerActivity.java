/*
 * Lets the user pick an alarm sound from a single-choice dialog and returns the chosen Uri to the
 * caller in EXTRA_RINGTONE_PICKED_URI. The list starts with two fixed rows, Silence and the app's
 * own default sound, followed by every alarm ringtone in RingtoneManager's cursor. Because of the
 * fixed rows, each list position equals its cursor position plus POSITION_OFFSET. Tapping a row
 * stores it in selectedPosition and plays a preview through AlarmSoundController. OK turns
 * selectedPosition back into a Uri; Cancel, back, or the screen being stopped finish without
 * setting a result.
 */
package yo.host.ui.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.alarm.sound.AlarmSoundController;
import settings.SettingsBaseActivity;
import clock.AlarmListFragment;
import app.log.DebugLog;
import app.config2.ErrorReporter;
import app.core.HostController;
import app.i18n.Localization;
import app.main.PressureText;
import app.alarm.model.AlarmRecord;

import yo.app.R;

public class RingtonePickerActivity extends SettingsBaseActivity {
	/**
	 * This Uri is returned for the second fixed row, and it is matched against the incoming
	 * existing Uri to preselect that row.
	 */
	public final static Uri defaultRingtoneUri = AlarmListFragment.DEFAULT_RINGTONE_URI;
	private RingtoneManager ringtoneManager;

	private AlarmSoundController soundPlayer;
	/**
	 * Holds the dialog row of the current choice. openDialog sets it to the preselected row, each
	 * tap updates it, and onPositiveClicked reads it.
	 */
	private int selectedPosition;

	/**
	 * List position of the silence item
	 */
	private static int SILENT_POSITION = 0;
	//YoWindow Default
	private static int YOWINDOW_POSITION = 1;
	// List position offset from ringtone manager item position.
	// because of the first 2 default lines in the list
	private static int POSITION_OFFSET = 2;

	@Override
	protected void doCreate (Bundle savedInstanceState)
	{
		setContentView(R.layout.empty_activity);

		final Intent intent = getIntent();

		// This value may be null; openDialog uses it only to decide which row starts checked.
		final Uri existingUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);

		ringtoneManager = new RingtoneManager(this);
		ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
		// soundPlayer is created right after the dialog is shown. Taps are delivered only after
		// doCreate returns, so the player already exists when playSound runs.
		openDialog(existingUri);

		soundPlayer = new AlarmSoundController(getApplicationContext());

	}

	public RingtonePickerActivity () {
		super(HostController.getInstance().mainContext);
	}

	@Override
	protected void doDestroy()
	{
		// Setting the field to null after release turns later stopPlayback calls into no-ops.
		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}
	}

	@Override
	protected void onStart () {
		super.onStart();
		stopPlayback();
	}

	@Override
	protected void onStop ()
	{
		// stop alarm stone playback if any
		stopPlayback();

		// Finishing here means the picker does not stay in the back stack once it is hidden. The
		// caller receives whatever result was set before this point, or none.
		finish();

		super.onStop();
	}

	/**
	 * Maps a dialog row to the result intent. Row 1 gives the app default, row 0 gives the silent
	 * Uri, and any other row gives the ringtone at row minus 2. If the lookup fails, it shows a
	 * toast and returns null, so onPositiveClicked finishes without a result.
	 */
	private Intent createResultIntent (int position) {
		Uri ringtoneUri = null;
		if (position == YOWINDOW_POSITION) {
			ringtoneUri = defaultRingtoneUri;
		} else if (position == SILENT_POSITION) {
			ringtoneUri = AlarmRecord.SILENT_URI;
		} else {
			ringtoneUri = getRingtoneUri(position);
		}

		if (ringtoneUri == null) {
			Toast.makeText(this, Localization.translate("Error"), Toast.LENGTH_SHORT).show();
			return null;
		}

		Intent intent = new Intent();
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringtoneUri);
		return intent;
	}

	/**
	 * Get ringtone Uri by list position, or null if the cursor is stale
	 */
	private Uri getRingtoneUri (int pos) {
		try {
			// The list row is converted back to a cursor row; for example, list row 5 reads cursor
			// row 3.
			return ringtoneManager.getRingtoneUri(pos - POSITION_OFFSET);
		} catch (StaleDataException e) {
			ErrorReporter.report(e);
		}

		return null;
	}

	private void onItemSelected (DialogInterface dialog, int which) {
		DebugLog.log("onClick: picked ringtone item=%d", which);

		selectedPosition = which;

		// Stopping first keeps only one preview playing at a time, and tapping Silence simply
		// silences the previous preview.
		stopPlayback();

		playSound(which);
	}

	private void onPositiveClicked (DialogInterface dialog, int which) {
		dialog.dismiss();

		Intent intent = createResultIntent(selectedPosition);
		if (intent != null) {
			setResult(RESULT_OK, intent);
		}

		finish();
	}

	private void onNegativeClicked (DialogInterface dialog, int which) {
		dialog.dismiss();

		finish();
	}

	private void onCancelled (DialogInterface dialog) {
		dialog.dismiss();
		finish();
	}

	private void openDialog (final Uri alarmUri) {
		DebugLog.log("openDialog");
		final Cursor cursor = ringtoneManager.getCursor();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The array holds the two fixed rows plus one row per ringtone; for example, 10 ringtones
		// give 12 titles.
		final int count = cursor.getCount() + POSITION_OFFSET;
		final CharSequence[] ringToneTitle = new CharSequence[count];
		ringToneTitle[SILENT_POSITION] = Localization.translate("Silence");
		ringToneTitle[YOWINDOW_POSITION] = Localization.translate("YoWindow");

		Uri systemDefaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// Get the currently selected ringtone
		int selectedRingtonePos = -1;
		int defaultRingtonePos = -1;
		while (cursor.moveToNext()) {
			String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);

			ringToneTitle[POSITION_OFFSET + cursor.getPosition()] = title;

			// Check if this is the ringtone have been selected before
			Uri ringtoneUri = ringtoneManager.getRingtoneUri(cursor.getPosition());
			if ((ringtoneUri != null) && (alarmUri != null) && (ringtoneUri.equals(alarmUri))) {
				selectedRingtonePos = cursor.getPosition();
			}
			// Records the cursor row of the system default alarm sound. It is used only when the
			// caller passed no existing Uri.
			if ((ringtoneUri != null) && ringtoneUri.equals(systemDefaultUri)) {
				defaultRingtonePos = cursor.getPosition();
			}
		}

		DebugLog.log("openDialog: ringToneTitle count=%d", count);
		// With no cursor match, a Uri equal to the app default selects row 1, a null Uri selects the
		// system default sound's row when the cursor has it, otherwise Silence is selected.
		if (selectedRingtonePos == -1) {
			if (defaultRingtoneUri.equals(alarmUri)) {
				selectedRingtonePos = YOWINDOW_POSITION;
			}
			else {
				if ((alarmUri == null) && (defaultRingtonePos != -1)) {
					selectedRingtonePos = defaultRingtonePos + POSITION_OFFSET;
				} else {
					selectedRingtonePos = SILENT_POSITION;
				}
			}
		} else {
			// For a cursor match, the offset is added; for example, cursor row 0 becomes list row
			// 2.
			selectedRingtonePos += POSITION_OFFSET;
		}

		// The preselected row is stored so that pressing OK without tapping returns the sound that
		// was already chosen.
		selectedPosition = selectedRingtonePos;
		builder.setSingleChoiceItems(ringToneTitle, selectedRingtonePos, (dialog, which) -> onItemSelected(dialog, which));
		builder.setTitle(PressureText.getSystemString("ringtone_picker_title", Localization.translate("Ringtones")));
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClicked(dialog, which));
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegativeClicked(dialog, which));
		// Cancelling the dialog, for example with back, finishes the activity the same way Cancel
		// does.
		builder.setOnCancelListener(dialog -> onCancelled(dialog));
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Play ringtone by list position
	 */
	private void playSound (int pos) {
		DebugLog.log("playSound: position=%d", pos);
		Uri ringtoneUri = null;
		if (pos == YOWINDOW_POSITION) {
			ringtoneUri = defaultRingtoneUri;
		}
		else {
			// Silence has nothing to preview, so the method returns before any Uri lookup. A
			// failed lookup shows the error toast instead of playing.
			if (pos == SILENT_POSITION) {
				return;
			}

			ringtoneUri = getRingtoneUri(pos);
		}

		if (ringtoneUri == null) {
			Toast.makeText(this, Localization.translate("Error"), Toast.LENGTH_SHORT).show();
			return;
		}

		// Any previous preview was already stopped by onItemSelected.
		soundPlayer.playUri(ringtoneUri);
	}

	private void stopPlayback () {
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
	}
}
