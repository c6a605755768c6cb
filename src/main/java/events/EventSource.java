package events;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/**
 * Holds one change dispatcher; dispose() does nothing here.
 */
public class EventSource {
    private final EventDispatcher<Event> changeEvent = new EventDispatcher<Event>();

    public void dispose() {
    }

    public final EventDispatcher<Event> getChangeEvent() {
        return changeEvent;
    }
}
