package rs.lib.gl.ui;

import rs.lib.mp.event.Event;

/**
 * Sent when a list starts scrolling; cellAligned tells whether it will stop on a cell boundary.
 */
public class ScrollStartEvent extends Event {
  public boolean cellAligned = false;

  public ScrollStartEvent() {
    super("scrollStart");
  }
}
