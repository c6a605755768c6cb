/*
 * Spawns a man walking a dog between hours 7 and 24 (both excluded), on a street chosen by the
 * MenController. The dog is placed at a depth-scaled distance ahead of the man, or sometimes
 * behind him, and given his direction and speed. Both get a StreetWalkScript toward the same
 * anchor and are disposed when they leave. When spawned at the entrance, both are shifted back so
 * the dog in front starts at the entrance too.
 */
package yo.lib.gl.town.street;

import app.config2.FloatRange;
import app.config2.RotationUtils;

import app.random.RandomUtils;

import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.dog.Dog;
import yo.lib.gl.town.man.ClassicCreatureFactory;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.Woman;

public class DogWalkersController extends AbstractStreetSpawnController {
	private static final FloatRange DELAY_RANGE = new FloatRange(5000, 4*60000);

	public DogWalkersController(WelriVex host) {
		super(host);
		this.myDelayRange = DELAY_RANGE;
	}

	@Override
	protected boolean doCanSpawn() {
		float h = this.myHost.context.getMoment().getLocalRealHour();
		return h > 7 && h < 24;
	}

	@Override
	protected int doProvidePopulateCount() {
		// One walker in 10% of calls, two in 0.01%, otherwise none.
		float random = (float)Math.random();
		int n = 0;
		if (random < 0.1)
			n++;
		if (random < 0.0001)
			n++;
		return n;
	}

	@Override
	protected void doSpawn(boolean begin) {
		WelriVex welriVex = this.myHost;
		MenController manController = welriVex.getMenController();
		Man man = manController.getFactory().createForType(1);
		man.getManBody();
		man.profileProjection = true;
		man.randomise();
		Street street = manController.randomiseStreet();
		StreetLocation location = begin ? manController.randomiseStreetEntrance(street) : manController.randomiseStreetLocation(street);
		man.selectStreetLocation(location);
		Dog dog = (Dog)(ClassicCreatureFactory.create(welriVex.getCreatureContext(), "dog"));
		dog.randomise();
		dog.getDogBody().selectArmature("Profile");
		float vectorScale = welriVex.getVectorScale();
		dog.vectorScale = vectorScale * 0.35f;
		dog.animationXSpeed = 20.0f / dog.vectorScale;
		boolean nondirectional = false;
		// A woman gets a smaller dog half the time; a gentleman gets a larger dog half the time,
		// and such a dog is never placed behind him.
		if (man instanceof Woman) {
			if (Math.random() < 0.5) {
				dog.setScale(0.71428573f);
			}
		} else if (man instanceof Gentleman && Math.random() < 0.5) {
			dog.setScale(1.4285715f);
			nondirectional = true;
		}
		// Dividing by the location depth makes the gap shrink with distance; the gap is that
		// factor times a random 10 to 50.
		float distance = welriVex.getView().projector.getBaseValue() / location.z;
		float offset = distance * RandomUtils.randomFloatBetween(10.0f, 50.0f);
		// In 10% of cases the dog walks behind, but only when the gap exceeds 20 times the vector
		// scale.
		if (!nondirectional && Math.random() < 0.1 && offset > vectorScale * 20.0f) {
			offset = -offset;
		}
		float sign = RotationUtils.getSign(man.getDirection());
		float x = man.getWorldX() + sign * offset;
		dog.setWorldX(x);
		dog.setWorldZ(man.getWorldZ());
		dog.setDirection(man.getDirection());
		dog.setSpeed(man.getSpeed());
		welriVex.addActor(dog);
		// For example, an offset of 30, a dog width of 20 and a sign of 1 move both back by 40, so
		// the dog ahead starts at the entrance instead of past it.
		if (begin) {
			if (offset > 0.0f) {
				float wx = offset + (dog.getWidth() / 2.0f);
				wx *= RotationUtils.getSign(man.getDirection());
				man.setWorldX(man.getWorldX() - wx);
				dog.setWorldX(dog.getWorldX() - wx);
			}
		}
		// Man and dog share the target anchor, so they leave through the same street end.
		int desiredPole = man.getDirection() == 2 ? 2 : 1;
		StreetWalkScript walkScript = new StreetWalkScript(man, street);
		walkScript.setTargetAnchor(desiredPole);
		man.toDisposeOnExit = true;
		man.runScript(walkScript);
		walkScript = new StreetWalkScript(dog, street);
		walkScript.setTargetAnchor(desiredPole);
		dog.toDisposeOnExit = true;
		dog.runScript(walkScript);
	}
}
