package diagnostics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import app.config2.Log2;

/**
 * A short in-memory log of recent lifecycle events (last 100, with time), kept for error reports;
 * each event also goes to the log.
 */
public class EventLog {
    private static final int MAX_SIZE = 100;
    private static final ArrayDeque<String> events = new ArrayDeque<>();

    public static void log(String event) {
        Log2.log(event);
        synchronized (events) {
            events.addLast(System.currentTimeMillis() + " " + event);
            while (events.size() > MAX_SIZE) {
                events.removeFirst();
            }
        }
    }

    public static List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static String dump() {
        StringBuilder sb = new StringBuilder();
        for (String e : getEvents()) {
            sb.append(e).append('\n');
        }
        return sb.toString();
    }
}
