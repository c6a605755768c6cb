package rs.lib.mp;

/**
 * An error a task finishes with: an id saying what kind of error it is ("error", "outOfMemory",
 * "SaveError"...), a message for the user, and optional details for logs and reports.
 */
public class RsError extends Exception {
    private final String id;
    private String details;
    private final Exception constructionStack;

    public RsError(String id, String message) {
        this(id, message, null);
    }

    public RsError(String id, String message, String details) {
        this(id, message, details, null);
    }

    public RsError(String id, String message, String details, Throwable cause) {
        super(message, cause);
        this.id = id;
        this.details = details;
        this.constructionStack = new Exception("RsError construction, id=" + id);
    }

    /**
     * A copy with the same id, message, details and cause.
     */
    public RsError(RsError source) {
        this(source.id, source.getMessage(), source.details, source.getCause());
    }

    public final String getId() {
        return id;
    }

    /**
     * The id under the names some callers use.
     */
    public final String getKind() {
        return id;
    }

    public final String getCode() {
        return id;
    }

    public final String getDetails() {
        return details;
    }

    public final void setDetails(String details) {
        this.details = details;
    }

    public final void setDetail(String details) {
        this.details = details;
    }

    /**
     * The message meant for the user, null when there is none.
     */
    public final String getUserMessage() {
        return getMessage();
    }

    /**
     * One line: the message, or the id when there is no message.
     */
    public final String getSummary() {
        String message = getMessage();
        return message != null ? message : id;
    }

    public final Exception getConstructionStack() {
        return constructionStack;
    }

    @Override
    public String toString() {
        return "RsError(id=" + id + ", message=" + getMessage() + (details != null ? ", details=" + details : "") + ")";
    }
}
