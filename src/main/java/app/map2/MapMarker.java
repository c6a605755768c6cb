/*
 * A minimal handle to a map marker that can show or hide it and report its string id.
 */
package app.map2;

public interface MapMarker {
    void setVisible(boolean visible);

    String getId();
}
