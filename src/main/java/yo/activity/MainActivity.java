/*
 * Hosts the app's top-level fragment and drives the lifecycle around it. Before creation it
 * decides whether this instance stays: one that isn't its task's root finishes and relaunches
 * itself in a fresh task unless an alarm intent started it, and the finishing flag then stops any
 * fragment from being built. Otherwise the first fragment is chosen from a TV home, a location
 * onboarding flow or the main fragment. Pause, resume, configuration and key events are
 * rebroadcast through public signals, and an alarm launch holds a wake lock plus window flags
 * until they are released or the activity is destroyed.
 */
package yo.activity;

import settings.SettingsBaseActivity;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import app.alarms.ContextCompat;
import app.alarms.DeviceUtils;
import app.alarms.IntentFactory;
import app.backstack.ConfigurationChangeEvent;
import app.backstack.HostFragment;
import app.backstack.MainFragment;
import app.config2.Analytics;
import app.config2.DebugFlags;
import app.config2.ErrorReporter;
import app.core.HostController;
import app.device2.Assertions;
import app.gradient.InputEvent;
import app.gradient.KeyInputEvent;
import app.location.LocationManager2;
import app.power.WakeLockHolder;
import app.remoteconfig.RemoteConfigController;
import app.settings2.DebugSettings;
import app.settings2.GeneralOptions;

import app.device.DeviceInfo;
import app.config2.Log2;

import location.onboarding.LocationOnboardingController;

import permissions.PermissionUiController;

import yo.app.R;
import yo.tv.TvHomeFragment;

