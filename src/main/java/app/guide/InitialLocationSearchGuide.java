/*
 * Keeps the location search button in its initial-search mode until the location manager reports a
 * home id, then dismisses the guide. If a home already exists, onStart dismisses at once.
 * Otherwise it listens for location changes and posts a task to the GL thread that attaches to the
 * header's search controller. A periodic timer, reset and started on each resume while no home is
 * set, calls buttonListener, which re-attaches the controller if it was released. Pausing stops
 * the timer, and the tasks that touch buttonController check destroyed first.
 */
package app.guide;

import app.core.HostController;
import app.location.LocationManager2;
import app.landscape.undo.LocationButtonController;

import app.config2.Log2;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.datetime.PeriodicTimer;

/**
 * Highlights the location button until a home location is chosen, and again 5 seconds after the
 * guide resumes.
 */
public class InitialLocationSearchGuide extends Guide {
    private LocationButtonController buttonController;

    /**
     * Kept in a field so that onDismiss can remove the same listener instance that onStart added.
     */
    private EventListener<Event> homeListener = e -> onHomeChanged(e);
    private EventListener buttonListener = new EventListener<Event>() {
        public void onEvent(Event ev) {
            // The timer tick only schedules the work, so the search controller is fetched and
            // changed on the GL thread.
            getModel().getGlThreadController().post(() -> addButtonIfNeeded());
        }

        // Unlike addButtonController, a controller that is already held is not an error here: the
        // tick simply leaves it alone.
        private Unit addButtonIfNeeded() {
            if (destroyed) return null;
            if (buttonController != null) return null;
            buttonController = getModel().getGlHost().hud.getHeaderController().getSearchController();
            buttonController.enterInitialSearch();
            buttonController.onChange.add(locationButtonListener);
            return null;
        }
    };
    /**
     * Fires when the search button changes. It unsubscribes itself and clears buttonController, so
     * the next timer tick can attach again.
     */
    private EventListener locationButtonListener = new EventListener<Event>() {
        public void onEvent(Event e) {
            Log2.debug("onLocationButtonAction()");
            buttonController.onChange.removeListener(locationButtonListener);
            buttonController = null;
        }
    };
    private PeriodicTimer timer;

    public InitialLocationSearchGuide(GuideController controller) {
        super(controller);
        // One timer is created per guide and reused across every pause and resume. Each of its
        // ticks goes to buttonListener.
        timer = new PeriodicTimer(5000, 1);
        timer.onTick.add(buttonListener);
    }

    private Unit removeButtonController() {
        if (destroyed) return null;
        if (buttonController != null) {
            buttonController.onChange.removeListener(locationButtonListener);
            buttonController = null;
        }
        return null;
    }

    /**
     * Posted once from onStart. It throws if a controller is already held, so it must not run
     * after a timer tick has attached one.
     */
    private Unit addButtonController() {
        if (destroyed) return null;
        if (buttonController != null) {
            throw new RuntimeException("unexpected state, myButtonController != null");
        }
        buttonController = getModel().getGlHost().hud.getHeaderController().getSearchController();
        buttonController.enterInitialSearch();
        buttonController.onChange.add(locationButtonListener);
        return null;
    }

    private void onHomeSelected() {
        Log2.debug("InitialLocaitonSearchGuide.onHomeSelected()");
        dismiss();
    }

    /**
     * Fires on any location manager change, but only a non-null home id ends the guide.
     */
    private void onHomeChanged(Event event) {
        if (HostController.getInstance().getLocationController().getLocationManager().getHomeId() != null) {
            onHomeSelected();
        }
    }

    @Override
    protected void onDestroy() {
    }

    /**
     * Stops home tracking and the timer first, then releases the button on the GL thread, where it
     * was attached.
     */
    @Override
    protected void onDismiss() {
        HostController.getInstance().getLocationController().getLocationManager().onChange.remove(homeListener);
        if (timer.isRunning()) {
            timer.stop();
        }
        getModel().getGlThreadController().post(() -> removeButtonController());
    }

    @Override
    protected void onPaused() {
        timer.stop();
    }

    @Override
    protected void onResumed() {
        // With a home already set, no re-attach is scheduled and the timer stays stopped.
        if (HostController.getInstance().getLocationController().getLocationManager().getHomeId() == null) {
            timer.reset();
            timer.start();
        }
    }

    @Override
    protected void onStart() {
        LocationManager2 locationManager = HostController.getInstance().getLocationController().getLocationManager();
        // A home that is already chosen makes the guide pointless, so it dismisses before any
        // listener or button is attached.
        if (locationManager.getHomeId() != null) {
            Log2.info("InitialLocationSearchGuide.doStart(), homeId is already selected");
            dismiss();
            return;
        }
        locationManager.onChange.add(homeListener);
        getModel().getGlThreadController().post(() -> addButtonController());
    }

}
