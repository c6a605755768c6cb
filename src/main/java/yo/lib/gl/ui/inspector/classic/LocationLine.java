/*
 * Shows the display name of the home location in one text field and keeps it current by listening
 * to the location manager while attached. A change posts a task through the host's thread
 * controller that invalidates the host and rewrites the text. update resolves the home id, looks
 * up its info, and applies the host's text color and alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import app.font.TextField;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import rs.lib.mp.event.EventListener;

import rs.lib.mp.pixi.DisplayObject;

public class LocationLine extends TabletInspectorLine {
    private EventListener onLocationManagerChange;
    private TextField myTxt;

    public LocationLine() {
        // The task invalidates the host first, since the new name can have a different width, then
        // rewrites the text; the lambda returns null to satisfy the task's return type.
        onLocationManagerChange = event -> myHost.getThreadController().addTask(() -> {
            myHost.invalidate();
            update();
            return null;
        });
    }

    private void updateColor() {

        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        // The text field is created once; the listener is added on each attach and removed in
        // doDetach.
        if (myTxt == null) {
            myTxt = new TextField(myHost.fontStyle);
            myTxt.align = 0;
        }
        LocationManager2 locationManager = (LocationManager2) myHost.getMomentModel().getLocation().getLocationManager();
        locationManager.onChange.add(onLocationManagerChange);
    }

    @Override
    public void doDetach() {
        // Takes the location manager through the same path as doAttach, so the listener is removed
        // from the same manager.
        LocationManager2 locationManager = (LocationManager2) myHost.getMomentModel().getLocation().getLocationManager();
        locationManager.onChange.remove(onLocationManagerChange);
    }

    @Override
    public DisplayObject getView() {
        return myTxt;
    }

    @Override
    public void onSchemeChange() {
        updateColor();
    }

    @Override
    public void update() {
        LocationManager2 locationManager = (LocationManager2) myHost.getMomentModel().getLocation().getLocationManager();
        // The home id is resolved before lookup, and a missing info entry throws instead of
        // leaving the old name showing.
        String locationId = locationManager.resolveId(locationManager.getHomeId());
        LocationInfo info = LocationInfoCollection.getByIdOrThrow(locationId);
        if (info == null) {
            throw new RuntimeException("info missing for locationId=" + locationId);
        }
        String text = info.getDisplayName();
        myTxt.setText(text);
        updateColor();
    }

}
