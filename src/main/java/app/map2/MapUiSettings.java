/*
 * Turns the map's on-screen zoom controls and rotate gestures on or off.
 */
package app.map2;

public interface MapUiSettings {

    void setZoomControlsEnabled(boolean enabled);

    void setRotateGesturesEnabled(boolean enabled);

}
