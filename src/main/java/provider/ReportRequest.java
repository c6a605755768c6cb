package provider;

/**
 * The report the user is composing in the "weather now" dialog, handed to the sending worker.
 */
public class ReportRequest extends SyviDexData {
}