public class MainActivity extends SettingsBaseActivity {
	/**
	 * Counts live instances: it is incremented in doCreate and decremented in doDestroy, and it is
	 * used to detect a wake lock still held once none remain.
	 */
	private static int instanceCounter;
	@Nullable
	private LocationOnboardingController onboarding;
	/**
	 * Not static, set to true when this instance is destroyed.
	 */
	private boolean destroyed;
	/**
	 * Set when this instance relaunches itself from doBeforeCreate; doCreateFragment then returns
	 * null and doDestroy leaves destroyedFlag alone.
	 */
	private boolean finishing;
	public Signal<Event> configurationEvents = new Signal<>();
	public Signal pauseEvents = new Signal();
	public Signal resumeEvents = new Signal();
	public Signal<InputEvent> keyEvents = new Signal();
	/**
	 * Starts true so the first onResume dispatches resumeEvents; onResume only dispatches on a
	 * change from paused to resumed.
	 */
	private boolean paused = true;
	private WakeLockHolder wakeLock = WakeLockHolder.INSTANCE;
	@NonNull
	private PermissionUiController permissions = new PermissionUiController(this);
	/**
	 * Process-wide flag that is true from class load, cleared when a task-root instance passes
	 * doBeforeCreate, and set again when a non-finishing instance is destroyed.
	 */
	private static boolean destroyedFlag;
	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		destroyedFlag = true;
	}

	public MainActivity() {
		super(HostController.getInstance().host, R.id.dock);
		this.isSettingsActivity = false;
	}

	@Nullable
	private HostFragment getMainFragment() {
		// Returns null once destroyed; otherwise the current fragment is cast to HostFragment, so
		// callers check the fragment type first.
		return this.destroyed ? null : (HostFragment) getCurrentFragment();
	}

	private void handleIntent(Intent intent) {
	}

	private Fragment createInitialFragment() {
		boolean leanback = DeviceInfo.isTv;
		if (leanback) {
			return new TvHomeFragment();
		} else {
			RemoteConfigController remoteConfig = HostController.getInstance().getRemoteConfigController();
			LocationManager2 location = HostController.getInstance().getLocationController().getLocationManager();
			// Onboarding shows only when all five conditions hold: it was not seen before;
			// fine-location permission is missing or the SDK is below 23; the device supports
			// location; the remote flag is on; and there is no fixed home. For example, a user who
			// already has a fixed home id skips it even on first launch.
			boolean showOnboarding = !GeneralOptions.getBoolean2("pref_location_onboarding_seen", false)
					&& (Build.VERSION.SDK_INT < 23 || !ContextCompat.isPermissionGranted(this, "android.permission.ACCESS_FINE_LOCATION"))
					&& DeviceUtils.hasLocationSupport(this)
					&& remoteConfig.getFlag("location_onboarding")
					&&  location.getFixedHomeId() == null;

			// Logs an analytics event separately from the onboarding decision, and only on SDK 23
			// or later when there is no fixed home and the remote config is fresh.
			if (!location.hasFixedHome() && Build.VERSION.SDK_INT >= 23) {
				if (RemoteConfigController.isConfigFresh()) {
					Analytics.logEvent("onboarding_perms_rcd", null);
				}
			}
			LocationOnboardingController localOnboarding;
			if (showOnboarding) {
				localOnboarding = new LocationOnboardingController(this);
				Assertions.failIf(localOnboarding.isFinished(), "Already started");
				localOnboarding.getFinishSignal().add(b -> onOnboardingFinished(b));
				Fragment onboardingFragment = localOnboarding.createCurrentFragment();
				onboarding = localOnboarding;
				// The seen preference is written before start, so onboarding is offered at most
				// once even if it is left unfinished.
				GeneralOptions.setBoolean("pref_location_onboarding_seen", true);
				this.onboarding.start();

				return onboardingFragment;
			} else {
				return new MainFragment();
			}
		}
	}

	private void dismissOnboarding() {
		LocationOnboardingController localOnboarding = this.onboarding;
		if (localOnboarding != null) {
			localOnboarding.stop();
			this.onboarding = null;
		}
	}

	/**
	 * Whether onboarding was canceled or completed, the main fragment replaces it and the
	 * controller is stopped and cleared.
	 */
	private void onOnboardingFinished(Boolean isCanceled) {
		this.showHomeFragment();
		this.dismissOnboarding();
	}

	private void showHomeFragment() {
		this.showFragment(new MainFragment());
	}

	@Override
	protected void doBeforeCreate(@Nullable Bundle savedInstanceState) {
		if (DeviceInfo.isTv) {
			setTheme(R.style.YoTvTheme);
		}

		this.handleIntent(this.getIntent());
		boolean rootOfTask = this.isTaskRoot();
		boolean bringToFront = (this.getIntent().getFlags() & 4194304) != 0;
		String.format("isTaskRoot=%b,isBroughtToFront=%b,ourIsDestroyed=%b", rootOfTask, bringToFront, destroyedFlag);
		boolean isAlarm = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(this.getIntent().getAction());
		if (!rootOfTask) {
			// Not the root of its task: relaunch in a fresh task unless started by an alarm
			this.finishing = true;
			if (!isAlarm) {
				Log2.log("MainActivity.doBeforeCreate(): + " + this.getIntent());
				String message = "MainActivity.doBeforeCreate(): finishing ... ";
				Log2.log(message);
				Uri data = this.getIntent().getData();
				if (data != null) {
					try {
						// Grants the app's own package access to the intent's data URI before the
						// relaunch; a failure is reported but does not stop the relaunch.
						this.grantUriPermission(this.getPackageName(), data, 1);
					} catch (Exception e) {
						e.printStackTrace();
						ErrorReporter.report(e);
					}
				}

				// Finishes this instance first, then starts a new one with two intent flags and a
				// copy of the original intent's data, so the relaunched activity sees the same
				// request.
				this.finish();
				Intent restartIntent = new Intent(this, MainActivity.class);
				restartIntent.addFlags(268435456 | 32768);
				IntentFactory.copyIntentData(this.getIntent(), restartIntent);
				this.startActivity(restartIntent);
			}
		} else {
			// A task-root instance clears the process-wide flag, and an alarm launch also takes
			// the wake lock and window flags right away.
			destroyedFlag = false;
			if (isAlarm) {
				this.acquireAlarmWakeLock();
			}

		}
	}

	@Override
	protected void doCreate(@Nullable Bundle savedInstanceState) {
		this.setContentView(R.layout.main_activity);
		Log2.debug("MainActivity", "doCreate: ourInstanceCounter=" + instanceCounter);
		instanceCounter++;
		if (DebugFlags.isDebug) {
			if (this.getIntent().getBooleanExtra("PAT_DC_ENABLED", false)) {
				Log2.info("MainActivity", "doCreate: PAT_DC_ENABLED!!!");
				DebugFlags.dcEnabled = true;
				DebugSettings.setSplashAdsDisabled(true);
				GeneralOptions.setShowExitConfirmation(false);
			}
		}
	}

	@Override
	protected Fragment doCreateFragment(@Nullable Bundle savedInstanceState) {
		// A relaunching instance builds no fragment because it is already finishing.
		if (this.finishing) {
			return null;
		} else {
			Fragment fragment = this.createInitialFragment();
			Log2.infoFormat("MainActivity", "doCreateFragment: %s", new Object[]{fragment});
			return fragment;
		}
	}

	@Override
	protected void doDestroy() {
		Log2.info("MainActivity", "doDestroy: ourInstanceCounter=" + instanceCounter);
		instanceCounter--;
		// Releases a wake lock taken for an alarm. If no instances remain and the lock still
		// reports held, strict debug builds throw and other builds report the error.
		if (this.wakeLock.isHeld()) {
			this.wakeLock.release();
		}

		if (instanceCounter == 0 && this.wakeLock.isHeld()) {
			if (DebugFlags.isStrict) {
				throw new IllegalStateException("Wake lock NOT released");
			}

			ErrorReporter.report(new IllegalStateException("Wake lock NOT released"));
		}

		// Marks this instance destroyed so getMainFragment returns null from now on; onboarding is
		// stopped last.
		this.destroyed = true;
		if (!this.finishing) {
			destroyedFlag = true;
		}

		this.dismissOnboarding();
	}

	/**
	 * Adds five window flags and acquires the shared wake lock. releaseAlarmWakeLock clears
	 * exactly the same five flags and releases the lock, so the two methods must stay in step.
	 */
	public void acquireAlarmWakeLock() {
		this.getWindow().addFlags(2097152);
		this.getWindow().addFlags(128);
		this.getWindow().addFlags(524288);
		this.getWindow().addFlags(4194304);
		this.getWindow().addFlags(1);
		this.wakeLock.acquire();
	}


	public LocationOnboardingController getOnboarding() {
		return this.onboarding;
	}

	@NonNull
	public PermissionUiController getPermissions() {
		return this.permissions;
	}

	public boolean isWakeLockHeld() {
		return this.wakeLock.isHeld();
	}

	public boolean isPaused() {
		return this.paused;
	}

	public void releaseAlarmWakeLock() {
		Log2.log(this + ".releaseAlarmWakeLock()");
		this.getWindow().clearFlags(2097152);
		this.getWindow().clearFlags(128);
		this.getWindow().clearFlags(524288);
		this.getWindow().clearFlags(4194304);
		this.getWindow().clearFlags(1);
		this.wakeLock.release();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log2.log("MainActivity.onActivityResult(), requestCode=" + requestCode);
	}

	@Override
	public void onBackPressed() {
		// Back goes to onboarding first. If onboarding doesn't consume it, back is ignored when
		// there is no fragment or when a main fragment has pending changes. A paused activity then
		// finishes outright instead of using the default handling.
		if (this.onboarding == null || !this.onboarding.onBackPressed()) {
			if (this.getCurrentFragment() == null) {
				return;
			}

			if (this.getCurrentFragment() instanceof MainFragment && this.getMainFragment().hasPendingChanges()) {
				return;
			}

			if (this.paused) {
				this.finish();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.configurationEvents.dispatch(new ConfigurationChangeEvent(newConfig));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		this.keyEvents.dispatch(new KeyInputEvent(event, event.getDownTime()));
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Forwards new intents to the host fragment only while that fragment is attached to an
		// activity.
		if (this.getCurrentFragment() != null && this.getCurrentFragment() instanceof HostFragment && this.getMainFragment().getActivity() != null) {
			this.getMainFragment().onNewIntent(intent);
		}
	}

	/**
	 * Another screen than the landscape fragment is shown, so hints over the landscape step aside.
	 */
	public boolean isOverlayShown() {
		return getCurrentFragment() != null && !(getCurrentFragment() instanceof HostFragment);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.paused = true;
		this.pauseEvents.dispatch(null);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		if (this.getCurrentFragment() != null && this.getCurrentFragment() instanceof HostFragment) {
			// Refreshes the host fragment after every resume, once the fragments themselves have
			// resumed.
			this.getMainFragment().refresh();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go to the controller when it registered the request code; otherwise
		// the default handling runs.
		if (this.permissions.hasCallback(requestCode)) {
			this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log2.log("MainActivity.onRestart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.paused) {
			this.paused = false;
			this.resumeEvents.dispatch(null);
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (this.getCurrentFragment() != null && this.getCurrentFragment() instanceof HostFragment) {
			// Window focus is passed to the host fragment as its busy state.
			this.getMainFragment().setBusy(hasFocus);
		}

	}
}
