package app.datetime;

/**
 * The landscape frame ticker as effects and town parts see it (garland, fir, street
 * controllers): onTick, tickEvent, deltaTime and getTime().
 */
public class LocationRecord extends BulbHost {
}
