package rs.lib.mp.event;

import android.os.Handler;
import android.os.Looper;

/**
 * An event that carries a value. Built with a type and a value it is sent like any event; built
 * with just a value it also serves as an observable value: setting it sends the value to the
 * listeners added to it.
 */
public class ValueEvent extends Event {
    private Object value;

    private final EventDispatcher<Object> listeners = new EventDispatcher<Object>(false);

    public ValueEvent() {
        super(Event.defaultType());
    }

    public ValueEvent(Object value) {
        super(Event.defaultType());
        this.value = value;
    }

    public ValueEvent(String type, Object value) {
        super(type);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Stores the value and sends it to the listeners, also when it equals the old one.
     */
    public void setValue(Object value) {
        this.value = value;
        listeners.dispatch(value);
    }

    /**
     * Sets the value on the main thread: at once when already there, otherwise later.
     */
    public void post(final Object value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setValue(value);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> setValue(value));
    }

    public void add(EventListener listener) {
        listeners.add2(listener);
    }

    public void addOnce(EventListener listener) {
        listeners.addOnce(listener);
    }

    public void observe(EventListener listener) {
        listeners.add2(listener);
    }

    public void addObserver(EventListener listener) {
        listeners.add2(listener);
    }

    public void remove(EventListener listener) {
        listeners.remove3(listener);
    }

    public void removeObserver(EventListener listener) {
        listeners.remove3(listener);
    }

    public boolean hasListeners() {
        return listeners.hasListeners();
    }

    public void removeAll() {
        listeners.clear2();
    }

    public void clear() {
        listeners.clear2();
    }

    public void dispose() {
        listeners.dispose();
    }
}
