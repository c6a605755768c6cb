/*
 * Posts a notification showing a landscape thumbnail when new landscapes appear for the home
 * location. start() registers a listener on the location manager and another on the home
 * location's info. When that info changes and landscape notifications are enabled, the landscapes
 * to announce are looked up. The first one's thumbnail is then fetched asynchronously with
 * Picasso, and the loaded bitmap becomes the notification's big picture. pendingLandscapeId
 * carries the chosen id from loadIcon to showNotification. start() must run first, because
 * locationListener reads locationInfo.
 */
package app.colors;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.backstack.MainIntents;
import app.config2.Analytics;
import app.config2.ErrorReporter;
import app.core.HostController;
import app.device2.Assertions;
import app.i18n.Localization;
import app.location.LocationManager2;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.settings2.NotificationOptions;

import core.AppContext;
import app.config2.Log2;

import landscape.url.LandscapeUrls;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.request.PermissionChecker;

import yo.app.R;
import yo.lib.model.LocationLandscapeUtil;

import java.util.HashMap;
import java.util.Map;

public class LandscapeNotifier {
    /**
     * Created on the first notification on API 26 and later, then reused.
     */
    private NotificationChannel channel;
    private final Context context;
    private LocationInfo locationInfo;
    // Moves the update listener to the new home location when it changes
    private EventListener<Event> locationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            String homeLocationId = HostController.getInstance().getModel().getLocationManager().getHomeLocationId();
            // When the home id is unchanged nothing happens. Otherwise updateListener is detached
            // from the old info before being attached to the new home's info, so updates from the
            // old home stop arriving.
            if (!Assertions.areEqual(LandscapeNotifier.this.locationInfo.getServerInfo().getId(), homeLocationId)) {
                LandscapeNotifier.this.locationInfo.onChange.remove(LandscapeNotifier.this.updateListener);
                LandscapeNotifier landscapeNotifier = LandscapeNotifier.this;
                landscapeNotifier.locationInfo = LocationInfoCollection.getByIdOrThrow(homeLocationId);
                LandscapeNotifier.this.locationInfo.onChange.add(LandscapeNotifier.this.updateListener);
            }
        }
    };
    /**
     * Sends every change of the watched location info to handleServerLocationInfoUpdate.
     */
    private EventListener<Event> updateListener = event -> handleServerLocationInfoUpdate(event);
    private String pendingLandscapeId;
    /**
     * A failed load is ignored, so no notification appears for it. A loaded bitmap goes straight
     * to showNotification.
     */
    private Target bitmapTarget = new Target() {
        @Override
        public void onBitmapFailed(Exception exc, Drawable drawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            LandscapeNotifier.this.showNotification(bitmap);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    };

    public LandscapeNotifier(Context context) {
        this.context = context;
    }

    private void handleServerLocationInfoUpdate(Event event) {
        if (!NotificationOptions.isLandscapeNotificationsEnabled()) {
            return;
        }
        String homeLocationId = HostController.getInstance().getModel().getLocationManager().getHomeLocationId();
        String[] findLandscapesToNotifyAbout = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeLocationId);
        // An empty result means nothing new, so no thumbnail load and no marking happen.
        boolean notify = findLandscapesToNotifyAbout.length != 0;
        Log2.log("handleServerLocationInfoUpdate: notify=" + notify);
        if (notify) {
            loadIcon(findLandscapesToNotifyAbout);
            // Marking right after starting the load keeps the same landscapes from being found
            // again on the next update, even while the thumbnail is still loading.
            LocationLandscapeUtil.markAllLandscapesNotified(homeLocationId);
        }
    }

    /**
     * New landscapes were found in the showcase: the notification shows the given one's thumbnail,
     * when landscape notifications are on.
     */
    public void notifyNewLandscapes(String landscapeId) {
        if (!NotificationOptions.isLandscapeNotificationsEnabled()) {
            return;
        }
        loadIcon(new String[]{landscapeId});
    }

    private void loadIcon(String[] landscapeIds) {
        // Only the first id is shown. Callers pass at least one id, since an empty array would
        // throw here.
        String landscapeId = landscapeIds[0];
        String thumbUrl = LandscapeUrls.buildThumbUrl(landscapeId);
        // showNotification logs this id and then clears it. A second load that starts before the
        // first finishes overwrites it.
        this.pendingLandscapeId = landscapeId;
        Picasso.get().load(thumbUrl).into(this.bitmapTarget);
    }

    private void showNotification(Bitmap bitmap) {
        Context appContext = AppContext.getInstance().getContext();
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService("notification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        // Without info for the home location the notification is dropped.
        LocationInfo findById = LocationInfoCollection.findById(HostController.getInstance().getModel().getLocationManager().getHomeLocationId());
        if (findById == null) {
            return;
        }
        String displayName = findById.getName();
        String translate = Localization.translate("New landscapes added");
        style.setSummaryText(displayName + ". " + translate);
        Drawable icon = PermissionChecker.getDrawable(this.context, R.mipmap.ic_launcher_round);
        // The launcher icon drawable is drawn into a cleared bitmap of its own intrinsic size,
        // because the large icon is passed as a bitmap.
        Bitmap createBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        createBitmap.eraseColor(0);
        Canvas canvas = new Canvas(createBitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        style.bigLargeIcon(createBitmap);
        style.bigPicture(bitmap);
        style.setSummaryText(displayName + ". " + translate);
        builder.setStyle(style);
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle(displayName + ". " + translate);
        builder.setPriority(1);
        builder.setAutoCancel(true);
        String channelName = Localization.translate("New landscapes added");
        // Channels exist only from API 26 on. On older versions the builder gets no channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            if (this.channel == null) {
                this.channel = new NotificationChannel("landscapes", channelName, 3);
                notificationManager.createNotificationChannel(this.channel);
            }
            builder.setChannelId("landscapes");
        }
        Intent createMainIntent = MainIntents.createMainIntent(appContext);
        createMainIntent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        builder.setContentIntent(PendingIntent.getActivity(appContext, 33, createMainIntent, 134217728));
        builder.setContentTitle(Localization.translate("New landscapes added"));
        // The analytics event and log carry the pending id before it is reset to null.
        Notification notification = builder.build();
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("landscapeId", this.pendingLandscapeId);
        Analytics.trackEvent("new_landscape_notification", hashMap);
        Log2.log("new_landscape_notification, id=" + this.pendingLandscapeId);
        this.pendingLandscapeId = null;
        // The id is fixed, so each new notification replaces any earlier one still showing.
        notificationManager.notify(31, notification);
    }

    public void start() {
        LocationManager2 locationManager = HostController.getInstance().getModel().getLocationManager();
        locationManager.onChange.add(this.locationListener);
        String homeLocationId = locationManager.getHomeLocationId();
        LocationInfo findById = LocationInfoCollection.findById(homeLocationId);
        this.locationInfo = findById;
        // On success only the update listener is added here; the location listener was already
        // added above.
        if (findById != null) {
            findById.onChange.add(this.updateListener);
            return;
        }
        // When the home location has no info, the location manager's state is recorded with
        // ErrorReporter before the exception is thrown.
        ErrorReporter.setBoolean("isGeoLocationEnabled", locationManager.isAutoLocation());
        ErrorReporter.setString("geoLocationInfo.locationId", locationManager.getHomeProvider().getCountryId());
        ErrorReporter.setString("fixedHomeId", locationManager.getFixedHomeId());
        ErrorReporter.setString("homeLocationId", homeLocationId);
        throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeLocationId);
    }
}
