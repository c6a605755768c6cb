/*
 * Shows the alarm demo layout in a window that can appear over the lock screen and turn the screen
 * on. The constructor builds a service connection whose callbacks only log. onResume and onStop
 * only call through to the superclass.
 */
package yo.host.ui.alarm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.config2.Log2;

import yo.app.R;

public class AlarmDemoActivity extends AppCompatActivity {

	public AlarmDemoActivity() {
		// The connection is created but never bound
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder binder) {
				Log2.log("Finished binding to AlarmService");
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				Log2.log("Disconnected from AlarmService");
			}

		};
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window flags are added before the layout is set, so they are in place when the
		// window first appears.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.alarm_demo_activity);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

}
