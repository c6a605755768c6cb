package yo.lib.gl.town.house;

import yo.lib.gl.town.house.window.SimpleWindow;
import yo.lib.gl.town.house.window.Window;

/**
 * Makes the usual rooms of a house, each with its light habit: a classic living room is visited
 * most of the evening, an attic now and then, an empty flat seldom. A window name gives the room
 * one window of that name in the house clip.
 */
public class RoomFactory {
	/** Visited-state switches happen within this period at most. */
	private static final long VISITED_PERIOD_MS = 60 * 60 * 1000;

	private final House myHouse;

	public RoomFactory(House house) {
		myHouse = house;
	}

	public Room livingClassic() {
		return living(0.8f);
	}

	public Room livingClassic(String windowName) {
		Room room = livingClassic();
		addSimpleWindow(room, windowName);
		return room;
	}

	public Room livingEmpty(String windowName) {
		Room room = living(0.1f);
		addSimpleWindow(room, windowName);
		return room;
	}

	public Room atticClassic(String windowName) {
		Room room = living(0.4f);
		addSimpleWindow(room, windowName);
		return room;
	}

	public Window addSimpleWindow(Room room, String windowName) {
		SimpleWindow window = new SimpleWindow(room, windowName);
		room.addChild(window);
		return window;
	}

	/**
	 * A further classic window of the given name for a room that already has one.
	 */
	public Window windowClassic(Room room, String windowName) {
		return addSimpleWindow(room, windowName);
	}

	private Room living(float visitedChance) {
		Room room = new Room(myHouse, Room.LIVING);
		room.light.setVisitedStyle(visitedChance, VISITED_PERIOD_MS);
		return room;
	}
}
