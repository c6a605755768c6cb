/*
 * Handles an intent opened from a notification. The notification id is logged first, then one
 * action is chosen in priority order. An update dialog wins when the intent's versionCode is above
 * the installed version. Next, an open dialog appears when a landscape extra exists. Otherwise a
 * guide or a URL is chosen by id. Each branch returns, so at most one action runs, and an unknown
 * id does nothing. detach clears home, so handleNotification must run while the router is
 * attached.
 */
package app.backstack;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.alarms.DeviceUtils;
import app.config2.Analytics;
import app.device2.Assertions;
import app.guide.EasterEggHuntGuide;
import app.guide.GuideController;
import app.guide.PhotoLandscapeGuide;
import app.guide.SaleGuide;
import app.i18n.Localization;
import app.config2.Log2;

import java.util.HashMap;
import java.util.Map;

public class NotificationRouter {
    private MainFragment home;
    private static String photoLandscapeKey = "photoLandscape";
    private static String easterEggKey = "easterEggHunt";
    private static String saleKey = "sale";
    private static String urlKey = "url";

    public NotificationRouter(MainFragment home) {
        this.home = home;
    }

    public void detach() {
        home = null;
    }

    public void handleNotification(Intent intent) {
        String title = intent.getStringExtra(NotificationExtras.TITLE_KEY);
        String message = intent.getStringExtra(NotificationExtras.MESSAGE_KEY);
        String id = intent.getStringExtra(NotificationExtras.ID_KEY);

        Map<String, String> map = new HashMap<>();
        map.put("id", id);
        Analytics.trackEvent("notifications", map);

        // -1 means no version requirement; a missing or non-numeric extra makes parseInt throw
        // NumberFormatException, which is logged.
        int version = -1;
        try {
            version = Integer.parseInt(intent.getStringExtra("versionCode"));
        } catch (NumberFormatException e) {
            Log2.logException(e);
        }
        // Example: installed version 120 and versionCode "125" give the update dialog; "120" does
        // not.
        boolean updateRequired = version != -1 && DeviceUtils.getVersionCode(home.getActivity()) < version;
        GuideController guideController = home.getGuideController();
        if (updateRequired) {
            guideController.showUpdateDialog(title);
            return;
        }

        String landscapeId = intent.getStringExtra("landscape");
        if (landscapeId != null) {
            guideController.showOpenDialog(title, message, landscapeId);
            return;
        }

        // Each guide is started as forced with start2.
        if (id != null) {
            if (Assertions.isEqual(id, photoLandscapeKey)) {
                PhotoLandscapeGuide photoGuide = new PhotoLandscapeGuide(guideController);
                photoGuide.forced = true;
                photoGuide.start2();
                return;
            }
            if (Assertions.isEqual(id, saleKey)) {
                SaleGuide saleGuide = new SaleGuide(guideController);
                saleGuide.forced = true;
                saleGuide.start2();
                return;
            }
            if (Assertions.isEqual(id, easterEggKey)) {
                EasterEggHuntGuide easterEggChaseGuide = new EasterEggHuntGuide(guideController);
                easterEggChaseGuide.forced = true;

                easterEggChaseGuide.start2();
                return;
            }
            if (Assertions.isEqual(id, urlKey)) {
                String url = intent.getStringExtra("url");
                if (url == null) {
                    return;
                }
                // The URL opens through ACTION_VIEW. When no app can handle it a translated
                // "Error" toast is shown; any other exception is only logged.
                Activity activity = home.getActivity();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(browserIntent);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, Localization.translate("Error"), Toast.LENGTH_SHORT).show();
                }
                catch (Exception e) {
                    Log2.logException(e);
                }
                return;
            }

        }

    }
}
