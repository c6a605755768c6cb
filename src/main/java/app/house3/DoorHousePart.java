/*
 * Builds the rooms of one house part: five classic living rooms named w1 to w5 from the house's
 * room factory, then two hand-made rooms that each get randomized wake and sleep times and one
 * window. The second of these rooms also gets a door, which is kept in the public door field.
 */
package app.house3;

import app.config2.FloatRange;

import app.random.RandomUtils;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class DoorHousePart extends SimpleHousePart {
	/**
	 * Both spans are shared by every instance, but each room draws its own value from them, so
	 * neighboring rooms get slightly different times.
	 */
	private static FloatRange wakeTimeSpan = new FloatRange(9.75F, 10.166667F);
	private static FloatRange sleepTimeSpan = new FloatRange(21.0F, 21.5F);
	public Door door;

	public DoorHousePart(String actorName, float width) {
		super(actorName, width);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = this.myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w4");
		f.livingClassic("w5");
		Room r = new Room(this.myHouse, 2);
		r.wakeTime = RandomUtils.randomFloatInRange(wakeTimeSpan);
		r.sleepTime = RandomUtils.randomFloatInRange(sleepTimeSpan);
		SimpleWindow w = new SimpleWindow(r, "w6");
		r.addChild(w);
		r = new Room(this.myHouse, 2);
		r.wakeTime = RandomUtils.randomFloatInRange(wakeTimeSpan);
		r.sleepTime = RandomUtils.randomFloatInRange(sleepTimeSpan);
		w = new SimpleWindow(r, "w7");
		r.addChild(w);
		Door d = new Door(r);
		this.door = d;
		d.openSoundName = "door_open-01";
		d.closeSoundName = "door_close-03";
		// The door's screen point is multiplied by the vector scale, so a scale of 0.5 gives (532,
		// 571.5).
		d.enterScreenPoint = new Matrix2(1064.0F * getVectorScale(), 1143.0F * getVectorScale());
		d.getController().setPivotAxis(2);
		r.addChild(d);
	}
}
