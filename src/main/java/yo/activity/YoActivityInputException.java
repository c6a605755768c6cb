package yo.activity;

/**
 * The launch intent carries data the app cannot open (e.g. an unreadable content uri).
 */
public class YoActivityInputException extends Exception {
    public YoActivityInputException(String message) {
        super(message);
    }
}
