package yo.lib.gl.town.man;

import java.util.List;

import rs.lib.mp.event.EventListener;
import rs.lib.script.Script;

import yo.lib.gl.town.creature.ProfileWalkScript;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;

/**
 * Walks a man through a route of street locations: along a street in profile, along an avenue in
 * depth. The man is put at the first location (unless startFromCurrentLocation). At the last
 * location a gate (door, bench, cafe chair...) takes him over with its exit script; a location at a
 * road end (anchor set) means he leaves the street.
 */
public class ManRouteScript extends ManScript {
	public boolean startFromCurrentLocation = false;

	private final List<StreetLocation> myRoute;
	private int myIndex;

	private final EventListener<Script> onLegFinish = script -> {
		if (!isRunning) return;
		if (script.isCancelled) return;
		nextLeg();
	};

	public ManRouteScript(Man man, List<StreetLocation> route) {
		super(man);
		myRoute = route;
	}

	public List<StreetLocation> getRoute() {
		return myRoute;
	}

	@Override
	protected void doStart() {
		if (myRoute == null || myRoute.isEmpty()) {
			finish();
			return;
		}
		if (myMan.parent == null) {
			myMan.getWelriVex().addActor(myMan);
		}
		myIndex = 0;
		if (!startFromCurrentLocation) {
			StreetLocation first = myRoute.get(0);
			if (first instanceof GateLocation) {
				// A gate start is only a position; the man does not take the gate.
				placeAt(first);
			} else {
				myMan.selectStreetLocation(first);
			}
		}
		nextLeg();
	}

	private void placeAt(StreetLocation location) {
		if (!Float.isNaN(location.z)) myMan.setWorldZ(location.z);
		if (!Float.isNaN(location.x)) myMan.setWorldX(location.x);
		if (location.direction != 0) myMan.setDirection(location.direction);
	}

	private void nextLeg() {
		myIndex++;
		if (myIndex >= myRoute.size()) {
			arrived();
			return;
		}
		StreetLocation target = myRoute.get(myIndex);
		StreetLocation current = myMan.streetLocation;
		Road currentRoad = current != null ? current.road : null;
		Road road = target.road;
		// In depth only along an avenue; a street leg (also the one onto an avenue) is walked in
		// profile.
		boolean inDepth = road instanceof Avenue && currentRoad == road
			|| (road == null && !Float.isNaN(target.z) && Math.abs(target.z - myMan.getWorldZ()) > 0.5f);
		switchRoad(road);
		if (inDepth) {
			float x = target.x;
			if (Float.isNaN(x) && road instanceof Avenue) {
				int direction = target.z > myMan.getWorldZ() ? 3 : 4;
				x = ((Avenue) road).getXForZ(target.z, direction);
			}
			ManVerticalWalkScript walk = new ManVerticalWalkScript(myMan);
			walk.setTargetX(x);
			walk.setTargetZ(target.z);
			runSubScript(walk, onLegFinish);
			return;
		}

		if (!Float.isNaN(target.z) && road instanceof Street) {
			myMan.setWorldZ(target.z);
		}
		float x = target.x;
		if (Float.isNaN(x) && road instanceof Street && target.anchor != 0) {
			Street street = (Street) road;
			x = target.anchor == 1 ? street.x1 - myMan.getWidth() / 2 : street.x2 + myMan.getWidth() / 2;
		}
		if (Float.isNaN(x) || Math.abs(x - myMan.getWorldX()) < 0.5f) {
			nextLeg();
			return;
		}
		ProfileWalkScript walk = new ProfileWalkScript(myMan);
		walk.checkTargetOnTick = true;
		walk.setTargetX(x);
		runSubScript(walk, onLegFinish);
	}

	private void switchRoad(Road road) {
		if (road == null) return;
		StreetLocation current = myMan.streetLocation;
		Road old = current != null ? current.road : null;
		if (old == road) return;
		if (old != null) old.remove(myMan);
		StreetLocation location = new StreetLocation();
		location.road = road;
		myMan.streetLocation = location;
		road.add(myMan);
	}

	private void arrived() {
		StreetLocation last = myRoute.get(myRoute.size() - 1);
		if (last instanceof GateLocation) {
			GateLocation gate = (GateLocation) last;
			Script exitScript = gate.createExitScript(myMan, myMan.vectorScale);
			if (exitScript != null) {
				finish();
				myMan.runScript(exitScript);
				return;
			}
		}
		if (last.anchor != 0) {
			finish();
			myMan.exited();
			return;
		}
		finish();
	}
}
