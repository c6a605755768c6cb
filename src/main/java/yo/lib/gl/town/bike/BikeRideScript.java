/*
 * Moves a man on a bike along X by his vx each tick and spins the crank with the bike's rotation
 * speed while he pedals. At start there is an 80% chance, if his speed is positive, that he
 * switches between pedalling and coasting every 2000 to 8000 units of dt. Coasting stops both the
 * crank and the body animation. When a target X is set, the ride finishes as soon as the man
 * passes it, and he is snapped onto it.
 */
package yo.lib.gl.town.bike;

import app.random.RandomUtils;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManScript;

public class BikeRideScript extends ManScript {
	private Bike myBike;
	private DisplayObject myShatun;
	private float myTargetX = Float.NaN;
	private float myShatunRotationSpeed = 1;
	private float myCycleTimer = -1;
	private boolean myIsCycling = true;

	public BikeRideScript (Man man, Bike bike) {
		super(man);

		myBike = bike;
	}

	@Override
	protected void doFinish () {
		// A cancelled ride leaves horizontal dragging on and skips the exited notice.
		if (isCancelled) return;

		myMan.setCanDragHorizontally(false);
		myMan.exited();
	}

	@Override
	protected void doPlay (boolean playing) {
		if (creature.isDisposed()) return;

		updateBodyPlay();
	}

	@Override
	protected void doStart () {
		myMan.setCanDragHorizontally(true);
		myShatun = myBike.getMc().getChildByNameOrNull("shatun");
		ManBody body = (ManBody)myMan.getBody();
		body.startAnimation();
		updateBodyPlay();
		if (Math.random() < .8) {
			float speed = myMan.getSpeed();
			// The right side is zero, so only a positive speed schedules the switching.
			if (speed > 0 * myMan.vectorScale * myMan.getScale()) {
				scheduleCycleTimer();
			}
		}
	}

	@Override
	protected void doTick (long dt) {

		creature.setWorldX(creature.getWorldX() + creature.vx * dt);
		if (myIsCycling) myShatun.setRotation(myShatun.getRotation() + myBike.shatunRotationSpeed * dt);

		if (myCycleTimer != -1) {
			myCycleTimer -= dt;
			if (myCycleTimer < 0) {
				ManBody body = (ManBody)myMan.getBody();
				myIsCycling = !myIsCycling;
				updateBodyPlay();
				scheduleCycleTimer();
			}
		}

		// NaN means no target, so the man rides on without finishing.
		if (Float.isNaN(myTargetX)) return;

		// With direction 1 the ride ends once X drops below the target. With any other direction
		// it ends once X exceeds the target.
		if (creature.getDirection() == 1) {
			if (creature.getWorldX() < myTargetX) {
				creature.setWorldX(myTargetX);
				finish();
			}
		} else {
			if (creature.getWorldX() > myTargetX) {
				creature.setWorldX(myTargetX);
				finish();
			}
		}
	}

	public void setTargetX (float value) {
		myTargetX = value;
	}

	private void scheduleCycleTimer () {
		if (myIsCycling) {
			myCycleTimer = RandomUtils.randomFloatBetween(2, 8) * 1000;
		} else {
			myCycleTimer = RandomUtils.randomFloatBetween(2, 8) * 1000;
		}
	}

	private void updateBodyPlay () {
		// The body animates only while the script is playing and the man is pedalling.
		creature.getBody().setPlay(isPlay() && myIsCycling);
	}
}
