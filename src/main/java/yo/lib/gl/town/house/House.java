/*
 * Holds the rooms of one house and passes lifecycle and lighting calls to them. The owning part
 * adds rooms, calls attach with the display container, and then forwards play, hour and light
 * changes, which reach every room in list order. Play state is kept here so that rooms added later
 * start in step. The luminance stored by updateLight is what each RoomLight later reads to decide
 * whether it is dark.
 */
package yo.lib.gl.town.house;

import app.datetime.LocationRecord;

import app.config2.Log2;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class House {
	private DisplayObjectContainer myMc;
	private DisplayObject mySnowMc;
	protected RoomFactory myRoomFactory;
	private ArrayList<Room> myRooms;
	public float actorScale = 1;
	public float distance;
	public String name;
	private boolean myIsAttached = false;
	private boolean myIsPlay = false;
	private float myLuminance = 1;
	private LandscapePart myLandscapePart;
	
	public House(LandscapePart part) {
		myLandscapePart = part;
		myRoomFactory = new RoomFactory(this);
		myRooms = new ArrayList<Room>();
	}
	
	private void disposeRooms () {
		int count = myRooms.size();
		for (int i = 0; i < count; i++) {
			Room room = myRooms.get(i);
			room.dispose();
		}
		myRooms = null;
	}
	
	/**
	 * A room added after setPlay takes the current play state at once, so it never runs out of
	 * step with the house.
	 */
	public void addRoom (Room room) {
		room.setPlay(myIsPlay);
		myRooms.add(room);
	}
	
	public void attach (DisplayObjectContainer mc) {
		myIsAttached = true;
		myMc = mc;
		// The snow child may be absent, in which case getSnowMc returns null and the part skips
		// snow tinting.
		mySnowMc = mc.getChildByNameOrNull("snow");
		int count = myRooms.size();
		for (int i = 0; i < count; i++) {
			Room room = myRooms.get(i);
			room.attach();
		}
	}
	
	public void detach () {
		myIsAttached = false;
		int count = myRooms.size();
		for (int i = 0; i < count; i++) {
			Room room = myRooms.get(i);
			room.detach();
		}
	}
	
	public void dispose () {
		disposeRooms();
	}
	
	public LandscapePart getLandscapePart () {
		return myLandscapePart;
	}
	
	public LandscapeView getLandscapeView () {
		return myLandscapePart.getView();
	}
	
	public float getLuminance () {
		return myLuminance;
	}
	
	public DisplayObjectContainer getMc () {
		return myMc;
	}
	
	public RoomFactory getRoomFactory () {
		return myRoomFactory;
	}
	
	public ArrayList<Room> getRooms () {
		return myRooms;
	}
	
	public DisplayObject getSnowMc () {
		return mySnowMc;
	}
	
	/**
	 * RoomLight schedules its visited switches on this ticker's timer.
	 */
	public LocationRecord getTicker () {
		return myLandscapePart.getContext().ticker;
	}
	
	public boolean isAttached () {
		return myIsAttached;
	}
	
	public void setPlay (boolean value) {
		// Repeated calls with the same value do nothing, so rooms see only real changes.
		if (myIsPlay == value) return;
		myIsPlay = value;
		int count = myRooms.size();
		for (int i = 0; i < count; i++) {
			Room room = myRooms.get(i);
			room.setPlay(value);
		}
	}
	
	/**
	 * The value is the local real hour, expected within 0..24; each room light stores it and
	 * recomputes its on state straight away.
	 */
	public void setRealHour(float value) {
		int n = myRooms.size();
		for(int i = 0; i < n; i++) {
			Room room = myRooms.get(i);
			RoomLight light = room.light;
			light.time = value;
			light.update();
		}
	}
	
	/**
	 * Luminance is stored before the rooms are updated, so anything in a room that reads
	 * getLuminance during this loop sees the new value.
	 */
	public void updateLight (float[] ct, float[] airCt, float luminance) {
		if(myMc == null) Log2.error("myMc is null");
		DisplayObject body = myMc.getChildByNameOrNull("body");
		body.setColorTransform(ct);
		myLuminance = luminance;
		int count = myRooms.size();
		for (int i = 0; i < count; i++) {
			Room room = myRooms.get(i);
			room.updateLight(ct, airCt);
		}
	}
}
