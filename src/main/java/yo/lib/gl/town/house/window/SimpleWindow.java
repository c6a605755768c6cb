package yo.lib.gl.town.house.window;

import yo.lib.gl.town.house.Room;

/**
 * A plain window of a room: lit at night when the room light is on, the day glass otherwise.
 */
public class SimpleWindow extends Window {
	public SimpleWindow(Room room, String name) {
		super(room, name);
	}
}
