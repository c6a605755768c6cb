/*
 * Landscape part for the house that holds lantern children and feeds them a shared wind force. On
 * attach it computes the force from the landscape's wind model and subscribes to its changes. Each
 * change recomputes the force, then tells every LanternPart child to reapply it, and detach
 * unsubscribes.
 */
package app.lantern;

import landscape.ForegroundLandscape;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import wind.WindMath;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class HouseLanternsPart extends LandscapePart {

	private EventListener<Object> windListener = new EventListener<Object>() {
		@Override
		public void onEvent(Object e) {
			onWindSpeedChange();
		}
	};

	public HouseLanternsPart() {
		super("house_mc");

		// The loop runs once, so exactly one lantern, named lantern1_mc, is added.
		for (int i = 0; i < 1; i++) {
			add(new LanternPart("lantern" + (i + 1) + "_mc"));
		}
	}

	private void onWindSpeedChange() {
		// The force is refreshed before the children read it through getLanternWindForce.
		updateWindForce();

		for (int i = 0; i < children.size(); i++) {
			LandscapePart child = children.get(i);
			if (!(child instanceof LanternPart)) continue;
			LanternPart lantern = (LanternPart)child;
			lantern.onWindSpeedChange();
		}

	}

	private float windForce;

	private void updateWindForce() {
		windForce = computeLanternWindForce();
	}

	private float computeLanternWindForce() {
		// clamp the wind speed and convert it to the swing range
		float rawForce = ((ForegroundLandscape)landscape).getWindModel().getSpeed();
		float maxRawForce = 8;
		float useRawForce;
		// Clamps the speed to plus or minus 8 and keeps its sign: -12 becomes -8, and 5 stays 5.
		if (Math.abs(rawForce) > maxRawForce) {
			useRawForce = (rawForce > 0) ? maxRawForce : -maxRawForce;
		} else {
			useRawForce = rawForce;
		}

		return WindMath.speedToForce(useRawForce,3);
	}

	@Override
	protected void doAttach() {
		updateWindForce();

		((ForegroundLandscape)landscape).getWindModel().onChange.add(windListener);
	}

	@Override
	protected void doDetach() {
		((ForegroundLandscape)landscape).getWindModel().onChange.remove(windListener);

	}

	@Override
	protected void doStart() {
	}

	public float getLanternWindForce() {
		return windForce;
	}
}
