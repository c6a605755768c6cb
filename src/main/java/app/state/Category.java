package app.state;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/**
 * The app's activity channel: each download that is started is told here as a change message,
 * for listeners such as the activity log.
 */
public class Category extends EventDispatcher<Event> {
    private static final Category instance = new Category();

    public static Category getInstance() {
        return instance;
    }

    /**
     * Tells listeners that a download of url started, tagged with the task's name; a manual one is
     * marked as such. constructionStack is where the task was made.
     */
    public static void logDownload(String url, Throwable constructionStack, String name, boolean manual) {
        String message = "download " + url + (manual ? " &manual&" : "");
        instance.dispatch(new ChangeEvent(message, name));
    }

    public Category() {
        super(false);
    }

    public static class ChangeEvent extends Event {
        private final String message;
        private final String tag;

        public ChangeEvent(String message, String tag) {
            super(Event.CHANGE);
            this.message = message;
            this.tag = tag;
        }

        public String getMessage() {
            return message;
        }

        public String getTag() {
            return tag;
        }
    }
}
