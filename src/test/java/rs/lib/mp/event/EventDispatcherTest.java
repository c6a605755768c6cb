/*
 * Checks that EventDispatcher calls its listeners in the order they were added, and how changes a
 * listener makes during a dispatch take effect. A removal skips a listener still waiting in the
 * running pass, an addition waits for the next dispatch, clear stops the pass, and a once listener
 * runs a single time. Each test records listener names in the calls list, which JUnit creates anew
 * for each test method. The last test checks that ObservableValue reports each set value to its
 * observers.
 */
package rs.lib.mp.event;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EventDispatcherTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * Returns a listener that appends the given name to calls, so the list shows which listeners
     * ran and in what order.
     */
    private EventListener<Event> recorder(String name) {
        return e -> calls.add(name);
    }

    @Test
    public void dispatchCallsListenersInOrderAndCompletesTheEvent() {
        EventDispatcher<Event> dispatcher = new EventDispatcher<>();
        dispatcher.add(recorder("a"));
        dispatcher.add(recorder("b"));
        // A one-element array lets the anonymous Event below set the flag, because it can only
        // capture an effectively final local.
        final boolean[] completed = {false};
        Event event = new Event("test") {
            @Override
            public void dispatchComplete() {
                completed[0] = true;
            }
        };
        dispatcher.dispatch(event);
        assertEquals(List.of("a", "b"), calls);
        assertTrue(completed[0]);
    }

    @Test
    public void listenerRemovedDuringDispatchIsSkippedAndGoneAfterwards() {
        EventDispatcher<Event> dispatcher = new EventDispatcher<>();
        EventListener<Event> second = recorder("second");
        dispatcher.add(e -> {
            calls.add("first");
            // Second is removed while first runs, and second is next in the list, so it is skipped
            // in this same pass.
            dispatcher.remove(second);
        });
        dispatcher.add(second);
        dispatcher.add(recorder("third"));

        dispatcher.dispatch(new Event());
        assertEquals(List.of("first", "third"), calls);
        assertFalse(dispatcher.contains(second));

        calls.clear();
        dispatcher.dispatch(new Event());
        assertEquals(List.of("first", "third"), calls);
    }

    @Test
    public void listenerRemovingItselfStillLetsTheOthersRun() {
        EventDispatcher<Event> dispatcher = new EventDispatcher<>();
        EventListener<Event> self = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                calls.add("self");
                // This is an anonymous class rather than a lambda, so this names the listener
                // itself; in a lambda, this would be the test instance.
                dispatcher.remove(this);
            }
        };
        dispatcher.add(self);
        dispatcher.add(recorder("other"));
        dispatcher.dispatch(new Event());
        dispatcher.dispatch(new Event());
        assertEquals(List.of("self", "other", "other"), calls);
    }

    @Test
    public void listenerAddedDuringDispatchWaitsForTheNextOne() {
        EventDispatcher<Event> dispatcher = new EventDispatcher<>();
        EventListener<Event> late = recorder("late");
        dispatcher.add(e -> {
            calls.add("first");
            // The contains check keeps late from being added again on the second dispatch, which
            // is why late appears only once.
            if (!dispatcher.contains(late)) dispatcher.add(late);
        });
        dispatcher.dispatch(new Event());
        assertEquals(List.of("first"), calls);
        dispatcher.dispatch(new Event());
        assertEquals(List.of("first", "first", "late"), calls);
    }

    @Test
    public void listenerRemovedAndAddedAgainDuringDispatchStays() {
        EventDispatcher<Event> dispatcher = new EventDispatcher<>();
        EventListener<Event> target = recorder("target");
        dispatcher.add(e -> {
            dispatcher.remove(target);
            // Target is removed and added back within one pass, and it still runs in each
            // dispatch.
            dispatcher.add(target);
        });
        dispatcher.add(target);
        dispatcher.dispatch(new Event());
        dispatcher.dispatch(new Event());
        assertEquals(List.of("target", "target"), calls);
    }

    @Test
    public void clearDuringDispatchSkipsTheRestAndEmptiesTheList() {
        EventDispatcher<Event> dispatcher = new EventDispatcher<>();
        dispatcher.add(e -> {
            calls.add("first");
            dispatcher.clear();
        });
        dispatcher.add(recorder("second"));
        dispatcher.dispatch(new Event());
        dispatcher.dispatch(new Event());
        assertEquals(List.of("first"), calls);
    }

    @Test
    public void onceListenerIsCalledOnce() {
        EventDispatcher<Event> dispatcher = new EventDispatcher<>();
        // The once listener runs on the first dispatch and is gone before the second.
        dispatcher.addOnce(recorder("once"));
        dispatcher.add(recorder("always"));
        dispatcher.dispatch(new Event());
        dispatcher.dispatch(new Event());
        assertEquals(List.of("once", "always", "always"), calls);
    }

    @Test
    public void observableValueSendsEveryNewValue() {
        ObservableValue<Integer> value = new ObservableValue<>(1);
        List<Integer> seen = new ArrayList<>();
        EventListener<Integer> listener = seen::add;
        value.addObserver(listener);
        value.setValue(2);
        // Setting the same value 2 again still notifies, so seen gets 2 twice; after
        // removeObserver, 3 is stored but not sent.
        value.setValue(2);
        value.removeObserver(listener);
        value.setValue(3);
        assertEquals(List.of(2, 2), seen);
        assertEquals(Integer.valueOf(3), value.getValue());
    }
}
