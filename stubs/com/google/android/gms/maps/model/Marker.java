// Stand-in for Marker of Google Maps (not served here): a marker on the map stand-in; changes of
// visibility or of the shown info window redraw the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final float alpha;
    private final Runnable onChange;
    private boolean visible = true;
    private boolean infoWindowShown;

    /** Made by the map stand-in; onChange asks it to redraw. */
    public Marker(String id, MarkerOptions options, Runnable onChange) {
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.alpha = options.getAlpha();
        this.onChange = onChange;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            onChange.run();
        }
    }

    /** The title is shown above the marker until another marker's window opens. */
    public void showInfoWindow() {
        if (visible && title != null) {
            infoWindowShown = true;
            onChange.run();
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void hideInfoWindow() {
        if (infoWindowShown) {
            infoWindowShown = false;
            onChange.run();
        }
    }
}
