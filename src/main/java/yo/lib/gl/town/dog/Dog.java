/*
 * A street creature that gets a dog-N name, a dog armature body and dog tap sounds; each tick
 * advances its armature animation while playing, then runs the creature tick.
 */
package yo.lib.gl.town.dog;

import dragonBones.ArmatureFactory;


import rs.lib.mp.pixi.PixiEvent;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

/**
 * A dog of the street, usually walked by a man.
 */
public class Dog extends Creature {

	public Dog(CreatureContext context) {
		super(context);
		this.name = "dog-" + ourNameCounter;
		ourNameCounter++;
		ArmatureFactory factory = context.getArmatureFactoryCollection().get("dog");
		this._body = new DogBody(this, factory);
		this.tapSoundNames = new String[]{"dog-01", "dog-02"};
	}

	public DogBody getDogBody() {
		return (DogBody) this._body;
	}

	public void randomise() {
		getDogBody().randomise();
	}

	@Override
	protected void doTap(PixiEvent event) {
		makeTapSound();
	}

	@Override
	public void tick(long dt) {
		// A disposed dog is skipped entirely, before its body is touched.
		if (isDisposed()) {
			return;
		}
		// The body animation advances only while playing, so a paused dog keeps its pose.
		if (this._body.isPlay()) {
			this._body.advanceTime(dt);
		}
		super.tick(dt);
	}
}
