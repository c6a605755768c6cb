/*
 * Hosts the alarm list screen. The base settings activity places the fragment from createFragment
 * into the content container. doCreate sets the layout, a transparent toolbar with back
 * navigation, the localized title and the list header text. On first use it inserts one default
 * alarm, which it detects by the alarm store's next id still being 1. The static launch methods
 * start this activity with FLAG_ACTIVITY_CLEAR_TOP and can pass an optional data Uri.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.alarm.sound.AlarmContentHelper;
import settings.SettingsBaseActivity;
import clock.AlarmListFragment;
import app.core.HostController;
import app.i18n.Localization;
import app.settings2.AlarmStore;

import yo.app.R;

public class AlarmListActivity extends SettingsBaseActivity {

	public AlarmListActivity() {
		// The fragment returned by createFragment is placed into R.id.content.
		super(HostController.getInstance().mainContext, R.id.content);
	}

	@Override
	protected Fragment createFragment(Bundle bundle) {
		return new AlarmListFragment();
	}

	@Override
	protected void doCreate (Bundle savedInstanceState)
	{
		setContentView(R.layout.alarms_list);
		setTitle("YoWindow " + Localization.translate("Alarm Clock"));
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
		// The color string has alpha 00, so the toolbar background is fully transparent and the
		// layout behind it shows through.
		toolbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ffffff")));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		AlarmListFragment.setHeaderText(Localization.translate("Wake up to the sounds of YoWindow"));

		// A next id of 1 is treated as an empty store, so the default alarm is added; any other
		// value skips it.
		if (AlarmStore.getNextAlarmId() == 1) addDefaultAlarm();
	}

	/**
	 * Builds the row for the default alarm: 08:00, stored disabled, with no label, no vibration
	 * and not deleted after use.
	 */
	private void addDefaultAlarm() {
		ContentValues values = new ContentValues();
		values.put("hour", 8);
		values.put("minutes", 0);
		int daysOfWeek = 31;
		values.put("daysofweek", daysOfWeek);
		values.put("enabled", false);
		values.put("vibrate", false);
		values.put("label", "");
		values.put("ringtone", "content://yo.app.deskclock.provider/ringtones");
		values.put("delete_after_use", false);
		AlarmContentHelper.insertAlarm(values);
	}

	public static void launch (Activity from) {
		launchWithData(from, null);
	}

	public static void launchWithData (Activity from, Uri data) {
		Intent intent = new Intent(from, AlarmListActivity.class);
		// CLEAR_TOP removes the activities above an existing instance of this screen instead of
		// stacking a second copy.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (data != null) {
			intent.setData(data);
		}
		from.startActivity(intent);
	}

	private void onBackClicked (View view) {
		onBackPressed();
	}
}
