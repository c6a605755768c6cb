/*
 * Offers an in-app flexible update when remote config reports a newer release, and remembers which
 * release code was offered so that release is not offered twice. needsUpdate checks the API level,
 * the availability flag and the last offered code. launch starts the update session, and its
 * callback stores the offered code and then completes the guide.
 */
package app.guide;

import android.os.Build;

import app.core.HostController;

import app.config2.Log2;

import app.remoteconfig.RemoteConfigController;

import app.settings2.GeneralOptions;

import rs.lib.mp.RsError;

public class FlexibleAppUpdateGuide extends TimedGuide {

	public FlexibleAppUpdateGuide(GuideController host) {
		super(host);
	}

	private void onUpdateCallback(RsError error) {
		Log2.info("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=" + error + ", myIsCancelled=" + this.completed);
		long updateVersionCode = HostController.getInstance().getSettingsStore().getReleaseVersionCode();
		// The code is stored before the completed check, so even a callback that arrives after the
		// guide has ended still marks this release as offered.
		GeneralOptions.AppUpdateOptions.setLastOfferVersionCode(updateVersionCode);
		if (completed) return;
		complete();
	}

	public static boolean needsUpdate() {
		// Below API 21 no update is ever offered.
		if (Build.VERSION.SDK_INT < 21) return false;
		RemoteConfigController configController = HostController.getInstance().getSettingsStore();
		Log2.info("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=" + configController.isUpdateAvailable() + ", release_version_code=" + configController.getReleaseVersionCode());
		if (!configController.isUpdateAvailable()) return false;
		long updateVersionCode = configController.getReleaseVersionCode();
		long lastOfferCode = GeneralOptions.AppUpdateOptions.getLastOfferVersionCode();
		Log2.info("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=" + lastOfferCode);
		// Equal codes mean this release was already offered; for example, a last offer of 120 and
		// a release of 120 gives false.
		if (lastOfferCode == updateVersionCode) return false;
		return true;
	}

	@Override
	protected void launch() {
		this.guideController.getFragment().getFlexibleUpdate().startUpdateSession(0, (error) -> onUpdateCallback(error));
	}
}
