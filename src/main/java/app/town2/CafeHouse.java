/*
 * Builds the cafe building as a single room holding two windows and a door. The room's wake and
 * sleep times are drawn at random from the two shared ranges each time rooms are added; the
 * constructor only adds a garland.
 */
package app.town2;

import app.config2.FloatRange;
import app.random.RandomUtils;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class CafeHouse extends SimpleHousePart {
	
	/**
	 * Minutes are turned into fractions of an hour: 6 + 45 / 60.0 = 6.75 and 7 + 10 / 60.0 ≈
	 * 7.167. The ".0" forces floating division, because 45 / 60 in integers is 0.
	 */
	private static FloatRange wakeTimeValue = new FloatRange((float)(6 + 45 / 60.0), (float)(7 + 10 /  60.0));
	/**
	 * Runs from 0 to 0.5, on the same hour scale as the wake range.
	 */
	private static FloatRange sleepTimeValue = new FloatRange(0, (float)(0 + 30 / 60.0));
	
	public Door door;
	
	public CafeHouse(String id, float distance) {
		super(id, distance);
		
		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(245);
		garland.period = 2000;
		garland.offPhase = 0.1f;
		garland.frameFraction = 0.5f;
		garland.setStyle(1);
		add(garland);
	}

	@Override
	protected void doAddRooms() {
		Room r1 = new Room(myHouse, 2);
		r1.wakeTime = RandomUtils.randomFloatInRange(wakeTimeValue);
		r1.sleepTime = RandomUtils.randomFloatInRange(sleepTimeValue);
		
		SimpleWindow w1 = new SimpleWindow(r1, "w1");
		r1.addChild(w1);
		
		SimpleWindow w2 = new SimpleWindow(r1, "w2");
		r1.addChild(w2);

		door = new Door(r1);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-03";
		door.enterScreenPoint = new Matrix2(683 * getVectorScale(), 1119 * getVectorScale());
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		r1.addChild(door);
	}
}
