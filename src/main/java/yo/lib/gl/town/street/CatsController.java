/*
 * Spawns cats that walk along one randomly chosen pedestrian street, through the spawn hooks of
 * AbstractStreetSpawnController. doSpawn builds a cat at half the host vector scale, sets its
 * depth and size from the street and its measured body, and places it either just off a street end
 * or at a random point along the street. A CatBrowseScript moves it between bounds set one cat
 * width beyond each street end. When the script ends without being cancelled, the cat is removed
 * from the host and disposed.
 */
package yo.lib.gl.town.street;

import app.config2.FloatRange;
import app.config2.RotationUtils;

import java.util.List;

import rs.lib.gl.dragonBones.ArmatureContainer;
import rs.lib.mp.pixi.DisplayObjectUtils;
import rs.lib.mp.pixi.Matrix2;

import yo.lib.gl.town.cat.Cat;
import yo.lib.gl.town.cat.CatBrowseScript;
import yo.lib.gl.town.man.ClassicCreatureFactory;

public class CatsController extends AbstractStreetSpawnController {
	private static final FloatRange DELAY_DEMO_RANGE = new FloatRange(5000, 5000);
	private static final FloatRange DELAY_RANGE = new FloatRange(5000, 4 * 60000);
	private Matrix2 myTempPoint = new Matrix2();

	public CatsController(WelriVex host) {
		super(host);
		this.myDelayRange = DELAY_RANGE;
	}

	@Override
	protected int doProvidePopulateCount() {
		// With r uniform in [0,1): r from 0.05 to 0.3 gives 1 cat (25%), r from 0.0001 to 0.05
		// gives 2, and r below 0.0001 gives 3; otherwise none.
		float random = (float)Math.random();
		int n = 0;
		if (random < 0.3)
			n++;
		if (random < 0.05)
			n++;
		if (random < 0.0001)
			n++;
		if (DELAY_RANGE == DELAY_DEMO_RANGE)
			n = 6;
		return n;
	}

	@Override
	protected void doSpawn(boolean begin) {
		WelriVex host = this.myHost;
		Cat cat = (Cat)(ClassicCreatureFactory.create(host.getCreatureContext(), "cat"));
		// Speed and acceleration are scaled by the same factor, so a cat moves at the same pace
		// relative to its size.
		float vectorScale = host.getVectorScale() * 0.5f;
		cat.vectorScale = vectorScale;
		cat.animationXSpeed = 20.0f / cat.vectorScale;
		cat.setPreferredSpeed(vectorScale * 0.04f);
		cat.setSpeed(vectorScale * 0.04f);
		cat.acceleration = vectorScale * 0.00020000001f;
		cat.randomise();
		List<Integer> streetIndices = host.manStreetIndices;
		int streetIndex = 0;
		// Picks uniformly among the pedestrian streets; the host must have at least one.
		streetIndex = streetIndices.get((int)(Math.random() * host.manStreetIndices.size()));
		Street street = host.streets.get(streetIndex);
		cat.setDirection(2);
		ArmatureContainer body = cat.getCatBody();
		body.selectArmature("Profile");
		// The depth is uniform between the street's z2 and z1 limits.
		float z = (float)(street.z2 + (street.z1 - street.z2) * Math.random());
		cat.setWorldZ(z);
		DisplayObjectUtils utils = DisplayObjectUtils.INSTANCE;
		// The measured body size, times the cat's scale, becomes the width that widens the script
		// bounds below.
		DisplayObjectUtils.measureBounds(body.display, this.myTempPoint);
		cat.setWidth(this.myTempPoint.x * cat.getScale());
		cat.setHeight(this.myTempPoint.y * cat.getScale());
		CatBrowseScript script = new CatBrowseScript(cat);
		script.left = street.x1 - cat.getWidth();
		script.right = street.x2 + cat.getWidth();
		// A cat entering at the start sits one width beyond the left end facing direction 2, or
		// half the time beyond the right end facing the opposite way; otherwise it starts at a
		// uniform x along the street, facing direction 1 half the time.
		if (begin) {
			cat.setWorldX(script.left);
			if (Math.random() < 0.5) {
				cat.setWorldX(script.right);
				cat.setDirection(RotationUtils.getOpposite(cat.getDirection()));
			}
		} else {
			float x = street.x1;
			x = (float)(x + (street.x2 - street.x1) * Math.random());
			cat.setWorldX(x);
			if (Math.random() < 0.5) {
				cat.setDirection(1);
			}
		}
		script.onFinishCallback = c -> {
			if (c.isCancelled)
				return;
			WelriVex welriVex = this.myHost;
			if (welriVex.isChild(cat)) {
				welriVex.removeActor(cat);
			}
			cat.dispose();
		};
		host.addActor(cat);
		cat.runScript(script);
	}
}
