package yo.lib.gl.town.man;

import rs.lib.mp.event.EventListener;
import rs.lib.script.Script;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.street.DoorLocation;

/**
 * A man passes a house door. direction 4: he comes out of the door (opened for him) and walks
 * towards the viewer down to z2. direction 3: he walks from where he is up to the door and goes in;
 * then he leaves the street. The door closes behind him.
 */
public class DoorScript extends ManScript {
	public int direction = 4;
	/** The depth the man walks to outside the door (direction 4). */
	public float z2 = Float.NaN;

	private final DoorLocation myLocation;

	private final EventListener<Script> onWalkFinish = script -> {
		if (!isRunning || script.isCancelled) return;
		if (direction == 3) {
			enterHouse();
		} else {
			setDoorOpen(false);
			finish();
		}
	};

	public DoorScript(Man man, DoorLocation location) {
		super(man);
		myLocation = location;
	}

	public DoorLocation getLocation() {
		return myLocation;
	}

	private void setDoorOpen(boolean value) {
		Door door = myLocation.door;
		if (door == null || !door.isAttached()) return;
		door.setOpened(value);
	}

	@Override
	protected void doStart() {
		Man man = myMan;
		if (direction == 3) {
			man.setOutside(true);
			walkTo(myLocation.x, myLocation.z);
			return;
		}
		// Out of the door onto the street.
		setDoorOpen(true);
		if (man.getWelriVex().isChild(man)) {
			man.getWelriVex().removeActor(man);
		}
		Door door = myLocation.door;
		if (door != null && man.parent != null) {
			door.removeActor(man);
		}
		man.setOutside(true);
		man.setWorldX(myLocation.x);
		man.setWorldY(0);
		man.setWorldZ(myLocation.z);
		man.setDirection(4);
		man.getWelriVex().addActor(man);
		if (Float.isNaN(z2) || z2 >= myLocation.z) {
			setDoorOpen(false);
			finish();
			return;
		}
		walkTo(myLocation.x, z2);
	}

	private void walkTo(float x, float z) {
		ManVerticalWalkScript walk = new ManVerticalWalkScript(myMan);
		walk.setTargetX(x);
		walk.setTargetZ(z);
		runSubScript(walk, onWalkFinish);
	}

	private void enterHouse() {
		setDoorOpen(true);
		Man man = myMan;
		man.setOutside(false);
		finish();
		setDoorOpen(false);
		man.exited();
	}

	@Override
	protected void doFinish() {
		if (isCancelled) setDoorOpen(false);
	}
}
