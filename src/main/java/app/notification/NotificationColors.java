package app.notification;

/**
 * Fixed colours of notifications and forecast strips (RGB, no alpha).
 */
public final class NotificationColors {
    /**
     * Accent blue of selected items and highlighted panels.
     */
    public static int accent = 0x117EB1;

    private NotificationColors() {
    }
}
