package app.datetime;

/**
 * The landscape frame ticker as the guides see it (ticker.signal, ticker.delta).
 */
public class FrameTicker extends Ticker {
}
