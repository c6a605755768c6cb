/*
 * Connects a BackStack to location switching: onLocationSelect pushes location items, back pops
 * one, and the pop listener switches the location manager to the item now on top, or to the root
 * location once the stack is empty, then notifies the host. The root defaults to #home and can be
 * replaced with changeRootLocation. Disposing the host clears the stack, and dispose detaches both
 * listeners and drops the references, so no other method may be called afterwards.
 */
package app.backstack;

import app.core.HostController;
import app.device2.Assertions;
import app.location.LocationManager2;
import app.config2.Log2;
import app.main.AppBase;
import app.math.AppUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class BackStackController {
    private BackStack backStack;
    private AppBase host;
    private String rootLocation = "#home";
    private EventListener popListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            BackStack.PopEvent e = (BackStack.PopEvent) event;
            // Only location items and an emptied stack lead to a switch; with stack [x, y], back()
            // switches to x, and a second back() switches to the root location.
            if (e.item instanceof BackStack.LocationItem || e.item == null) {
                String location = BackStackController.this.rootLocation;
                if (e.item != null) {
                    String id = ((BackStack.LocationItem) e.item).locationId;
                    if (id != null) {
                        location = id;
                    }
                }
                Log2.print("YoBackStackController", "onBackStackPop: switching location to " + location);
                LocationManager2 lm = HostController.getInstance().getModel().getLocationManager();
                lm.switchLocation(location, true);
                lm.flushPendingUpdate();
                BackStackController.this.host.onLocationSwitched(true);
            }
        }
    };
    private final EventListener clearListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            BackStackController.this.backStack.clear();
        }
    };


    public BackStackController(AppBase app) {
        this.backStack = new BackStack();
        this.host = app;
        this.backStack.popped.add(this.popListener);
        this.host.onDisposeSignal.add(this.clearListener);
    }

    public void changeRootLocation(String location) {
        Log2.print("YoBackStackController", "changeRootLocation: " + location);
        AppUtil.flushQueue();
        Assertions.notNull(location, "location id can not be null");
        this.rootLocation = location;
        // If the top item is a location item for the new root, removeBottom drops the first list
        // entry; an empty stack is left as it is.
        if (!this.backStack.isEmpty()) {
            BackStack.Item bottom = this.backStack.peek();
            if ((bottom instanceof BackStack.LocationItem) && location.equals(((BackStack.LocationItem) bottom).locationId)) {
                this.backStack.removeBottom();
            }
        }
    }

    public void dispose() {
        this.backStack.popped.remove(this.popListener);
        AppBase appBase = this.host;
        if (appBase != null) {
            appBase.onDisposeSignal.remove(this.clearListener);
        }
        this.host = null;
        this.backStack = null;
    }

    public void onLocationSelect(String locationId, boolean isDetails) {
        Log2.print("YoBackStackController", "onLocationSelect: " + locationId);
        AppUtil.flushQueue();
        Assertions.notNull(locationId, "locationId can't be null");
        Assertions.checkFalse("#home".equals(locationId), "Home not allowed here");
        BackStack.Item current = this.backStack.peek();
        // A details selection is recorded only when the stack already holds an item.
        if (isDetails && current == null) {
            Log2.print("YoBackStackController", "onLocationSelect: skipping");
            return;
        }
        BackStack.Item item = new BackStack.LocationItem(locationId);
        // Selecting the location already on top adds nothing.
        if (item.equals(current)) {
            Log2.print("YoBackStackController", "onLocationSelect: skipping");
        } else {
            this.backStack.push(item);
        }
    }

    public boolean back() {
        AppUtil.flushQueue();
        return this.backStack.pop();
    }


}
