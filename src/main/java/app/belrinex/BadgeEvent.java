/*
 * Event named "badge" that carries the badge whose state changed, for container listeners.
 */
package app.belrinex;

import rs.lib.mp.event.Event;

public class BadgeEvent extends Event {

	public Badge badge;

	public BadgeEvent(Badge badge) {
		super("badge");
		this.badge = badge;
	}
}
