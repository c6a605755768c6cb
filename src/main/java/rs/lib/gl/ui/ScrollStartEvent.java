package rs.lib.gl.ui;

import rs.lib.mp.pixi.ScrollEvent;

/**
 * Sent when a list starts scrolling; cellAligned tells whether it will stop on a cell boundary.
 */
public class ScrollStartEvent extends ScrollEvent {
  public boolean cellAligned = false;

  public ScrollStartEvent() {
    super(null, null, null, 0, 0);
  }
}
