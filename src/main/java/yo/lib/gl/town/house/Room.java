package yo.lib.gl.town.house;

import java.util.ArrayList;

/**
 * A room of a house: its windows and doors (children) share one light. type 1 is a living room
 * (lit in the dark evening hours, at random whether somebody is in), type 2 a shop or office (lit
 * between wakeTime and sleepTime, local hours). The room joins its house when created.
 */
public class Room {
	public static final int LIVING = 1;
	public static final int SHOP = 2;

	public final int type;
	public final RoomLight light;
	/** A name for the room, for logs (e.g. "shop"). */
	public String name;

	/** Local hour the room light may come on (shop rooms), NaN = not set. */
	public float wakeTime = Float.NaN;
	/** Local hour the room light goes off (shop rooms), NaN = not set. */
	public float sleepTime = Float.NaN;

	private final House myHouse;
	private final ArrayList<RoomChild> myChildren = new ArrayList<RoomChild>();
	private boolean myIsPlay = false;
	private boolean myIsAttached = false;
	private boolean myIsDisposed = false;

	public Room(House house, int type) {
		myHouse = house;
		this.type = type;
		light = new RoomLight(this);
		house.addRoom(this);
	}

	public House getHouse() {
		return myHouse;
	}

	public ArrayList<RoomChild> getChildren() {
		return myChildren;
	}

	public void addChild(RoomChild child) {
		myChildren.add(child);
		child.roomPlayChange(myIsPlay);
		if (myIsAttached) child.attach();
	}

	public void attach() {
		myIsAttached = true;
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).attach();
		}
	}

	public void detach() {
		myIsAttached = false;
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).detach();
		}
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).roomPlayChange(value);
		}
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	/**
	 * Lights the children: ct is the ground light at the house, airCt the light of lamps there.
	 */
	public void updateLight(float[] ct, float[] airCt) {
		light.update();
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).updateLight(ct, airCt);
		}
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	public void dispose() {
		if (myIsDisposed) return;
		myIsDisposed = true;
		for (int i = 0; i < myChildren.size(); i++) {
			myChildren.get(i).dispose();
		}
		myChildren.clear();
	}
}
