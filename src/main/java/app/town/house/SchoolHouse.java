/*
 * Builds the school building: a garland with period 5000, ten classic living rooms sharing one
 * visited-light style, three extra windows, an attic, and a ground room with a pair of doors.
 * doRandomiseWakeSleep is overridden so that on working days lights get wake and sleep times drawn
 * from school-hour ranges, and on days off both times are set to NaN.
 */
package app.town.house;

import app.config2.FloatRange;

import app.random.RandomUtils;

import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.RoomLight;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class SchoolHouse extends SimpleHousePart {

	/**
	 * Wake times are drawn between 8 and 8.1 and sleep times between 15 and 17.
	 */
	private static FloatRange wakeRange = new FloatRange(8, 8.1f);
	private static FloatRange sleepRange = new FloatRange(15, 17);

	public SchoolHouse(String name, float distance) {
		super(name, distance);
		GarlandPart garland = new GarlandPart("garland");
		garland.setDistance(310f);
		garland.setStyle(2);
		garland.period = 5000;
		garland.setGlowAlpha(0.6f);
		add(garland);
	}

	/**
	 * Each room added through this helper gets the same visited style of 0.9 and 1500000; the
	 * attic is not added through it.
	 */
	private Room addLivingRoom(String containerName) {
		RoomFactory f = myHouse.getRoomFactory();
		Room room = f.livingClassic(containerName);
		room.light.setVisitedStyle(0.9f, 1500000L);
		return room;
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		{
			Room r = addLivingRoom("w1");
			// Rooms w1, w8 and w10 each take an extra window, either a simple one or a classic one
			// from the factory.
			SimpleWindow window = new SimpleWindow(r, "w2");
			r.addChild(window);
		}
		addLivingRoom("w3");
		addLivingRoom("w4");
		addLivingRoom("w5");
		addLivingRoom("w6");
		addLivingRoom("w7");
		{
			Room r = addLivingRoom("w8");
			f.windowClassic(r, "w9");
		}
		{
			Room r = addLivingRoom("w10");
			SimpleWindow window = new SimpleWindow(r, "w11");
			r.addChild(window);
		}
		addLivingRoom("w12");
		addLivingRoom("w13");
		f.atticClassic("w14");

		{
			// The ground room at index 1 holds both entrance doors; they swing on different pivot
			// axes and have entry points 36 vector units apart, at 798 and 834.
			Room r = new Room(myHouse, 1);
			{
				Door d = new Door(r, "door1");
				d.openSoundName = "door_open-01";
				d.closeSoundName = "door_close-03";
				d.enterScreenPoint = new Matrix2(getVectorScale() * 798, getVectorScale() * 1040);
				d.enterRadius = 4;
				d.getController().setMaxAngle(120);
				d.getController().setPivotAxis(1);
				r.addChild(d);
			}
			{
				Door d = new Door(r, "door2");
				d.openSoundName = "door_open-02";
				d.closeSoundName = "door_close-02";
				d.enterScreenPoint = new Matrix2(getVectorScale() * 834, getVectorScale() * 1040);
				d.enterRadius = 4;
				d.getController().setMaxAngle(120);
				d.getController().setPivotAxis(2);
				r.addChild(d);
			}
		}
	}
	
	@Override
	protected void doRandomiseWakeSleep(Room room) {
		RoomLight light = room.light;
		/**
		 * For school, override default logic
		 * Setup more probable values for sleep and wake modes
		 * 5% of rooms will ignore sleep mode completely, working in 24 hours mode
		 */
		if (context.getMoment().isDayOff()) {
			light.timeWake = Float.NaN;
            light.timeSleep = Float.NaN;
            light.noSleep = false;
		}
		else {
			// The % 24 keeps each drawn time within a 24-hour day; with these ranges it never
			// changes the value.
			light.timeWake = RandomUtils.randomFloatInRange(wakeRange) % 24;
            light.timeSleep = RandomUtils.randomFloatInRange(sleepRange) % 24;
            light.noSleep = Math.random() < 0.05f;
		}
	
	}
}
