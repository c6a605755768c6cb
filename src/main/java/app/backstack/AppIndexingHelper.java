/*
 * Keeps one app-index document and one Firebase "view" user action in step with the home location.
 * start5 subscribes to location-manager changes and indexes at once, and stop unsubscribes and
 * ends any open action. Each change resolves the home id again and does work only when the
 * resolved id differs from the last one. The old action is then ended, a document is updated in
 * FirebaseAppIndex, and a new view action is started with the same name and URL.
 */
package app.backstack;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import app.location.LocationInfo;
import app.location.LocationManager2;
import app.location.LocationInfoCollection;

import app.core.HostController;

import app.device2.Assertions;

import core.AppContext;
import app.config2.Log2;

import app.alarms.DeviceUtils;

import app.i18n.Localization;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

class AppIndexingHelper {
    private Action indexAction;
    private String locationId;
    private final MainFragment host;

    public AppIndexingHelper(MainFragment host) {
        this.host = host;
    }

    public void release() {
    }

    public void start5() {
        HostController.getInstance().getLocationModel().getLocationManager().onChange.add(listener);
        updateIndex();
    }

    public void stop() {
        HostController.getInstance().getLocationModel().getLocationManager().onChange.remove(listener);
        if (indexAction != null) {
            endAction();
        }
    }

    /**
     * Called only from stop, which checks the action first, so the null branch just logs.
     */
    private void endAction() {
        if (indexAction == null) {
            Log2.error("myAppIndexAction is null");
            return;
        }
        FirebaseUserActions.getInstance(host.getContext()).end(indexAction);
        indexAction = null;
    }

    private EventListener listener = (EventListener<Event>) e -> onWeatherChanged(e);

    private void onWeatherChanged(Event event) {
        updateIndex();
    }

    static private void onIndexSuccess(Void result) {
    }

    /**
     * Failures are logged except on emulators.
     */
    static private void onIndexFailure(Exception e) {
        if (!DeviceUtils.isEmulator()) {
            Log2.warn("App Indexing API: Failed to add note to index. " + e.getMessage());
        }
    }

    private void updateIndex() {
        // Must run on the main thread; the assertion fails otherwise.
        AppContext.getInstance().getMainThreadController().assertThread();
        LocationManager2 locationManager = HostController.getInstance().getLocationModel().getLocationManager();
        String homeId = locationManager.getHomeId();
        String id = locationManager.resolveId(homeId);

        // Equal ids, including both null, leave the current index and action alone, so repeated
        // change events do not restart the action.
        if (Assertions.equalsNullSafe(locationId, id)) {
            return;
        }

        if (indexAction != null) {
            FirebaseUserActions.getInstance(host.getContext()).end(indexAction);
            indexAction = null;
        }

        // Recorded before the lookup below. If that lookup fails, nothing is indexed, and the same
        // id is not retried until the resolved id changes.
        locationId = id;

        String name = Localization.translate("Weather");
        String url = "http://weather.example/weather.php";

        // Example: a null id or a home id of "#home" indexes the plain translated "Weather" name
        // and the base URL. Any other id appends the location's display name and "?location_id="
        // plus the id.
        if (id != null && !"#home".equals(homeId)) {
            LocationInfo info = LocationInfoCollection.findById(id);
            if (info == null) {
                Log2.warn("info missing for locationId=" + id + ", skipped");
                return;
            }

            name += " " + info.getDisplayName();
            url += "?location_id=" + id;
        }

        host.getActivity().getPackageName();

        Indexable noteToIndex = Indexables.digitalDocumentBuilder()
                .setName(name)
                .setUrl(url)
                .build();

        Task<Void> task = FirebaseAppIndex.getInstance(host.getContext()).update(noteToIndex);
        task.addOnSuccessListener((OnSuccessListener<Void>) v -> onIndexSuccess(v));
        task.addOnFailureListener(e -> onIndexFailure(e));
        indexAction = Actions.newView(name, url);
        FirebaseUserActions.getInstance(host.getContext()).start(indexAction);
    }
}
