/*
 * Reports whether app state is ready and gives the dispatcher that announces its events.
 */
package app.config;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

public interface AppStateProvider {
    boolean isReady();

    EventDispatcher<Event> getEventSource();
}
