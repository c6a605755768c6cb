/*
 * A house part with two classic living rooms, w1 and w2, plus one hand-made room that holds window
 * w3 and takes its wake and sleep times from the spans below.
 */
package app.house3;

import app.config2.FloatRange;

import app.random.RandomUtils;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class WindowHousePart extends SimpleHousePart {
	/**
	 * Both ends of the wake span are 7.0, so the range gives no spread in wake time, while the
	 * sleep span allows a spread of 0.5.
	 */
	private static FloatRange wakeTimeSpan = new FloatRange(7.0F, 7.0F);
	private static FloatRange sleepTimeSpan = new FloatRange(1.0F, 1.5F);

	public WindowHousePart(String actorName, float width) {
		super(actorName, width);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		Room r = new Room(this.myHouse, 2);
		r.wakeTime = RandomUtils.randomFloatInRange(wakeTimeSpan);
		r.sleepTime = RandomUtils.randomFloatInRange(sleepTimeSpan);
		SimpleWindow w = new SimpleWindow(r, "w3");
		r.addChild(w);
	}
}
