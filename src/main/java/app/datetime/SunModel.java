package app.datetime;

/**
 * The ticker a landscape context owns (context.sun): every tick of the landscape goes through it,
 * and it can be passed wherever one of the ticker names is expected.
 */
public class SunModel extends LocationRecord {
}
