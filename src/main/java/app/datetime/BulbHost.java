package app.datetime;

/**
 * The landscape frame ticker as the idea bulb hint sees it.
 */
public class BulbHost extends FrameTicker {
}
