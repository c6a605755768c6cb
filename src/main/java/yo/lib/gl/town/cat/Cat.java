/*
 * Defines a tappable cat creature whose look and skeleton animation come from a CatBody built from
 * the "cat" armature factory. Taps play a sound and go to the running script, but only when that
 * script is a CatBrowseScript. On each tick the armature animation advances first, then the base
 * creature logic runs, and a disposed cat does nothing.
 */
package yo.lib.gl.town.cat;

import dragonBones.ArmatureFactory;

import app.config2.FloatRange;

import app.config2.Log2;

import rs.lib.mp.pixi.PixiEvent;
import rs.lib.script.Script;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

public class Cat extends Creature {
	public static final float VECTOR_SCALE = 0.5f;
	public static final float ACCELERATION = 0.00020000001f;
    public static final float REGULAR_SPEED = 0.04f;
    public static final FloatRange SPEED_RANGE = new FloatRange(0.02f, 0.12f);
	public static final float ANIMATION_SPEED = 20f;


	public Cat(CreatureContext context) {
		super(context);
        // The counter is read before it is incremented, so each cat takes the current number and
        // the next cat gets the following one.
        this.name = "cat-" + ourNameCounter;
        ourNameCounter++;
        ArmatureFactory factory = context.getArmatureFactoryCollection().get("cat");
        this._body = new CatBody(this, factory);
        this.tapSoundNames = new String[]{"cat-01"};
	}
	@Override
	protected void doDispose() {
		super.doDispose();
	}
	@Override
	protected void doTap(PixiEvent event) {
		makeTapSound();
        Script script = getScript();
        // Only CatBrowseScript understands taps. With any other script, or none, the tap is logged
        // and the cat's behaviour is left as it was.
        if (script instanceof CatBrowseScript) {
            ((CatBrowseScript) script).tapped();
        } else {
            Log2.log("Cat.onMouseDown() Not a browse script");
        }
	}
	public CatBody getCatBody() {
		return (CatBody)this._body;
	}
	public void randomise () {
        getCatBody().randomise();
    }
	@Override
	public void tick (long dt) {
        // Returning early keeps a disposed cat from touching its body or the base tick.
        if (isDisposed()) {
            return;
        }
    	// The armature advances only while its animation is playing, and it does so before the
    	// base tick.
    	if (this._body.isPlay()) {
    		this._body.advanceTime(dt);
    	}
        super.tick(dt);
    }
}
